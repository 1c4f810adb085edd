/*
 * Protected parameter with a name, type, value and default-value expression, each a string set
 * through setProperty under the field's own name.
 */
package com.callavel.design.model.element;

/**
 * 保护参数(调用者可以改写的默认值)：&lt;protected name="" type="" value="" default-value-expr=""/&gt;
 */
public class Protected extends BaseMElement {
	private String name;
	private String type;
	private String value;
	/**
	 * Kept as a string separate from value; this class does not evaluate it.
	 */
	private String defaultValueExpr;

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

	public String getDefaultValueExpr() {
		return defaultValueExpr;
	}

	public void setDefaultValueExpr(String defaultValueExpr) {
		setProperty("defaultValueExpr", defaultValueExpr);
	}
}
