/*
 * Holds a fork rule's condition text and the optional units listed under it; the setter passes the
 * value to setProperty under the field's own name, while the getters read the fields.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 分支规则：&lt;fork-rule condition=""&gt;&lt;optional unit=""/&gt;&lt;/fork-rule&gt;
 */
public class ForkRule extends BaseMElement {
	private String condition;
	/**
	 * Live list: the getter returns this field itself, so a caller's changes act on the rule's own
	 * optionals.
	 */
	private List<Optional> optionalList = new ArrayList<Optional>();

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		setProperty("condition", condition);
	}

	public List<Optional> getOptionalList() {
		return optionalList;
	}
}
