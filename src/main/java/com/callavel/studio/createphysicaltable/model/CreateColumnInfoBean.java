/*
 * Describes one column as the model defines it: old and new names, type, size, scale, constraint
 * flags and remarks. Values are stored as given, with no validation.
 */
package com.callavel.studio.createphysicaltable.model;

/**
 * 模型中定义的一个字段
 */
public class CreateColumnInfoBean {
	// 数据库中原来的字段名
	private String oldColumnName;
	// 新字段名
	private String newColumnName;
	// 数据库类型名
	private String typeName;
	// 长度
	private int columnSize;
	// 精度
	private int decimalDigits;
	/**
	 * notNull, unique and primaryKey all default to false, so a column built without their setters
	 * is nullable, not unique and outside the primary key.
	 */
	private boolean notNull;
	private boolean unique;
	// 唯一约束名称
	private String uniqueConstraintName;
	private boolean primaryKey;
	// 字段描述
	private String remarks;

	public String getOldColumnName() {
		return oldColumnName;
	}

	/**
	 * The old and new names are held side by side; nothing here requires them to differ or to be
	 * non-null.
	 */
	public void setOldColumnName(String oldColumnName) {
		this.oldColumnName = oldColumnName;
	}

	public String getNewColumnName() {
		return newColumnName;
	}

	public void setNewColumnName(String newColumnName) {
		this.newColumnName = newColumnName;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getColumnSize() {
		return columnSize;
	}

	/**
	 * columnSize and decimalDigits are plain ints that stay 0 when never set, and no range is
	 * enforced.
	 */
	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public void setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public String getUniqueConstraintName() {
		return uniqueConstraintName;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
