/*
 * Holds one index row for the wizard's display, together with its change status.
 */
package com.callavel.studio.createphysicaltable.model;

/**
 * 向导中显示的索引
 */
public class IndexDisp {
	/**
	 * Unlike ColumnDisp, these fields have no empty-string default and stay null until set.
	 */
	private String name;
	private String type;
	private String fields;
	// 0 未改变，1 改变，2 新增，3 删除
	private int status;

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
