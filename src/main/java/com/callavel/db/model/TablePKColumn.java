/*
 * A serializable bean for one primary key column: the key's name, the column name, and the
 * column's position within the key, held in sep.
 */
package com.callavel.db.model;

import java.io.Serializable;

/**
 * 主键字段
 */
public class TablePKColumn implements Serializable {
	// 主键名称
	private String name;
	// 字段名
	private String columnName;
	// 在主键中的序号（KEY_SEQ）
	private int sep;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getSep() {
		return sep;
	}

	public void setSep(int sep) {
		this.sep = sep;
	}
}
