/*
 * Describes one database table: name, schema, remarks, primary-key columns, columns and indexes.
 * The three lists start empty rather than null, and their getters return the stored lists, so
 * callers can add entries in place.
 */
package com.callavel.db.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库建模中的表对象
 */
public class Table implements Serializable {
	// 表名
	private String tableName;
	// schema
	private String schema;
	// 描述
	private String remarks;
	// 主键定义
	private List<TablePKColumn> pkColumns = new ArrayList<TablePKColumn>();
	// 字段配置
	private List<TableColumn> columns = new ArrayList<TableColumn>();
	// 索引集合
	private List<Index> indexes = new ArrayList<Index>();

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public List<TablePKColumn> getPkColumns() {
		return pkColumns;
	}

	/**
	 * Stores the given list as is, so a null argument makes getPkColumns return null and later
	 * changes to the caller's list show up here; setColumns and setIndexes behave the same way.
	 */
	public void setPkColumns(List<TablePKColumn> pkColumns) {
		this.pkColumns = pkColumns;
	}

	public List<TableColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<TableColumn> columns) {
		this.columns = columns;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public List<Index> getIndexes() {
		return indexes;
	}

	public void setIndexes(List<Index> indexes) {
		this.indexes = indexes;
	}
}
