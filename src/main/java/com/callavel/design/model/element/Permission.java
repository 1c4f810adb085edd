/*
 * Permission holding name, type and value strings, each set through setProperty under the field's
 * own name.
 */
package com.callavel.design.model.element;

/**
 * 访问权限：&lt;permission name="" type="" value=""/&gt;
 */
public class Permission extends BaseMElement {
	private String name;
	private String type;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		setProperty("type", type);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		setProperty("value", value);
	}
}
