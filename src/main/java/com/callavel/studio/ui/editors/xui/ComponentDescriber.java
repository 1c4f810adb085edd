/*
 * Describes a component as a tree: each node holds a name, its definition XML, a place, a design
 * id, a context and an ordered list of child describers. Children are appended through
 * addSubComponentXml, and clone copies name, definition, place and, recursively, every child into
 * a new tree.
 */
package com.callavel.studio.ui.editors.xui;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Title: 构件描述信息
 * </p>
 * <p>
 * Description: </p>
 */
public class ComponentDescriber {
	/**
	 * Builds a child from the arguments, appends it and returns the child rather than this, so
	 * callers can keep adding beneath it.
	 */
	public ComponentDescriber addSubComponentXml(String componentName, String xml, String place) {
		ComponentDescriber describer = new ComponentDescriber();
		describer.setComponentName(componentName);
		describer.setDefine(xml);
		describer.setPlace(place);
		allSubComponentXml.add(describer);
		return describer;
	}

	/**
	 * Appends the given describer itself, not a copy; the same instance can be added more than
	 * once.
	 */
	public ComponentDescriber addSubComponentXml(ComponentDescriber describer) {
		allSubComponentXml.add(describer);
		return describer;
	}

	private String dsignId;
	// 构件名称，即小部件的名称。
	private String componentName;
	// 小部件的定义XML
	private String define;
	// 小部件的rootScroller位置
	private String place;
	// 构件的上下文信息。
	private ComponentContext context;
	// 子构件描述列表。
	private List<ComponentDescriber> allSubComponentXml = new ArrayList<ComponentDescriber>();

	@Override
	public ComponentDescriber clone() {
		ComponentDescriber describer = new ComponentDescriber();
		describer.setComponentName(this.componentName);
		describer.setDefine(define);
		describer.setPlace(place);
		for (ComponentDescriber subDescriber : this.allSubComponentXml) {
			describer.addSubComponentXml(subDescriber.clone());
		}
		return describer;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getDefine() {
		return define;
	}

	public void setDefine(String define) {
		this.define = define;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	/**
	 * Returns the live list, so changes made through it alter this describer's children.
	 */
	public List<ComponentDescriber> getAllSubComponentXml() {
		return allSubComponentXml;
	}

	public void setAllSubComponentXml(List<ComponentDescriber> allSubComponentXml) {
		this.allSubComponentXml = allSubComponentXml;
	}

	public String getDsignId() {
		return dsignId;
	}

	public void setDsignId(String dsignId) {
		this.dsignId = dsignId;
	}

	public ComponentContext getContext() {
		return context;
	}

	public void setContext(ComponentContext context) {
		this.context = context;
	}
}
