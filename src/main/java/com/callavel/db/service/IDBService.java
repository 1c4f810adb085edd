/*
 * Defines database-specific services that read table, column, key and index metadata over a JDBC
 * Connection. They also change the schema by creating, renaming, copying, clearing and dropping
 * tables, columns and indexes. Most methods take the caller's Connection plus schema and table
 * names and declare Exception, so callers handle failures and keep the connection. Columns travel
 * as TableColumn and key parts as TablePKColumn.
 */
package com.callavel.db.service;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * 数据库服务：读取表结构，生成并执行各数据库的DDL
 */
public interface IDBService {
	// 需要显示长度的字段类型（正则）
	public String getVisibleColumnSizePattern();

	// 默认值需要加引号的字段类型（正则）
	public String getDefaultValueQuotationMarksPattern();

	public String getSQLTableName(String schemaname, String tableName);

	/**
	 * Columns come back as TableColumn beans; recurseExt is passed through to the implementation.
	 */
	public List<TableColumn> getColumns(Connection conn, String schema, String table, boolean recurseExt) throws Exception;

	/**
	 * Each TablePKColumn carries its position within the key, so a composite key yields one entry
	 * per column.
	 */
	public List<TablePKColumn> getPKColumns(Connection conn, String schema, String table) throws Exception;

	public int count(Connection conn, String schema, String table) throws Exception;

	public boolean existTable(Connection conn, String schema, String tablename);

	public void createTableFromTable(Connection conn, String tableName, String newTableName, boolean attachData, boolean sameSchema) throws Exception;

	public void dropTable(Connection connection, String schema, String tableName) throws Exception;

	public void createTable(Connection conn, Table table) throws Exception;

	/**
	 * Takes a default value as the user sees it, together with the column type name, and returns
	 * the text to use in DDL.
	 */
	public String convertDefaultValueDispToDB(String defaultValue, String typeName);

	public boolean isVisibleColumnSize(String typeName);

	public void renameTable(Connection conn, String tableName, String oldName, String newName) throws Exception;

	public void copyTableData(Connection conn, String originSchema, String originName, List<String> sourceFields, String targetSchema, String targetName, List<String> targetFields) throws Exception;

	public int clearTableData(Connection conn, String schema, String tableName) throws Exception;

	public void dropColumn(Connection conn, String schema, String tableName, String columnName, boolean realDelete) throws Exception;

	public void addColumn(Connection conn, TableColumn tableColumn, String curSchema, String curTableName) throws Exception;

	/**
	 * Receives both the old and the new column definition, so an implementation can compare them.
	 */
	public void modifyColumn(Connection conn, String tableName, String newTableName, TableColumn oldColumn, TableColumn newColumn) throws Exception;

	public List<Table> getTables(Connection conn, String schema, String[] types) throws Exception;

	public String getTableRemarks(Connection connection, String schema, String tableName) throws Exception;

	public void setTableRemarks(Connection connection, String schema, String tableName, String remarks) throws Exception;

	public void createIndex(Connection conn, String schema, String tableName, String indexName, String indexType, String fields) throws Exception;

	public Map<String, Index> getIndexes(Connection conn, String schema, String table) throws Exception;

	public void dropIndex(Connection conn, String schema, String tableName, String indexName) throws Exception;

	/**
	 * Returns the null or not-null clause text for a CREATE TABLE column, given both flags.
	 */
	public String getCreateTableNullString(boolean notNull, boolean isPrimarykey);

	public boolean hasRemarks();
}
