/*
 * Models a two-way condition activity: a name, condition text, labels and inputs, plus one
 * true-output and one false-output child. The name and condition go through setProperty; the
 * outputs and lists have only getters in this class.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 二选一条件活动：&lt;if-else-activity name="" condition=""&gt;，下有true-output和false-output
 */
public class IfElseActivity extends BaseMElement {
	private String name;
	private String condition;
	private List<Label> labelList = new ArrayList<Label>();
	private List<Input> inputList = new ArrayList<Input>();
	/**
	 * A single child rather than a list; it starts null until one is present.
	 */
	private TrueOutput trueOutput;
	private FalseOutput falseOutput;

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

	public TrueOutput getTrueOutput() {
		return trueOutput;
	}

	public FalseOutput getFalseOutput() {
		return falseOutput;
	}
}
