/*
 * Plain holder for an index definition: its name, type and fields, with the fields kept as one
 * string rather than a list; all three start null.
 */
package com.callavel.db.model;

public class Index {
	// 索引名称
	private String name;
	// 索引类型
	private String type;
	// 索引字段
	private String fields;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}
}
