/*
 * Holds one index from the model: its name, its type and the columns it covers.
 */
package com.callavel.studio.createphysicaltable.model;

/**
 * 模型中定义的索引
 */
public class CreateIndexInfoBean {
	// 索引名称
	private String name;
	// 索引类型：NORMAL、UNIQUE
	private String type;
	// 索引字段，逗号分隔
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

	/**
	 * Columns are kept as one comma-separated string, and callers split it themselves.
	 */
	public void setFields(String fields) {
		this.fields = fields;
	}
}
