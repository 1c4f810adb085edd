/*
 * Sybase dialect of DefaultDBService, with table, column and index lookups pinned to the dbo
 * schema and DDL written as MODIFY, DROP and unquoted sp_rename. Before existTable and
 * modifyColumn run, it turns on the select into/bulkcopy/pllsort database option. It does so by
 * switching the connection to master and back. A static flag shared by every instance and
 * connection limits this to one attempt per class load.
 */
package com.callavel.db.service;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.util.SQLInvoker;
import com.callavel.studio.util.LogUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SybaseDBService extends DefaultDBService {
	@Override
	public String getVisibleColumnSizePattern() {
		// Type names whose size or precision modifyColumn compares, e.g. NUMERIC or NVARCHAR.
		return ".*CHAR|^NCHAR|^NVARCHAR|^NUMERIC|^DECIMAL";
	}

	@Override
	public boolean existTable(Connection conn, String catalog, String tableName) {
		// Sets the database options before checking existence.
		initDatabaseOptions(conn);
		return super.existTable(conn, catalog, tableName);
	}

	@Override
	public List<Table> getTables(Connection conn, String catalog, String[] tableTypes) throws Exception {
		return super.getTables(conn, "dbo", tableTypes);
	}

	@Override
	public List<TableColumn> getColumns(Connection conn, String catalog, String tableName, boolean fetchColumnSize) throws Exception {
		return super.getColumns(conn, "dbo", tableName, fetchColumnSize);
	}

	@Override
	public Map<String, Index> getIndexes(Connection conn, String catalog, String tableName) throws Exception {
		return super.getIndexes(conn, "dbo", tableName);
	}

	@Override
	public String getCreateTableNullString(boolean notNull, boolean nullable) {
		// notNull gives NOT NULL. A column that is neither notNull nor nullable gets an explicit "
		// NULL". A nullable column gets an empty string, leaving the server default.
		if (notNull) {
			return " NOT NULL";
		} else {
			if (!nullable) {
				return " NULL";
			} else {
				return "";
			}
		}
	}

	public void modifyColumn(Connection conn, String catalog, String tableName, TableColumn oldColumn, TableColumn newColumn) throws Exception {
		// Options are set first. Unlike a rename, a name change is not handled: the MODIFY uses
		// the new column name directly.
		initDatabaseOptions(conn);
		List<String> sqls = new ArrayList<String>();
		if (!oldColumn.getTypeName().toUpperCase().equals(newColumn.getTypeName().toUpperCase()) || (isVisibleColumnSize(newColumn.getTypeName()) && ((oldColumn.getColumnSize() != newColumn.getColumnSize()) || (oldColumn.getDecimalDigits() != newColumn.getDecimalDigits())))
				|| (oldColumn.isNotNull() != newColumn.isNotNull())) {
			StringBuffer sql = new StringBuffer();
			sql.append("ALTER TABLE ");
			sql.append(getSQLTableName(catalog, tableName));
			sql.append(" MODIFY ");
			sql.append(newColumn.getColumnName());
			sql.append(" ").append(newColumn.getTypeName());
			sql.append(getColumnSizeDisp(newColumn));
			// NULL/NOT NULL is only appended when nullability changed, e.g. widening VARCHAR 20 to
			// 40 on a NOT NULL column adds no null clause.
			if (oldColumn.isNotNull() != newColumn.isNotNull()) {
				sql.append(" ").append(newColumn.isNotNull() ? "NOT NULL" : "NULL");
			}
			sqls.add(sql.toString());
		}
		if (oldColumn.isUniqueKey() != newColumn.isUniqueKey()) {
			StringBuffer sql = new StringBuffer();
			if (!newColumn.isUniqueKey()) {// 不再唯一，删除唯一约束
				sql.append(" ALTER TABLE ");
				sql.append(getSQLTableName(catalog, tableName));
				sql.append(" DROP CONSTRAINT ");
				sql.append(oldColumn.getUniqueConstraintName());
			} else {// 设为唯一，新建唯一约束
				sql.append(" ALTER TABLE ");
				sql.append(getSQLTableName(catalog, tableName));
				sql.append(" ADD CONSTRAINT ");
				// The added constraint is named UQ_<table>_<column>; a drop uses the old column's
				// recorded name.
				sql.append("UQ_").append(tableName).append("_").append(newColumn.getColumnName());
				sql.append(" UNIQUE(").append(newColumn.getColumnName()).append(")");
			}
			sqls.add(sql.toString());
		}
		SQLInvoker.executeBath(conn, sqls);
	}

	@Override
	public void dropColumn(Connection conn, String catalog, String tableName, String columnName, boolean decreaseIndex) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("ALTER TABLE ");
		sql.append(getSQLTableName(catalog, tableName));
		// Sybase drops a column with a bare DROP, with no COLUMN keyword.
		sql.append(" DROP ");
		sql.append(columnName);
		SQLInvoker.execute(conn, sql.toString());
	}

	@Override
	public void dropIndex(Connection conn, String catalog, String tableName, String pkName) throws Exception {
		SQLInvoker.execute(conn, "DROP INDEX " + tableName + "." + pkName);
	}

	/**
	 * Static, so it is shared across all connections and databases.
	 */
	public static boolean isInit = false;

	// 开启数据库的 select into/bulkcopy/pllsort 选项，只执行一次
	private void initDatabaseOptions(Connection conn) {
		// Set to true even when the option call failed, so it is attempted at most once.
		if (!isInit) {
			try {
				String url = conn.getMetaData().getURL();
				// The database name is the URL text after the last '/', e.g. .../sales gives
				// sales.
				String dbName = url.substring(url.lastIndexOf("/") + 1);
				// sp_dboption is run from master.
				SQLInvoker.execute(conn, "use master");
				try {
					SQLInvoker.execute(conn, "sp_dboption   '" + dbName + "','select into/bulkcopy/pllsort',true");
				} finally {
					// Runs in finally, so the connection is switched back to the user database
					// even if sp_dboption throws.
					SQLInvoker.execute(conn, "use " + dbName);
				}
			} catch (Exception e) {
				// Errors are logged and printed, never rethrown to the caller.
				LogUtil.error(e.getMessage(), e);
				e.printStackTrace();
			}
			isInit = true;
		}
	}

	@Override
	public void createTableFromTable(Connection conn, String sourceTable, String destTable, boolean copyData, boolean copyIndex) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * INTO ").append(destTable).append(" FROM ").append(sourceTable);
		if (!copyData) {
			// WHERE 1=0 copies the structure without rows.
			sql.append(" WHERE 1=0");
		}
		SQLInvoker.execute(conn, sql.toString());
	}

	@Override
	public void renameTable(Connection conn, String catalog, String tableName, String desTableName) throws Exception {
		// Names are passed unquoted and without a catalog, e.g. sp_rename orders,orders_old.
		SQLInvoker.execute(conn, "sp_rename " + tableName + "," + desTableName);
	}

}
