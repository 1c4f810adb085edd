/*
 * Describes the primary key of one table as three lists (columns, SQL types and data types), each
 * appended in call order.
 */
package com.callavel.d2o.config;

import java.util.LinkedList;
import java.util.List;

public class PKConfigure {

	/**
	 * Null until set here or by TableConfigure.setPrimaryKey, which fills it with that table's
	 * name when it is still null.
	 */
	private String tableName = null;
	private LinkedList<String> columns = new LinkedList<String>();
	private LinkedList<String> sqlTypes = new LinkedList<String>();
	private LinkedList<String> dataTypes = new LinkedList<String>();

	public List<String> getColumns() {
		return columns;
	}

	public void addColumn(String column) {
		columns.addLast(column);
	}

	public List<String> getDataTypes() {
		return dataTypes;
	}

	public void addDataType(String dataType) {
		dataTypes.addLast(dataType);
	}

	public List<String> getSqlTypes() {
		return sqlTypes;
	}

	public void addSqlType(String sqlType) {
		sqlTypes.addLast(sqlType);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
