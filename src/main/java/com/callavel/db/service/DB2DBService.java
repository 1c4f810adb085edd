/*
 * Supplies DB2 variants of the DefaultDBService schema operations. Lookup methods uppercase schema
 * and table names and then delegate to the inherited metadata code. DDL methods build DB2
 * statements such as CREATE TABLE ... LIKE, RENAME TABLE, ALTER ... MODIFY and DROP INDEX, and run
 * them through SQLInvoker, batching them when one change needs several statements. The size
 * pattern overridden here is what lets the inherited size helpers work, since the default pattern
 * throws.
 */
package com.callavel.db.service;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.util.ResultSetUtil;
import com.callavel.db.util.SQLInvoker;
import com.callavel.db.util.StatementUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DB2DBService extends DefaultDBService{
	public DB2DBService(){
	}
	public String getVisibleColumnSizePattern() {
		// String.matches needs a whole-string match, so only type names exactly equal to
		// CHARACTER, VARCHAR or DECIMAL get a size clause such as VARCHAR(40) or DECIMAL(10,2).
		return "^CHARACTER|^VARCHAR|^DECIMAL";
	}
	
	public void createTableFromTable(Connection conn, String tableName, String newTableName, boolean attachData, boolean sameSchema)throws Exception{
		// The copy is made with CREATE TABLE new LIKE old, plus INSERT INTO new SELECT * FROM old
		// when attachData is set. Both statements run in one batch, and the names are used without
		// schema qualification.
		List sqls = new ArrayList();
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ").append(newTableName).append(" LIKE ").append(tableName);
		sqls.add(sql.toString());
		if(attachData){
			sql = new StringBuffer();
			sql.append("INSERT INTO ").append(newTableName).append(" SELECT * FROM ").append(tableName);
			sqls.add(sql.toString());
		}
		SQLInvoker.executeBath(conn,sqls);
	}
	
	/**
	 * 创建表
	 */
	public void createTable(Connection conn, Table table)throws Exception{
		// Follows the inherited createTable, except that it names the primary-key constraint and
		// uses this class's null rule, which forces NOT NULL on key columns.
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append(getSQLTableName(table.getSchema(), table.getTableName()));
		sql.append('(');
		List tcs = table.getColumns();
		List pks = table.getPkColumns();
		Set pkcols = new HashSet();
		for(int i=0;i<pks.size();i++){
			TablePKColumn pkcol = (TablePKColumn)pks.get(i);
			pkcols.add(pkcol.getColumnName());
		}
		for(int i =0;i<tcs.size();i++){
			if(i > 0){
				sql.append(',');
			}
			TableColumn col = (TableColumn)tcs.get(i);
			sql.append(col.getColumnName()).append(' ');//字段名称
			sql.append(col.getTypeName());
			if(isVisibleColumnSize(col.getTypeName()) && col.getColumnSize() != 0){
				sql.append("(");
				sql.append(col.getColumnSize());
				if(col.getDecimalDigits() != 0){
					sql.append(",").append(col.getDecimalDigits());
				}
				sql.append(")");
			}
			String defaultValue = col.getDefaultValue();
			if(defaultValue != null && !defaultValue.trim().equals("")){		
				sql.append(" DEFAULT ").append(convertDefaultValueDispToDB(defaultValue,col.getTypeName()));
			}
			if(col.isUniqueKey())
				sql.append(" UNIQUE");
			// Key membership is checked by exact, case-sensitive column name against the names in
			// the table's key list.
			sql.append(getCreateTableNullString(col.isNotNull(),pkcols.contains(col.getColumnName())));
		}
		if(pks.size()>0){
			// The constraint is named from the uppercased table name, so table staff with key ID
			// gives CONSTRAINT PK_STAFF PRIMARY KEY(ID).
			sql.append(", CONSTRAINT PK_" + table.getTableName().toUpperCase() + " PRIMARY KEY(");
			for(int i=0;i<pks.size();i++){
				if(i>0){
					sql.append(",");
				}
				TablePKColumn pk = (TablePKColumn)pks.get(i);
				sql.append(pk.getColumnName());
			}
			sql.append(")");
				
		}
		sql.append(')');
		SQLInvoker.execute(conn,sql.toString());		
	}
	
	public String getCreateTableNullString(boolean notNull,boolean isPrimarykey){
		 // Unlike the default rule, a primary-key column is declared NOT NULL even when its model
		 // says nullable, so it agrees with the PRIMARY KEY constraint added after the columns.
		 if(notNull || isPrimarykey){
			 return " NOT NULL";
		 }else{
			 return "";
		 }
	}
	
	public List<TableColumn> getColumns(Connection conn,String schema,String table,boolean recurseExt)throws Exception {
		// Schema and table must be non-null here, because both are uppercased before the inherited
		// metadata lookup compares them with catalog names.
		schema = schema.toUpperCase();
		table = table.toUpperCase();
		return super.getColumns(conn, schema, table, recurseExt);
	}
	
	public List<TablePKColumn> getPKColumns(Connection conn, String schema, String table)throws Exception{
		schema = schema.toUpperCase();
		table = table.toUpperCase();
		return super.getPKColumns(conn, schema, table);
	}
	
	public Map<String,Index> getIndexes(Connection conn,String schema, String table)throws Exception{
		schema = schema.toUpperCase();
		table = table.toUpperCase();
		return super.getIndexes(conn, schema,table);
	}
	
	public void modifyColumn(Connection conn, String schema, String tableName, TableColumn oldColumn, TableColumn newColumn)throws Exception{
		List sqls = new ArrayList();
		// A MODIFY is issued when the type name differs ignoring case, when a sized type changes
		// size or scale, or when nullability flips. && binds tighter than ||, so size changes
		// count only for sized types.
		if(!oldColumn.getTypeName().toUpperCase().equals(newColumn.getTypeName().toUpperCase()) || 
				isVisibleColumnSize(newColumn.getTypeName()) && (oldColumn.getColumnSize()!= newColumn.getColumnSize() || oldColumn.getDecimalDigits()!=newColumn.getDecimalDigits()) ||
				oldColumn.isNotNull() != newColumn.isNotNull()
				){
			StringBuffer sql = new StringBuffer();//改变类型
			sql.append("ALTER TABLE ");
			sql.append(getSQLTableName(schema,tableName));
			sql.append(" MODIFY ");
			sql.append(newColumn.getColumnName());
			sql.append(" ").append(newColumn.getTypeName());
			// For example, old VARCHAR(20) and new VARCHAR(40) give ALTER TABLE T MODIFY NAME
			// VARCHAR(40).
			sql.append(this.getColumnSizeDisp(newColumn));
			if(oldColumn.isNotNull() != newColumn.isNotNull()){
				// NOT NULL is added only when nullability changed and the new column is not-null;
				// otherwise a trailing space is appended.
				sql.append(" ").append(newColumn.isNotNull()?"NOT NULL":"");
			}
			sqls.add(sql.toString());
		}		
		if(oldColumn.isUniqueKey()!=newColumn.isUniqueKey()){
			StringBuffer sql = new StringBuffer();
			// Dropping uses the constraint name stored on the old column, while adding creates a
			// constraint named UQ_<table>_<column>.
			if(!newColumn.isUniqueKey()){
				//ALTER TABLE STAFF drop CONSTRAINT UQ_STAFF_ITEM
				sql.append(" ALTER TABLE ").append(getSQLTableName(schema,tableName));
				sql.append(" DROP CONSTRAINT ").append(oldColumn.getUniqueConstraintName());
			}else{
				//ALTER TABLE STAFF ADD CONSTRAINT UQ_STAFF_ITEM UNIQUE(ITEM)  
				sql.append(" ALTER TABLE ").append(getSQLTableName(schema,tableName));
				sql.append(" ADD CONSTRAINT ").append("UQ_").append(tableName).append("_").append(newColumn.getColumnName());
				sql.append(" UNIQUE(").append(newColumn.getColumnName()).append(")");
			}
			sqls.add(sql.toString());
		}
		// Both statement groups go into one batch; when nothing changed, the list is empty.
		SQLInvoker.executeBath(conn, sqls);
	}
	
	/**
	 * DB2的语法
	 */
	public void renameTable(Connection conn, String tableName, String oldName, String newName)throws Exception{
		// Only oldName and newName reach the statement, both as given without schema
		// qualification.
		String sql = "RENAME TABLE " + oldName + " to " + newName;
		SQLInvoker.execute(conn,sql);
	}
	
	public void addColumn(Connection conn, TableColumn tableColumn, String curSchema, String curTableName)throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("ALTER TABLE ");
		sql.append(getSQLTableName(curSchema,curTableName));
		sql.append(" ADD  ");
		sql.append(tableColumn.getColumnName());
		sql.append(" ");
		sql.append(tableColumn.getTypeName());
		sql.append(this.getColumnSizeDisp(tableColumn));
		// Unlike the default addColumn, a nullable column gets no explicit NULL keyword.
		if(tableColumn.isNotNull()){
			sql.append(" NOT NULL");
		}
		sql.append(" ");
		SQLInvoker.execute(conn, sql.toString());
	}
	
	public boolean existTable(Connection conn, String curSchema, String curTableName){
		// The catalog is matched on the uppercased table name alone, so a table with that name in
		// any schema counts as existing.
		String sql = "select count(*) as A  from sysibm.systables where TID <> 0 and name = ?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, curTableName.toUpperCase());
			rs = stmt.executeQuery();
			if(rs.next()){
				int i = rs.getInt("A");
				if(i == 0){
					return false;
				}else{
					return true;
				}
			}else{
				return false;
			}
		}catch(SQLException e){
			// A failed query is printed and reported as a missing table instead of being rethrown.
			e.printStackTrace();
			return false;
		}finally{
			ResultSetUtil.close(rs);
			StatementUtil.close(stmt);
		}
	}
	
	public void dropIndex(Connection conn,String tableName,String newTableName,String indexName)throws Exception{
		// The index is dropped by name alone; the table arguments are not part of the statement.
		String sql = "DROP INDEX " + indexName;
		SQLInvoker.execute(conn, sql);
	}
	
	public List<Table> getTables(Connection conn,String schema,String[] types)throws Exception{
		// Schema is uppercased before the inherited getTables, so it must be non-null.
		schema = schema.toUpperCase();
		return super.getTables(conn, schema, types);
	}
	
}
