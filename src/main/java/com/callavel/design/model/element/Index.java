/*
 * Table index holding a name, a fields string and a type string; each setter passes the field's
 * own name to setProperty.
 */
package com.callavel.design.model.element;

/**
 * 表的索引：&lt;index name="" fields="" type="unique"/&gt;
 */
public class Index extends BaseMElement {
	private String name;
	/**
	 * The fields are kept as one unsplit string.
	 */
	private String fields;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		setProperty("fields", fields);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		setProperty("type", type);
	}
}
