/*
 * Keeps a condition activity's name and condition expression as text, plus its label, input and
 * output children. The setters go through setProperty for document notice, and addChild files each
 * child into a list by class name, so an Output goes into outputList.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件活动(多分支)：&lt;condition-activity name="" condition=""/&gt;
 */
public class ConditionActivity extends BaseMElement {
	private String name;
	private String condition;
	private List<Label> labelList = new ArrayList<Label>();
	private List<Input> inputList = new ArrayList<Input>();
	private List<Output> outputList = new ArrayList<Output>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		setProperty("condition", condition);
	}

	public List<Label> getLabelList() {
		return labelList;
	}

	public List<Input> getInputList() {
		return inputList;
	}

	public List<Output> getOutputList() {
		return outputList;
	}
}
