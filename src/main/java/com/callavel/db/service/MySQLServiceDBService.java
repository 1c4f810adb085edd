/*
 * Implements the MySQL variant of the database service. It builds MySQL-dialect DDL strings and
 * hands them to SQLInvoker, either one statement at a time or as a list through executeBath. Table
 * and column changes are compared or assembled from the TableColumn, Table and TablePKColumn
 * models. Column remarks go inline as COMMENT clauses after passing through escapeRemarks.
 * Table-level remarks are reported as supported but are neither read nor written, and index
 * reading and index creation defer to DefaultDBService.
 */
package com.callavel.db.service;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.util.SQLInvoker;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MySQLServiceDBService extends DefaultDBService {

	/**
	 * Regular-expression alternation of the two type names that take an explicit size in generated
	 * DDL.
	 */
	@Override
	public String getVisibleColumnSizePattern() {
		return "VARCHAR|DECIMAL";
	}

	/**
	 * Uses MySQL's CREATE TABLE ... SELECT to copy the source's structure. When pIncludeData is
	 * false, WHERE 0 is never true, so the columns are created but no rows are copied. pInternal
	 * is not read.
	 */
	@Override
	public void createTableFromTable(Connection pConnection,
			String pSourceTableName, String pTableName, boolean pIncludeData, boolean pInternal)
			throws Exception {
		StringBuffer tSql = new StringBuffer();
		tSql.append("CREATE TABLE ");
		tSql.append(pTableName);
		tSql.append(" SELECT * FROM ");
		tSql.append(pSourceTableName);
		if (!pIncludeData) {
			tSql.append(" WHERE 0");
		}
		SQLInvoker.execute(pConnection, tSql.toString());
	}

	/**
	 * RENAME TABLE is MySQL syntax, and both names go into the SQL as given, without
	 * getSQLTableName qualification.
	 */
	@Override
	public void renameTable(Connection pConnection, String pUserName,
			String pOldTableName, String pNewTableName) throws Exception {
		SQLInvoker.execute(pConnection, "RENAME TABLE " + pOldTableName + " TO " + pNewTableName);
	}

	/**
	 * Builds up to two statements and runs them together in one executeBath call. The old column's
	 * remarks must be non-null, because they are compared with equals.
	 */
	@Override
	public void modifyColumn(Connection pConnection, String pUserName,
			String pTableName, TableColumn pOldColumn, TableColumn pNewColumn)
			throws Exception {
		List<String> tSqlBath = new ArrayList<String>();
		// The type is compared case-insensitively, and size and decimal digits only count when the
		// new type takes a visible size. For example, INT(11) to INT(10) issues nothing, while
		// VARCHAR(50) to VARCHAR(100) does.
		if (!pOldColumn.getTypeName().toUpperCase().equals(pNewColumn.getTypeName().toUpperCase())
				||
				(isVisibleColumnSize(pNewColumn.getTypeName()) && 
				(pOldColumn.getColumnSize() != pNewColumn.getColumnSize() || pOldColumn.getDecimalDigits() != pNewColumn.getDecimalDigits())
				)
				|| pOldColumn.isNotNull() != pNewColumn.isNotNull()
				|| !pOldColumn.getRemarks().equals(pNewColumn.getRemarks())
				) {
			//修改字段类型
			StringBuffer tSql = new StringBuffer();
			// MySQL's MODIFY replaces the whole column definition, so nullability and the comment
			// are restated even when only one of them changed.
			tSql.append("ALTER TABLE ");
			tSql.append(getSQLTableName(pUserName, pTableName));
			tSql.append(" MODIFY ");
			tSql.append(pNewColumn.getColumnName());
			tSql.append(" ").append(pNewColumn.getTypeName());
			tSql.append(this.getColumnSizeDisp(pNewColumn));
			tSql.append(" ").append(pNewColumn.isNotNull() ? "NOT NULL" : "NULL");
			tSql.append(" COMMENT '"+ escapeRemarks(pNewColumn.getRemarks()) + "'");
			tSqlBath.add(tSql.toString());
		}
		// On a unique-flag change, dropping uses the old column's stored constraint name, while
		// adding creates an unnamed UNIQUE index that MySQL names itself.
		if (pOldColumn.isUniqueKey() != pNewColumn.isUniqueKey()) {
			StringBuffer tSql = new StringBuffer();
			if (!pNewColumn.isUniqueKey()) {
				tSql.append(" DROP INDEX ");
				tSql.append(pOldColumn.getUniqueConstraintName());
				tSql.append(" ON ");
				tSql.append(pTableName);
			} else {
				tSql.append(" ALTER TABLE ");
				tSql.append(getSQLTableName(pUserName, pTableName));
				tSql.append(" ADD UNIQUE (");
				tSql.append(pOldColumn.getColumnName());
				tSql.append(")");
			}
			tSqlBath.add(tSql.toString());
		}
		SQLInvoker.executeBath(pConnection, tSqlBath);
	}

	/**
	 * Index creation is delegated entirely to the base implementation.
	 */
	@Override
	public void createIndex(Connection pConnection, String pUserName,
			String pTableName, String pIndexName, String pConstraint,
			String pIndexType) throws Exception {
		StringBuffer tSql = new StringBuffer();
		super.createIndex(pConnection, pUserName, pTableName, pIndexName,
				pConstraint, pIndexType);

	}

	@Override
	public void dropIndex(Connection pConnection, String pUserName,
			String pTableName, String pIndexName) throws Exception {
		SQLInvoker.execute(pConnection, "DROP INDEX " + pIndexName + " ON " + pTableName);
	}

	/**
	 * 对方法进行重写
	 */
	@Override
	public Map<String, Index> getIndexes(Connection pConnection,
			String pUserName, String pTableName) throws Exception {
		// Forwards an empty string in place of pUserName to the base lookup.
		return super.getIndexes(pConnection, "", pTableName);
	}

	/**
	 * Emits a single CREATE TABLE with inline column definitions, UNIQUE and COMMENT clauses, and
	 * a trailing PRIMARY KEY clause.
	 */
	@Override
	public void createTable(Connection pConnection, Table pTable)
			throws Exception {
		StringBuffer tSql = new StringBuffer();
		tSql.append("CREATE TABLE ");
		tSql.append(getSQLTableName(pTable.getSchema(), pTable.getTableName()));
		tSql.append('(');

		TableColumn tColumn;
		List<TableColumn> tColumns = pTable.getColumns();
		List<TablePKColumn> tPKColumns = pTable.getPkColumns();

		// Primary-key names are collected first so getCreateTableNullString can treat key columns
		// differently from ordinary ones.
		Set<String> tPKColumnNames = new HashSet<String>();
		TablePKColumn tPKColumn;
		for (int i = 0; i < tPKColumns.size(); i++) {
			tPKColumn = (TablePKColumn)tPKColumns.get(i);
			tPKColumnNames.add(tPKColumn.getColumnName());
		}

		for (int i = 0; i < tColumns.size(); i++) {
			if (i > 0) {
				tSql.append(',');
			}
			tColumn = (TableColumn)tColumns.get(i);
			tSql.append(tColumn.getColumnName()).append(' ');
			
			tSql.append(tColumn.getTypeName());
			// Size suffix example: VARCHAR with size 50 gives VARCHAR(50), and DECIMAL with size
			// 10 and 2 digits gives DECIMAL(10,2). A size of 0 leaves the bare type name.
			if (isVisibleColumnSize(tColumn.getTypeName()) && tColumn.getColumnSize() != 0) {
				tSql.append("(");
				tSql.append((tColumn.getColumnSize()));
				if (tColumn.getDecimalDigits() != 0) {
					tSql.append(",").append(tColumn.getDecimalDigits());
				}
				tSql.append(")");
			}
			String tDefaultValue = tColumn.getDefaultValue();
			// Null or blank defaults are omitted, and any other default is converted with the
			// column type through convertDefaultValueDispToDB.
			if (tDefaultValue != null && !tDefaultValue.trim().equals("")) {
				tSql.append(" DEFAULT ")
					.append(this.convertDefaultValueDispToDB(tDefaultValue, tColumn.getTypeName()));
			}
			// 唯一约束
			if (tColumn.isUniqueKey()) {
				tSql.append(" UNIQUE");
			}
			tSql.append(getCreateTableNullString(tColumn.isNotNull(), tPKColumnNames.contains(tColumn.getColumnName())));
			// 添加注释
			if (tColumn.getRemarks() != null
				&& !tColumn.getRemarks().trim().equals("")) {
				tSql.append(" COMMENT '" + escapeRemarks(tColumn.getRemarks().trim()) + "'"
					);
			}

		}

		// Key columns follow pkColumns order, so ID and SEQ give ", PRIMARY KEY(ID,SEQ)". With no
		// key columns the clause is left out.
		if (tPKColumns.size() > 0) {
			// 创建主键
			tSql.append(", PRIMARY KEY(");
			for (int i = 0; i < tPKColumns.size(); i++) {
				if (i > 0) {
					tSql.append(",");
				}
				tSql.append(((TablePKColumn)tPKColumns.get(i)).getColumnName());
			}
			tSql.append(")");
		}

		tSql.append(')');

		// execute sql
		SQLInvoker.execute(pConnection, tSql.toString());
	}
	
	/**
	 * Unlike createTable, this adds no DEFAULT or UNIQUE clause. Nullability is spelled out either
	 * way, and a non-blank remark is trimmed and appended as COMMENT.
	 */
	@Override
	public void addColumn(Connection pConnection, TableColumn pNewColumn,
			String pUserName, String pTableName) throws Exception {
		StringBuffer tSql = new StringBuffer();
		tSql.append("ALTER TABLE ");
		tSql.append(getSQLTableName(pUserName, pTableName));
		tSql.append(" ADD  ");
		tSql.append(pNewColumn.getColumnName());
		tSql.append(" ");
		tSql.append(pNewColumn.getTypeName());
		tSql.append(this.getColumnSizeDisp(pNewColumn));
		if (pNewColumn.isNotNull()) {
			tSql.append(" NOT NULL");
		} else {
			tSql.append(" NULL");
		}
		
		tSql.append(" ");
		if (pNewColumn.getRemarks() != null
				&& !pNewColumn.getRemarks().trim().equals("")) {
			tSql.append(" COMMENT '" + escapeRemarks(pNewColumn.getRemarks().trim()) + "'"
					);
		}

		SQLInvoker.execute(pConnection, tSql.toString());
	}

	/**
	 * Doubles backslashes and single quotes so the text can sit inside a quoted MySQL literal,
	 * turning a'b\c into a''b\\c. A null input returns null.
	 */
	private static String escapeRemarks(String pText) {
		if (pText == null) {
			return null;
		}
		return pText.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public boolean hasRemarks() {
		return true;
	}

	/**
	 * Table remarks are not queried, and every table reports an empty string.
	 */
	@Override
	public String getTableRemarks(Connection pConnection, String pUserName,
			String pTableName) throws Exception {
		return "";
	}

	/**
	 * No statement is issued and the given remarks are discarded.
	 */
	@Override
	public void setTableRemarks(Connection pConnection, String pUserName,
			String pTableName, String pRemarks) throws Exception {
	}

}
