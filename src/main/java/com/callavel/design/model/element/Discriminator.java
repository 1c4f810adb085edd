/*
 * Stores the field and value attributes as strings, each changed through setProperty with document
 * notice.
 */
package com.callavel.design.model.element;

/**
 * 鉴别字段：&lt;discriminator field="" value=""/&gt;
 */
public class Discriminator extends BaseMElement {
	private String field;
	private String value;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		setProperty("field", field);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		setProperty("value", value);
	}
}
