/*
 * Holds a join rule: its condition, join mode, the fork activity it closes and the optional units
 * under it. Strings are set through setProperty under their field names, and the optional list is
 * returned live.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 合并规则：&lt;join-rule condition="" join-mode="" fork-activity=""&gt;&lt;optional/&gt;&lt;/join-rule&gt;
 */
public class JoinRule extends BaseMElement {
	private String condition;
	private String joinMode;
	/**
	 * Kept as a plain name string, with no ValidateConfig mark.
	 */
	private String forkActivity;
	private List<Optional> optionalList = new ArrayList<Optional>();

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		setProperty("condition", condition);
	}

	public String getJoinMode() {
		return joinMode;
	}

	public void setJoinMode(String joinMode) {
		setProperty("joinMode", joinMode);
	}

	public String getForkActivity() {
		return forkActivity;
	}

	public void setForkActivity(String forkActivity) {
		setProperty("forkActivity", forkActivity);
	}

	public List<Optional> getOptionalList() {
		return optionalList;
	}
}
