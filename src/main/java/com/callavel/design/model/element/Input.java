/*
 * Activity input naming a variable and a unit; the getters read the fields and the setters go
 * through setProperty by property name.
 */
package com.callavel.design.model.element;

/**
 * 活动的输入：&lt;input name="变量" unit="来源节点"/&gt;
 */
public class Input extends BaseMElement {
	private String name;
	private String unit;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		setProperty("unit", unit);
	}
}
