/*
 * Models an exclusive activity with a name and with label, input and output lists. The lists start
 * empty and are returned directly, so callers fill them in place, while the name changes through
 * setProperty.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 互斥活动：&lt;xor-activity name=""/&gt;
 */
public class XorActivity extends BaseMElement {
	private String name;
	private List<Label> labelList = new ArrayList<Label>();
	private List<Input> inputList = new ArrayList<Input>();
	private List<Output> outputList = new ArrayList<Output>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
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
