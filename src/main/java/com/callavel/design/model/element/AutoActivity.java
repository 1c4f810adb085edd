/*
 * Keeps an automatic activity's name plus its label, input, output, has-action, auto-action and
 * listener children. addChild finds each list by the child's lower-first class name plus "List",
 * so a Listener lands in listenerList. getLabelList overrides the base method and returns the
 * field directly instead of going through getChildList.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动活动：&lt;auto-activity name=""/&gt;
 */
public class AutoActivity extends BaseMElement {
	private String name;
	private List<Label> labelList = new ArrayList<Label>();
	private List<Input> inputList = new ArrayList<Input>();
	private List<Output> outputList = new ArrayList<Output>();
	private List<HasAction> hasActionList = new ArrayList<HasAction>();
	private List<AutoAction> autoActionList = new ArrayList<AutoAction>();
	private List<Listener> listenerList = new ArrayList<Listener>();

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

	public List<HasAction> getHasActionList() {
		return hasActionList;
	}

	public List<AutoAction> getAutoActionList() {
		return autoActionList;
	}

	public List<Listener> getListenerList() {
		return listenerList;
	}
}
