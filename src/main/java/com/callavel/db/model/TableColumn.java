/*
 * A serializable bean that describes one table column for database modeling.
 * DefaultSQLFactory.createAddColumnDDL reads its name, type, size, digits, default and not-null
 * flag to build ALTER TABLE text.
 */
package com.callavel.db.model;

import java.io.Serializable;

/**
 * 数据库建模中的字段对象
 */
public class TableColumn implements Serializable {
	// 字段序号
	private int seq;
	// 字段名
	private String columnName;
	// java.sql.Types 类型
	private int dataType;
	// 类型名称（大写）
	private String typeName;
	// 长度
	private int columnSize;
	// 精度
	private int decimalDigits;
	// 描述
	private String remarks = "";
	// 默认值
	private String defaultValue = "";
	// 非空
	private boolean notNull;
	// 主键
	private boolean primaryKey;
	// 唯一约束
	private boolean uniqueKey;
	// 唯一约束名称
	private String uniqueConstraintName;

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * createAddColumnDDL calls toUpperCase on this value, so it must be non-null before DDL is
	 * generated.
	 */
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getColumnSize() {
		return columnSize;
	}

	/**
	 * Written in parentheses only for types that take a size, and only when it is above zero.
	 */
	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	/**
	 * Follows the size after a comma only when it is above zero: size 10 with 2 digits gives
	 * (10,2).
	 */
	public void setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Starts empty; the DDL adds DEFAULT and this text verbatim only when the value is neither
	 * null nor empty.
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isNotNull() {
		return notNull;
	}

	/**
	 * When true, the generated add-column DDL ends with NOT NULL.
	 */
	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public boolean isUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(boolean uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public String getUniqueConstraintName() {
		return uniqueConstraintName;
	}

	public void setUniqueConstraintName(String uniqueConstraintName) {
		this.uniqueConstraintName = uniqueConstraintName;
	}
}
