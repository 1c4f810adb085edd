/*
 * Stores the name and unit of a false output as string attributes, each changed through
 * setProperty.
 */
package com.callavel.design.model.element;

/**
 * 条件活动条件不成立时的输出：&lt;false-output name="" unit=""/&gt;
 */
public class FalseOutput extends BaseMElement {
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
