/*
 * Static activity with a name, labels and its own lists of actions, auto actions and listeners.
 * The name is set through setProperty, and every list is returned as the live field.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 静态活动(不参与流转的功能)：&lt;static-activity name=""/&gt;
 */
public class StaticActivity extends BaseMElement {
	private String name;
	private List<Label> labelList = new ArrayList<Label>();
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
