/*
 * Public parameter with a name, type, value and a required flag, each set through setProperty
 * under the field's own name.
 */
package com.callavel.design.model.element;

/**
 * 公有参数(调用者必须或可以给值)：&lt;public name="" type="" value="" required=""/&gt;
 */
public class Public extends BaseMElement {
	private String name;
	private String type;
	private String value;
	/**
	 * Primitive, so it reads false when never set.
	 */
	private boolean required;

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

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		setProperty("required", required);
	}
}
