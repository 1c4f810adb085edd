/*
 * Place with a name and labels; the name is set through setProperty and the label list is returned
 * live.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 库所(流程的开始、结束等状态)：&lt;place name=""/&gt;
 */
public class Place extends BaseMElement {
	private String name;
	private List<Label> labelList = new ArrayList<Label>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public List<Label> getLabelList() {
		return labelList;
	}
}
