/*
 * Procedure parameter with a name and a type, both strings set through setProperty under the
 * field's own name.
 */
package com.callavel.design.model.element;

/**
 * 过程或函数的参数：&lt;parameter name="" type=""/&gt;
 */
public class Parameter extends BaseMElement {
	private String name;
	private String type;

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
}
