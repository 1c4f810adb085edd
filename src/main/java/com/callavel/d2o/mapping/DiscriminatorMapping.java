/*
 * Plain holder describing how a concept is told apart inside a table: the table, the discriminator
 * column, the value that marks the concept, and an insert flag.
 */
package com.callavel.d2o.mapping;

/**
 * 判别概念
 */
public class DiscriminatorMapping {
	// 概念名
	private String concept = null;
	// 表名
	private String tableName = null;
	// 判别字段名
	private String columnName = null;
	// 字段值
	private String value = null;
	// 是否插入
	private String insert = "true";

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	/**
	 * The flag is a String, not a boolean; it reads "true" until setInsert replaces it, and
	 * nothing here parses or validates the value.
	 */
	public String getInsert() {
		return insert;
	}

	public void setInsert(String insert) {
		this.insert = insert;
	}

	public String getTableName() {
		return tableName;
	} 

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
