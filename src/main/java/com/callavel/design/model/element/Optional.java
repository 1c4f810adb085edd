/*
 * Holds the unit named by a fork or join rule option, set through setProperty under "unit".
 */
package com.callavel.design.model.element;

/**
 * 分支或合并规则中可选的节点：&lt;optional unit=""/&gt;
 */
public class Optional extends BaseMElement {
	private String unit;

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		setProperty("unit", unit);
	}
}
