/*
 * Describes one table from the model, with its old and new names, schema, remarks, and the ordered
 * columns and indexes defined for it.
 */
package com.callavel.studio.createphysicaltable.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型中定义的一张表
 */
public class CreateTableInfoBean {
	// 新表名
	private String newTableName;
	// 数据库中原来的表名
	private String oldTablename;
	private String schema;
	// 表描述
	private String remarks;
	/**
	 * Both lists are created with the object, so getColumns and getIndexes never return null for a
	 * fresh bean.
	 */
	private List<CreateColumnInfoBean> columns = new ArrayList<CreateColumnInfoBean>();
	private List<CreateIndexInfoBean> indexes = new ArrayList<CreateIndexInfoBean>();

	public String getNewTableName() {
		return newTableName;
	}

	public void setNewTableName(String newTableName) {
		this.newTableName = newTableName;
	}

	public String getOldTablename() {
		return oldTablename;
	}

	public void setOldTablename(String oldTablename) {
		this.oldTablename = oldTablename;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * Returns the bean's own list, so additions or removals made by the caller change the table.
	 */
	public List<CreateColumnInfoBean> getColumns() {
		return columns;
	}

	/**
	 * Columns keep the order of the addColumn calls, and duplicates are accepted.
	 */
	public void addColumn(CreateColumnInfoBean column) {
		columns.add(column);
	}

	public List<CreateIndexInfoBean> getIndexes() {
		return indexes;
	}

	public void addIndex(CreateIndexInfoBean index) {
		indexes.add(index);
	}
}
