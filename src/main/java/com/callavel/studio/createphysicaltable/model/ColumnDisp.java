/*
 * Holds one column row for the wizard's display. Every attribute is already formatted as text, so
 * a changed value can read as old->new.
 */
package com.callavel.studio.createphysicaltable.model;

/**
 * 向导中显示的字段，变化的值显示为 "旧->新"
 */
public class ColumnDisp {
	/**
	 * Text fields start as empty strings, not null, so a row shows blanks for any attribute whose
	 * setter was never called.
	 */
	private String columnName = "";
	private String type = "";
	private String isPrimaryKey = "";
	private String notNull = "";
	private String unique = "";
	// 0 未改变，1 改变，2 新增，3 删除
	private int status;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIsPrimaryKey() {
		return isPrimaryKey;
	}

	public void setIsPrimaryKey(String isPrimaryKey) {
		this.isPrimaryKey = isPrimaryKey;
	}

	public String getNotNull() {
		return notNull;
	}

	public void setNotNull(String notNull) {
		this.notNull = notNull;
	}

	public String getUnique() {
		return unique;
	}

	public void setUnique(String unique) {
		this.unique = unique;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
