/*
 * SQL Server dialect of DefaultDBService. It issues DDL in SQL Server syntax: SELECT INTO copies,
 * sp_rename, ALTER COLUMN and DROP INDEX table.index. Table, column and index lookups are pinned
 * to the dbo schema. Column descriptions are kept as MS_Description extended properties: they are
 * written with sp_addextendedproperty after the inherited add-column or create-table has run, and
 * read back from sysproperties or sys.extended_properties, whichever exists.
 */
package com.callavel.db.service;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.util.SQLInvoker;
import com.callavel.db.util.StatementUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLServerDBService extends DefaultDBService {
	/**
	 * Alternatives name the types whose size or precision modifyColumn compares, e.g. NVARCHAR via
	 * .*CHAR or DECIMAL; INT matches none of them.
	 */
	public String getVisibleColumnSizePattern() {
		return ".*CHAR|^VARCHAR.*|^DECIMAL";
	}

	/**
	 * SELECT INTO creates destTable from the source's column layout, and the always-false WHERE
	 * 1=0 makes it copy the structure with no rows.
	 */
	public void createTableFromTable(Connection conn, String sourceTable, String destTable, boolean copyData, boolean copyIndex) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * INTO ").append(destTable).append(" FROM ").append(sourceTable);
		if (!copyData) {
			sql.append(" WHERE 1=0");
		}
		SQLInvoker.execute(conn, sql.toString());
	}

	public void renameTable(Connection conn, String catalog, String tableName, String desTableName) throws Exception {
		StringBuffer sql = new StringBuffer();
		// sp_rename gets the qualified old name but only the bare new name, e.g. 'dbo.orders',
		// 'orders_old'.
		sql.append("EXEC sp_rename '").append(getSQLTableName(catalog, tableName)).append("', '").append(desTableName).append("'");
		SQLInvoker.execute(conn, sql.toString());
	}

	/**
	 * Builds at most three statements in a fixed order: rename, then type/size/nullability, then
	 * the unique constraint. Renaming first matters because the later statements refer to
	 * newColumn's name.
	 */
	public void modifyColumn(Connection conn, String catalog, String tableName, TableColumn oldColumn, TableColumn newColumn) throws Exception {
		List<String> sqls = new ArrayList<String>();
		// Names are trimmed and compared without case, so changing "id" to "ID" issues no rename.
		if (!oldColumn.getColumnName().toUpperCase().trim().equals(newColumn.getColumnName().toUpperCase().trim())) {
			StringBuffer sql = new StringBuffer();
			sql.append("exec sp_rename ");
			sql.append("'");
			sql.append(getSQLTableName(catalog, tableName));
			sql.append(".").append(oldColumn.getColumnName());
			sql.append("', ");
			sql.append("'").append(newColumn.getColumnName()).append("',");
			sql.append("'COLUMN'");
			sqls.add(sql.toString());
		}
		// Alters when the type differs ignoring case, when a sized type's size or decimal digits
		// differ, or when nullability flips. NULL or NOT NULL is always restated, so a size-only
		// change keeps the new column's nullability.
		if (!oldColumn.getTypeName().toUpperCase().equals(newColumn.getTypeName().toUpperCase())
				|| (isVisibleColumnSize(newColumn.getTypeName()) && ((oldColumn.getColumnSize() != newColumn.getColumnSize()) || (oldColumn.getDecimalDigits() != newColumn.getDecimalDigits())))
				|| (oldColumn.isNotNull() != newColumn.isNotNull())) {
			StringBuffer sql = new StringBuffer();
			sql.append("ALTER TABLE ");
			sql.append(getSQLTableName(catalog, tableName));
			sql.append(" ALTER COLUMN ");
			sql.append(newColumn.getColumnName());
			sql.append(" ").append(newColumn.getTypeName());
			sql.append(getColumnSizeDisp(newColumn));
			sql.append(" ").append(newColumn.isNotNull() ? "NOT NULL" : "NULL");
			sqls.add(sql.toString());
		}
		// Dropping uses the constraint name recorded on the old column. Adding names it
		// UQ_<table>_<column>, e.g. UQ_orders_code.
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
				sql.append("UQ_").append(tableName).append("_").append(newColumn.getColumnName());
				sql.append(" UNIQUE(").append(newColumn.getColumnName()).append(")");
			}
			sqls.add(sql.toString());
		}
		// All collected statements run together in list order; the list can be empty when nothing
		// differs.
		SQLInvoker.executeBath(conn, sqls);
	}


	public void addColumn(Connection conn, TableColumn column, String catalog, String tableName) throws Exception {
		super.addColumn(conn, column, catalog, tableName);
		// The description is only written for non-empty remarks. Single quotes are doubled so the
		// literal stays valid, e.g. it's becomes it''s.
		if ((column.getRemarks() != null) && !column.getRemarks().equals("")) {
			SQLInvoker.execute(conn, new StringBuffer().append("EXECUTE sp_addextendedproperty N'MS_Description', '").append(column.getRemarks().replace("'", "''")).append("', N'user', N'dbo', N'table', N'")
					.append(tableName).append("', N'column', N'").append(column.getColumnName()).append("'").toString());
		}
	}

	// SQL SERVER不支持remarks
	public boolean hasRemarks(Connection conn) {
		return false;
	}

	public List<Table> getTables(Connection conn, String catalog, String[] tableTypes) throws Exception {
		// The caller's catalog is replaced by dbo, here and in getColumns and getIndexes.
		return super.getTables(conn, "dbo", tableTypes);
	}

	public List<TableColumn> getColumns(Connection conn, String catalog, String tableName, boolean fetchColumnSize) throws Exception {
		List<TableColumn> columns = super.getColumns(conn, "dbo", tableName, fetchColumnSize);
		// 从扩展属性 MS_Description 读取列说明
		if (existTable(conn, "dbo", "sysproperties")) {
			try {
				PreparedStatement prep = conn.prepareStatement("Select  p.[value] AS Description FROM sysproperties p "
						+ "INNER JOIN sysobjects o ON o.id = p.id INNER JOIN  syscolumns c ON p.id = c.id AND p.smallid = c.colid "
						+ "Where (p.name = 'MS_Description') AND (c.name = ?) AND (o.name = ?)  orDER BY o.name  ");
				// The table name is bound once, and only the column name is rebound per column;
				// the first matching row becomes the column's remarks.
				prep.setString(2, tableName);
				for (TableColumn column : columns) {
					prep.setString(1, column.getColumnName());
					ResultSet rs = prep.executeQuery();
					if (rs.next()) {
						column.setRemarks(rs.getString(1));
						rs.close();
					}
				}
				StatementUtil.close(prep);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (existTable(conn, "sys", "extended_properties")) {
			try {
				PreparedStatement prep = conn.prepareStatement("Select  p.[value] AS Description FROM sys.extended_properties p "
						+ "INNER JOIN sysobjects o ON o.id = p.major_id INNER JOIN  syscolumns c ON p.major_id = c.id AND p.minor_id = c.colid "
						+ "Where (p.name = 'MS_Description') AND (c.name = ?) AND (o.name = ?)  orDER BY o.name ");
				prep.setString(2, tableName);
				for (TableColumn column : columns) {
					prep.setString(1, column.getColumnName());
					ResultSet rs = prep.executeQuery();
					if (rs.next()) {
						column.setRemarks(rs.getString(1));
						rs.close();
					}
				}
				StatementUtil.close(prep);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return columns;
	}

	public Map<String, Index> getIndexes(Connection conn, String catalog, String tableName) throws Exception {
		return super.getIndexes(conn, "dbo", tableName);
	}

	public void dropIndex(Connection conn, String catalog, String tableName, String pkName) throws Exception {
		// Uses SQL Server's table.index form of DROP INDEX; the catalog is not used.
		SQLInvoker.execute(conn, "DROP INDEX " + tableName + "." + pkName);
	}

	public void createTable(Connection conn, Table table) throws Exception {
		// The table must exist before extended properties can be attached to its columns, so super
		// runs first.
		super.createTable(conn, table);
		List<String> sqls = new ArrayList<String>();
		for (TableColumn col : table.getColumns()) {
			String remarks = col.getRemarks();
			if ((remarks != null) && !remarks.equals("")) {
				sqls.add(new StringBuffer().append("EXECUTE sp_addextendedproperty N'MS_Description', '").append(remarks.replace("'", "''")).append("', N'user', N'dbo', N'table', N'").append(table.getTableName())
						.append("', N'column', N'").append(col.getColumnName()).append("'").toString());
			}
		}
		// The batch is skipped when no column has remarks.
		if (sqls.size() > 0) {
			SQLInvoker.executeBath(conn, sqls);
		}
	}

	public void setTableRemarks(Connection conn, String catalog, String tableName, String remarks) throws Exception {
		// Table remarks go to the inherited code with the caller's catalog, unlike the column
		// lookups, which force dbo.
		super.setTableRemarks(conn, catalog, tableName, remarks);
	}

	public String getTableRemarks(Connection conn, String catalog, String tableName) throws Exception {
		return super.getTableRemarks(conn, catalog, tableName);
	}
}
