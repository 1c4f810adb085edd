/*
 * Table key holding a field string and a type; Table.buildNewFieldMappings splits the field string
 * on commas to find fields already mapped.
 */
package com.callavel.design.model.element;

/**
 * 表的主键：&lt;key field="fID" type="String"/&gt;，多个字段用逗号分隔
 */
public class Key extends BaseMElement {
	private String field;
	private String type;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		setProperty("field", field);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		setProperty("type", type);
	}
}
