/*
 * Oracle-specific table and column metadata reads and DDL, built on DefaultDBService. Reads go to
 * the ALL_TAB_COLUMNS, ALL_COL_COMMENTS, ALL_CONSTRAINTS, ALL_INDEXES, ALL_IND_COLUMNS and
 * ALL_TAB_COMMENTS dictionary views through a plain Statement that is closed in a finally block.
 * Writes are SQL strings assembled by concatenation and run through SQLInvoker, one at a time or
 * as a batch list. getColumns and createTable call the superclass first and then add comment
 * handling, so they rely on its result. Comment text is wrapped in single quotes with embedded
 * quotes doubled, while names and default values go into the SQL as given.
 */
package com.callavel.db.service;

import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.util.ResultSetUtil;
import com.callavel.db.util.SQLInvoker;
import com.callavel.db.util.StatementUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OracleDBService extends DefaultDBService {
    @Override
    public String getVisibleColumnSizePattern() {
        // Read as a whole-string regular expression, this accepts any type name ending in CHAR,
        // any starting with VARCHAR2, and exactly DECIMAL or NUMBER.
        return ".*CHAR|^VARCHAR2.*|^DECIMAL|^NUMBER";
    }


    @Override
    public List<TableColumn> getColumns(Connection pConnection, String pUserName,
			String pTableName, boolean pOnlyDispColumns) throws Exception {
		// The table name is uppercased before the superclass lookup because Oracle stores unquoted
		// identifiers in uppercase; a null table name fails here with a NullPointerException.
		List<TableColumn> tResult = super.getColumns(pConnection, pUserName, pTableName.toUpperCase(), pOnlyDispColumns);

		// gen a map for columns
		Map<String, TableColumn> tMapColumns = new HashMap<String, TableColumn>();
		// The map is keyed by column name so each comment row below can find its column directly;
		// if two columns share a name, the later one wins.
		TableColumn tColumn;
		for (int i = 0; i < tResult.size(); i++) {
			tColumn = (TableColumn) tResult.get(i);
			tMapColumns.put(tColumn.getColumnName(), tColumn);
		}

		StringBuffer tSql = new StringBuffer();
		tSql.append("SELECT");
		// 最好指明具体的字段名
		tSql.append("        COL.COLUMN_NAME");
		tSql.append("        ,COM.COMMENTS");
		tSql.append("    FROM");
		tSql.append("        ALL_TAB_COLUMNS COL");
		tSql.append("        ,ALL_COL_COMMENTS COM");
		tSql.append("    WHERE");
		tSql.append("        COL.OWNER = COM.OWNER");
		tSql.append("        AND COL.TABLE_NAME = COM.TABLE_NAME");
		tSql.append("        AND COL.COLUMN_NAME = COM.COLUMN_NAME");
		// A null or blank user name falls back to the connection's metadata user name, and Upper
		// on both sides makes the owner and table match case-insensitive.
		tSql.append("        AND Upper(COL.OWNER) = Upper('" + (pUserName == null || pUserName.trim().equals("") ? pConnection.getMetaData().getUserName() : pUserName) + "')");
		tSql.append("        AND Upper(COL.TABLE_NAME) = Upper('" + pTableName + "')");
		tSql.append("    ORDER BY");
		tSql.append("        COL.COLUMN_ID");
		String tSqlStr = tSql.toString();

		ResultSet tResultSet = null;
		Statement tStatement = null;
		try {
			tStatement = pConnection.createStatement();
			tResultSet = tStatement.executeQuery(tSqlStr);
			TableColumn tColumnObj;
			// Dictionary rows for columns absent from the superclass list are skipped, and a
			// column with no comment gets a null remark.
			while (tResultSet.next()) {
				tColumnObj = (TableColumn) tMapColumns.get(tResultSet.getString("COLUMN_NAME"));
				if (tColumnObj != null) {
					tColumnObj.setRemarks(tResultSet.getString("COMMENTS"));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
		    ResultSetUtil.close(tResultSet);
		    StatementUtil.close(tStatement);
		}
		// The list returned is the superclass list itself, with remarks set on its elements in
		// place.
		return tResult;
	}


    @Override
    public List<TablePKColumn> getPKColumns(Connection pConnection, String pUserName,
			String pTableName) throws Exception {
		List<TablePKColumn> tResult = new ArrayList<TablePKColumn>();
		StringBuffer tSql;
		String tSqlStr;
		tSql = new StringBuffer();
		// 获取主键
		tSql.append("SELECT");
		tSql.append("        CON.CONSTRAINT_NAME CONSTRAINT_NAME");
		tSql.append("        ,COL.COLUMN_POSITION AS ORDINAL_POSITION");
		tSql.append("        ,COL.COLUMN_NAME");
		tSql.append("        ,IND.UNIQUENESS");
		tSql.append("        ,IND.INDEX_TYPE");
		tSql.append("        ,CON.SEARCH_CONDITION");
		tSql.append("        ,CON.TABLE_NAME");
		// DECODE turns the one-letter constraint code into a label; with the filter at the end of
		// the WHERE clause only primary keys come back.
		tSql.append("        ,DECODE(CON.CONSTRAINT_TYPE, 'P','PRIMARY KEY', 'R','FOREIGN KEY', 'C','CHECK', 'U', 'UNIQUE', 'UNKNOWN') CONSTRAINT_TYPE");
		tSql.append("    FROM");
		tSql.append("        ALL_INDEXES IND");
		tSql.append("        ,ALL_CONSTRAINTS CON");
		tSql.append("        ,ALL_IND_COLUMNS COL");
		tSql.append("    WHERE");
		tSql.append("        Upper(CON.OWNER) = Upper('" + (pUserName == null || pUserName.trim().equals("") ? pConnection.getMetaData().getUserName() : pUserName) + "')");
		tSql.append("        AND Upper(CON.TABLE_NAME) = Upper('"+pTableName+"')");
		// The (+) marks are Oracle outer joins, so a constraint row is kept even when no matching
		// index or index column exists; COLUMN_NAME is then null.
		tSql.append("        AND CON.OWNER = COL.INDEX_OWNER(+)");
		tSql.append("        AND CON.CONSTRAINT_NAME = COL.INDEX_NAME(+)");
		tSql.append("        AND CON.OWNER = COL.TABLE_OWNER(+)");
		tSql.append("        AND CON.OWNER = IND.TABLE_OWNER(+)");
		tSql.append("        AND CON.TABLE_NAME = IND.TABLE_NAME(+)");
		tSql.append("        AND CON.CONSTRAINT_NAME = IND.INDEX_NAME(+)");
		tSql.append("        and CONSTRAINT_TYPE='P'");
		tSqlStr = tSql.toString();
		ResultSet tResultSet = null;
		Statement tStatement = null;
		try {
			tStatement = pConnection.createStatement();
			tResultSet = tStatement.executeQuery(tSqlStr);
			TablePKColumn tPKColumn;
			while (tResultSet.next()) {
				// Each row gives one entry whose name and column name are both the COLUMN_NAME
				// value.
				tPKColumn = new TablePKColumn();
				tPKColumn.setColumnName(tResultSet.getString("COLUMN_NAME"));
				tPKColumn.setName(tPKColumn.getColumnName());
				tResult.add(tPKColumn);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
		    StatementUtil.close(tStatement);
		    ResultSetUtil.close(tResultSet);
		}
		return tResult;
	}
	
	@Override
	public void dropColumn(Connection pConnection, String pUserName,
			String pTableName, String pColumnName, boolean pCascade)
			throws Exception {
		StringBuffer tSql = new StringBuffer();
		tSql.append("ALTER TABLE ");
		tSql.append(pTableName);
		tSql.append(" DROP COLUMN ");
		tSql.append(pColumnName);
		// CASCADE CONSTRAINTS also drops constraints that refer to the column, which Oracle would
		// otherwise reject.
		if(pCascade){
			tSql.append(" CASCADE CONSTRAINTS ");
		}
		SQLInvoker.execute(pConnection, tSql.toString());
	}
	
	@Override
	public void addColumn(Connection pConnection, TableColumn pNewColumn,
			String pUserName, String pTableName) throws Exception {
		StringBuffer tSql = new StringBuffer();
		tSql.append("ALTER TABLE ");
		tSql.append(pTableName);
		tSql.append(" ADD (");
		tSql.append(pNewColumn.getColumnName());
		tSql.append(" ");
		tSql.append(pNewColumn.getTypeName());
		// The size text is appended right after the type name with no space between them.
		tSql.append(this.getColumnSizeDisp(pNewColumn));
		// The default is skipped when null or empty and is appended as raw SQL, so a text default
		// must carry its own quotes; for example, default 0 with NOT NULL gives "ALTER TABLE T ADD
		// (C NUMBER... DEFAULT 0 NOT NULL)".
		if (pNewColumn.getDefaultValue() != null && !"".equals(pNewColumn.getDefaultValue())) {
			tSql.append(" DEFAULT ");
			tSql.append(pNewColumn.getDefaultValue());
		}
		if (pNewColumn.isNotNull()) {
			tSql.append(" NOT NULL");
		}
		tSql.append(")");
		SQLInvoker.execute(pConnection, tSql.toString());
	}
	
	@Override
	public void modifyColumn(Connection pConnection, String pUserName,
			String pTableName, TableColumn pOldColumn, TableColumn pNewColumn)
			throws Exception {
		// Each kind of change adds its own statement to this list, in the order type, default,
		// nullability, unique constraint, comment, and all of them run in one batch at the end.
		List<String> tSqlBath = new ArrayList<String>();
		// 类型有变化；NUMBER(22) 改为 INTEGER 时不修改
		if((
				!pOldColumn.getTypeName().equals(
				pNewColumn.getTypeName()) || !this.getColumnSizeDisp(pOldColumn).equals(
						this.getColumnSizeDisp(pNewColumn)) ) && !( pOldColumn.getTypeName().equals("NUMBER") && pOldColumn.getColumnSize() == 22 && pNewColumn.getDecimalDigits() == 0 && pNewColumn.getTypeName().equals("INTEGER")) ){
			StringBuffer tSql = new StringBuffer();
			tSql.append("ALTER TABLE ");
			tSql.append(pTableName);
			tSql.append(" MODIFY (");
			tSql.append(pNewColumn.getColumnName());
			tSql.append(" ");
			tSql.append(pNewColumn.getTypeName());
			tSql.append(this.getColumnSizeDisp(pNewColumn));
			tSql.append(")");
			tSqlBath.add(tSql.toString());
		}
		// 默认值不同
		if(!pOldColumn.getDefaultValue().equals(pNewColumn.getDefaultValue())){
			StringBuffer tSql = new StringBuffer();
			tSql.append("ALTER TABLE ");
			tSql.append(pTableName);
			tSql.append(" MODIFY (");
			tSql.append(pNewColumn.getColumnName());
			tSql.append(" ");
			tSql.append(" DEFAULT ");
			if("".equals(pNewColumn.getDefaultValue())){
				tSql.append("NULL");
			}else {
				tSql.append(pNewColumn.getDefaultValue());
			}
			
			tSql.append(")");
			tSqlBath.add(tSql.toString());
		}
		//是否为空是否有改变
		if(pOldColumn.isNotNull() != pNewColumn.isNotNull()){
			StringBuffer tSql = new StringBuffer();
			tSql.append("ALTER TABLE ");
			tSql.append(pTableName);
			tSql.append(" MODIFY (");
			tSql.append(pNewColumn.getColumnName());
			tSql.append(" ");
			if (pNewColumn.isNotNull()) {
				tSql.append(" NOT NULL");
			} else {
				tSql.append(" NULL");
			}
			tSql.append(")");
			tSqlBath.add(tSql.toString());
		}
		// Dropping uses the old column's stored constraint name, while adding creates
		// UQ_<table>_<column>, for example UQ_ORDERS_CODE. Unlike the other statements, the table
		// name goes through getSQLTableName together with the user name.
		if (pOldColumn.isUniqueKey() != pNewColumn.isUniqueKey()) {
			StringBuffer tSql = new StringBuffer();
			if (!pNewColumn.isUniqueKey()) {
				tSql.append(" ALTER TABLE ");
				tSql.append(getSQLTableName(pUserName, pTableName));
				tSql.append(" DROP CONSTRAINT ");
				tSql.append(pOldColumn.getUniqueConstraintName());
			} else {
				tSql.append(" ALTER TABLE ");
				tSql.append(getSQLTableName(pUserName, pTableName));
				tSql.append(" ADD CONSTRAINT ");
				tSql.append("UQ_").append(pTableName).append("_").append(pNewColumn.getColumnName());
				tSql.append(" UNIQUE(").append(pNewColumn.getColumnName()).append(")");
			}
			tSqlBath.add(tSql.toString());
		}
		//备注信息修改
		if(!pOldColumn.getRemarks().equals(pNewColumn.getRemarks())){
			StringBuffer tSql = new StringBuffer();
			tSql.append("COMMENT ON COLUMN ");
			tSql.append(pTableName).append(".").append(pNewColumn.getColumnName());
			tSql.append(" IS ");
			tSql.append("'").append(String.valueOf(pNewColumn.getRemarks()).replace("'", "''")).append("'");
			tSqlBath.add(tSql.toString());
		}
		// The batch runs with whatever statements were collected, so unchanged attributes produce
		// no SQL.
		SQLInvoker.executeBath(pConnection, tSqlBath);
	}

	@Override
	public void createTableFromTable(Connection pConnection,
			String pSourceTableName, String pTableName, boolean pIncludeData, boolean pInternal)
			throws Exception {
		StringBuffer tSql = new StringBuffer();
		tSql.append("CREATE TABLE ");
		tSql.append(pTableName);
		tSql.append(" AS SELECT * FROM ");
		tSql.append(pSourceTableName);
		if (!pIncludeData) {
			// 1=2 is false for every row, so only the column structure is copied and no data.
			tSql.append("  WHERE 1=2");
		}
		SQLInvoker.execute(pConnection, tSql.toString());
	}

	@Override
	public void renameTable(Connection pConnection, String pUserName,
			String pOldTableName, String pNewTableName) throws Exception {
		StringBuffer tSql = new StringBuffer();
		tSql.append("ALTER TABLE ");
		tSql.append(pOldTableName);
		tSql.append(" RENAME TO ");
		tSql.append(pNewTableName);
		SQLInvoker.execute(pConnection, tSql.toString());
	}

	@Override
	public void createTable(Connection pConnection, Table pTable)
			throws Exception {
		// The table must exist before COMMENT ON can refer to it, so the superclass creates it
		// first.
		super.createTable(pConnection, pTable);
	
		List<String> tSqlBath = new ArrayList<String>();
		// 设置表注释
		String tTableName = this.getSQLTableName(pTable.getSchema(), pTable.getTableName());
		String tTableRemarks = pTable.getRemarks();
		if (tTableRemarks != null && !tTableRemarks.equals("")) {
			StringBuffer tSql = new StringBuffer();
			tSql.append("COMMENT ON TABLE ");
			tSql.append(tTableName);
			tSql.append(" IS ");
			tSql.append("'").append(tTableRemarks.replace("'", "''")).append("'");
			tSqlBath.add(tSql.toString());
		}
		for(TableColumn tColumn:pTable.getColumns()){
			String tColumnRemarks = tColumn.getRemarks();
			if (tColumnRemarks != null && !tColumnRemarks.equals("")) {
				StringBuffer tSql = new StringBuffer();
				tSql.append("COMMENT ON COLUMN ");
				tSql.append(tTableName).append(".").append(tColumn.getColumnName());
				tSql.append(" IS ");
				tSql.append("'").append(tColumnRemarks.replace("'", "''")).append("'");
				tSqlBath.add(tSql.toString());
			}
		}
		// The batch is only sent when at least one table or column comment is non-empty.
		if(tSqlBath.size() > 0){
			SQLInvoker.executeBath(pConnection, tSqlBath);
		}
	}

	@Override
	public String getTableRemarks(Connection pConnection, String pUserName,
			String pTableName) throws Exception {
		
		StringBuffer tSql = new StringBuffer();
		// Here the user name goes in as given with no fallback, so a null owner becomes the text
		// null inside upper().
		tSql.append("select  COMMENTS   from   all_tab_comments   where   table_name= upper('"+pTableName+"') and owner=upper('"+pUserName+"')");
		String tSqlStr = tSql.toString();

		ResultSet tResultSet = null;
		Statement tStatement = null;
		try {
			tStatement = pConnection.createStatement();
			tResultSet = tStatement.executeQuery(tSqlStr);
			// Only the first row is read; a null comment or no row at all yields an empty string,
			// so callers never receive null.
			if (tResultSet.next()) {
				String remarks = tResultSet.getString("COMMENTS");
				if (remarks == null)
					remarks = "";
				return remarks;
			}
			return "";
		} catch (Exception e) {
			throw e;
		} finally {
		    ResultSetUtil.close(tResultSet);
		    StatementUtil.close(tStatement);
		}

	}

	@Override
	public void setTableRemarks(Connection pConnection, String pUserName,
			String pTableName, String pRemarks) throws Exception {
		StringBuffer tSql = new StringBuffer();
		tSql.append("COMMENT ON TABLE ");
		tSql.append(pTableName);
		tSql.append(" IS ");
		// A null remark is written as the text null because of String.valueOf.
		tSql.append("'").append(String.valueOf(pRemarks).replace("'", "''")).append("'");
		SQLInvoker.execute(pConnection, tSql.toString());
	}

	@Override
	public void dropIndex(Connection pConnection, String pUserName,
			String pTableName, String pIndexName) throws Exception {
		// The statement is built from the index name alone.
		SQLInvoker.execute(pConnection, "DROP INDEX " + pIndexName);
	}

	/**
	 * Always true, reporting that this Oracle service supports table and column remarks.
	 */
	public boolean hasRemarks(Connection pConnection) {
		return true;
	}
}
