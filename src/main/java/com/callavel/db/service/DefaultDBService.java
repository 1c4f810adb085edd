/*
 * Provides the generic JDBC implementation of the database service, which vendor subclasses extend
 * by overriding single methods. Reads go through DatabaseMetaData: primary keys are loaded first
 * and then used to flag key columns in getColumns and to leave key columns out of getIndexes.
 * Writes build DDL or DML as strings and run them through SQLInvoker. Several methods throw
 * UnsupportDBException here, including getVisibleColumnSizePattern, so createTable, addColumn and
 * every size helper fail unless a subclass supplies that pattern.
 */
package com.callavel.db.service;

import com.callavel.db.model.DBType;
import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.model.exception.UnsupportDBException;
import com.callavel.db.util.ResultSetUtil;
import com.callavel.db.util.SQLInvoker;
import com.callavel.db.util.StatementUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultDBService extends AbstractDBService {
	public String getVisibleColumnSizePattern() {
		// isVisibleColumnSize and getColumnSizeDisp depend on this method, so they throw here too
		// until a subclass overrides it.
		throw new UnsupportDBException(); 
	}
	
	public String getDefaultValueQuotationMarksPattern(){
		// Used with String.matches, so the whole type name must fit one branch: VARCHAR2, NCHAR,
		// DATE and TIME match, but TIMESTAMP and NUMBER do not.
		return ".*CHAR|^VARCHAR.*|^DATE|^TIME|";
	}
	
	public List<TableColumn> getColumns(Connection conn,String schema,String table,boolean recurseExt)throws Exception {
		List tcs = new ArrayList();
		ResultSet rs = null;
		Statement stmt = null;
		try{
			// Primary keys are read first so that each column can be flagged as a key while the
			// column rows are scanned.
			List pks = getPKColumns(conn,schema,table);
			Set pkcols = new HashSet();
			for(int i=0;i<pks.size();i++){
				TablePKColumn pkcol = (TablePKColumn)pks.get(i);
				pkcols.add(pkcol.getColumnName().toUpperCase());
			}
			DatabaseMetaData dbm = conn.getMetaData();
			if(schema != null && !schema.trim().equals("")){
				// A blank schema falls back to the "%" pattern, so columns of same-named tables in
				// every schema come back together.
				rs = dbm.getColumns(null,schema,table,"%");//根据表的结构获得字例
			}else{
				rs = dbm.getColumns(null,"%",table,"%");//根据表的结构获得字例
			}
			// colid is incremented only for columns that are kept, so skipped columns leave no gap
			// in the sequence numbers.
			int colid=1;
			while(rs.next()){
				TableColumn tc = new TableColumn();
				tc.setSeq(colid);
				String cname = rs.getString(4);
				if(cname.toUpperCase().equals(table.toUpperCase()) && DBType.getType(conn.getMetaData()) == 1){
					//Oracle下与表名同名的字段 过滤掉
					continue;
				}
				tc.setColumnName(cname);
				// JDBC getColumns positions: 4 is COLUMN_NAME, 5 DATA_TYPE, 6 TYPE_NAME, 7
				// COLUMN_SIZE, 9 DECIMAL_DIGITS and 11 NULLABLE.
				tc.setDataType(rs.getShort(5));
				tc.setTypeName(rs.getString(6).toUpperCase());//类型统一用大写
				tc.setColumnSize(rs.getInt(7));
				tc.setDecimalDigits(rs.getInt(9));
				tc.setRemarks(rs.getString("REMARKS"));
				// A NULLABLE value of 0 is DatabaseMetaData.columnNoNulls; any other value,
				// including unknown, is treated as nullable.
				if(rs.getInt(11)==0){
					tc.setNotNull(true);
				}else
					tc.setNotNull(false);
				for(int i=0;i<pks.size();i++){
					TablePKColumn pcol = (TablePKColumn)pks.get(i);
					// Key names are compared ignoring case, because the metadata may return a
					// different case than the column rows.
					if(tc.getColumnName().toUpperCase().equals(pcol.getColumnName().toUpperCase())){
						tc.setPrimaryKey(true);
					}
				}
				tcs.add(tc);
				colid++;
			}
			return tcs;
		}catch(Exception e){
			throw e;
		}finally{
			StatementUtil.close(stmt);
			ResultSetUtil.close(rs);
		}
	}
	
	public List<TablePKColumn> getPKColumns(Connection conn, String schema, String table)throws Exception{
		List cols = new ArrayList();
		ResultSet rs =null;
		Statement stmt=null;
		try{
			DatabaseMetaData dbm = conn.getMetaData();
			if(DBType.getType(dbm) == 11){//SQL Server
				// For this type a missing schema becomes dbo instead of the "%" pattern used for
				// other databases.
				if(schema == null || schema.trim().equals("")){
					schema = "dbo";
				}
				rs = dbm.getPrimaryKeys(null,schema, table);
			}else{
				if(schema != null && !schema.trim().equals("")){
					rs = dbm.getPrimaryKeys(null,schema,table);
				}else{
					rs = dbm.getPrimaryKeys(null, "%", table);
				}
			}
			int i = 0;
			// Each row is one key column, and KEY_SEQ keeps its position inside a composite key.
			while(rs.next()){
				i++;
				TablePKColumn pk = new TablePKColumn();
				pk.setSep(rs.getInt("KEY_SEQ"));
				pk.setColumnName(rs.getString("COLUMN_NAME"));
				pk.setName(rs.getString("PK_NAME"));
				cols.add(pk);
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			StatementUtil.close(stmt);
			ResultSetUtil.close(rs);
		}
		return cols;
	}
	
	public int count(Connection conn, String schema, String table)throws Exception{
		Statement st = null;
		ResultSet rs = null;
		try{
			st = conn.createStatement();
		    // rs.next() is not checked, because count(*) always returns exactly one row.
		    rs = st.executeQuery("select count(*) from " + getSQLTableName(schema, table));
			rs.next();
			return rs.getInt(1);
		}finally{
			ResultSetUtil.close(rs);
			StatementUtil.close(st);
		}
	}
	
	public boolean existTable(Connection conn, String schema, String tablename){
		try{
			// Existence is inferred from whether the count query succeeds; any failure, whatever
			// its cause, reads as "no table".
			count(conn,schema,tablename);
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public void createTableFromTable(Connection conn, String tableName, String newTableName, boolean attachData, boolean sameSchema)throws Exception{
		throw new UnsupportDBException();
	}
	
	/**
	 * 删除表
	 */
	public void dropTable(Connection connection,String schema,String tableName) throws Exception{
		String sql = "DROP TABLE " + getSQLTableName(schema, tableName);
		SQLInvoker.execute(connection, sql);
	}
	
	/**
	 * 创建表
	 */
	public void createTable(Connection conn, Table table)throws Exception{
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
			// The size clause needs both a sized type and a nonzero size; DECIMAL with size 10 and
			// scale 2 gives DECIMAL(10,2), and a scale of 0 gives DECIMAL(10).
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
				// The default value is quoted according to its type before use, e.g. abc on
				// VARCHAR becomes 'abc'.
				sql.append(" DEFAULT ").append(convertDefaultValueDispToDB(defaultValue,col.getTypeName()));
			}
			if(col.isUniqueKey())
				sql.append(" UNIQUE");
			// Called through this so that a subclass's null rule applies; here only the column's
			// own notNull flag counts.
			sql.append(this.getCreateTableNullString(col.isNotNull(),pkcols.contains(col.getColumnName())));
		}
		if(pks.size()>0){
			// An unnamed PRIMARY KEY clause lists key columns in the order of the table's key
			// list, after all the column definitions.
			sql.append(", PRIMARY KEY(");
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
	
	public String  convertDefaultValueDispToDB(String defaultValue,String typeName){
		if(defaultValue!=null && !defaultValue.equals("")){
			// Quotes are added only on the missing sides, so abc, 'abc and 'abc' all become 'abc',
			// while 5 on NUMBER stays 5.
			if(typeName.toUpperCase().matches(getDefaultValueQuotationMarksPattern())){
				if(!defaultValue.startsWith("'")){
					defaultValue = "'" + defaultValue;
				}
				if(!defaultValue.endsWith("'")){
					defaultValue =  defaultValue + "'";
				}
			}
		}
		return defaultValue;
	}
	
	public boolean isVisibleColumnSize(String typeName){
		// The type name is uppercased before matching, so the subclass pattern only has to list
		// uppercase names.
		return typeName.toUpperCase().matches(getVisibleColumnSizePattern());
	}
	
	public void renameTable(Connection conn, String tableName, String oldName, String newName)throws Exception{
		throw new UnsupportDBException();
	}
	
	public void copyTableData(Connection conn, String originSchema, String originName, List<String> sourceFields,String targetSchema, String targetName, List<String> targetFields)throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(getSQLTableName(targetSchema,targetName));
		// An empty or null target list leaves out the column list, and an empty source list
		// selects *, so column order must then match between the two tables.
		if(targetFields!=null && targetFields.size()>0){	
			sql.append("(");
			for(int i=0;i<targetFields.size();i++){
				if(i>0){
					sql.append(",");
				}
				sql.append(targetFields.get(i));
			}
			sql.append(")");			
		}
		sql.append(" SELECT ");
		if(sourceFields!=null && sourceFields.size()>0){
			for(int i=0;i<sourceFields.size();i++){
				if(i>0){
					sql.append(",");
				}
				sql.append(sourceFields.get(i));
			}
		}else{
			sql.append("*");
		}
		sql.append(" FROM ").append(getSQLTableName(originSchema,originName));
		SQLInvoker.executeUpdate(conn, sql.toString());
	}
	
	/**
	 * 清空表数据
	 */
	public int clearTableData(Connection conn,String schema, String tableName)throws Exception{
		String sql = "DELETE FROM " + getSQLTableName(schema,tableName);
		SQLInvoker.executeUpdate(conn, sql);
		// The return value is 0 whatever number of rows the DELETE removed.
		return 0;		
	}
	
	/**
	 * 删除字段
	 * @param conn
	 * @param schema
	 * @param tableName
	 * @param columnName
	 * @param realDelete
	 * @throws Exception 
	 */
	public void dropColumn(Connection conn,String schema, String tableName,String columnName ,boolean realDelete) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("ALTER TABLE ");
		sql.append(getSQLTableName(schema,tableName));
		sql.append(" DROP COLUMN ");
		sql.append(columnName);
		SQLInvoker.execute(conn,sql.toString());
	}
	
	/**
	 * 添加字段
	 * @param conn
	 * @param tableColumn
	 * @param curSchema
	 * @param curTableName
	 * @throws Exception 
	 */
	public void addColumn(Connection conn, TableColumn tableColumn, String curSchema, String curTableName) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("ALTER TABLE ");
		sql.append(getSQLTableName(curSchema,curTableName));
		sql.append(" ADD  ");
		sql.append(tableColumn.getColumnName());
		sql.append(" ");
		sql.append(tableColumn.getTypeName());
		sql.append(this.getColumnSizeDisp(tableColumn));
		if(tableColumn.isNotNull()){
			sql.append(" NOT NULL");
		}else{
			sql.append(" NULL");
		}
		sql.append(" ");
		SQLInvoker.execute(conn, sql.toString());
	}

	protected String getColumnSizeDisp(TableColumn tableColumn) {
		StringBuffer sql = new StringBuffer();
		// Unlike createTable this tests size > 0 and scale > 0, so negative values also produce no
		// clause.
		if(this.isVisibleColumnSize(tableColumn.getTypeName()) && tableColumn.getColumnSize() > 0){
			sql.append("(");
			sql.append(tableColumn.getColumnSize());
			if(tableColumn.getDecimalDigits() > 0){
				sql.append(",").append(tableColumn.getDecimalDigits());
			}
			sql.append(")");
		}
		return sql.toString();
	}
	
	public void modifyColumn(Connection conn, String tableName, String newTableName, TableColumn oldColumn, TableColumn newColumn)throws Exception{
		throw new UnsupportDBException();
	}
	
	public List<Table> getTables(Connection conn,String schema,String[] types)throws Exception{
		List tables = new ArrayList();
		// A null table pattern lists every table in the schema pattern, restricted to the given
		// types.
		ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), schema, null, types);
		while(rs.next()){
			String tname = rs.getString("TABLE_NAME");
			if(tname.startsWith("BIN$") && tname.endsWith("==$0")){//oracle特有的废表 过滤掉
				continue;
			}
			Table t = new Table();
			t.setTableName(tname);
			tables.add(t);
		}
		rs.close();
		return tables;
	}

	public String getTableRemarks(Connection connection, String schema,String tableName) throws Exception{
		return "";
	}
	
	public void setTableRemarks(Connection connection, String schema,String tableName, String remarks) throws Exception{
		
	}
	
	public void createIndex(Connection conn, String schema,String tableName, String indexName, String indexType, String fields)throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE");
		// The index type is compared ignoring case; any value other than UNIQUE gives a plain
		// index.
		if(indexType.equalsIgnoreCase("UNIQUE")){//唯一索引
			sql.append(" UNIQUE");
		}
		sql.append(" INDEX ");
		sql.append(indexName);
		sql.append(" ON ").append(getSQLTableName(schema,tableName));
		// fields is inserted verbatim, so a composite index is passed as text such as A,B.
		sql.append("(").append(fields).append(")");
		SQLInvoker.execute(conn,sql.toString());
	}
	
	public Map<String,Index> getIndexes(Connection conn,String schema, String table)throws Exception{
		List cols = getPKColumns(conn, schema,table);
		Set pkcols = new HashSet();
		for(int i=0;i<cols.size();i++){
			TablePKColumn pkcol = (TablePKColumn)cols.get(i);
			pkcols.add(pkcol.getColumnName().toUpperCase());
		}
		 // unique=false asks for every index rather than only unique ones, and approximate=true
		 // lets the driver return cached statistics.
		 ResultSet rs = conn.getMetaData().getIndexInfo((String)null,schema,table,false,true);	
		 Map idxs = new HashMap();
		 while (rs.next()) {  
			 String columnname = rs.getString("COLUMN_NAME");
			 String indexname = rs.getString("INDEX_NAME");
			 boolean isUnique = rs.getBoolean("NON_UNIQUE");
			 // Rows with a null COLUMN_NAME and rows for primary-key columns are skipped, so the
			 // key index itself does not appear in the result.
			 if(columnname != null && !pkcols.contains(columnname.toUpperCase())){
				 	indexname = indexname.toUpperCase();
				 	Index idxvo = (Index)idxs.get(indexname);
					// Rows for one index are joined in result-set order: IDX_A on COL1 and then
					// COL2 gives fields COL1,COL2.
					if(idxvo!=null){
						String fieldsStr = idxvo.getFields() + "," + columnname;
						idxvo.setFields(fieldsStr);
					}else{
						idxvo = new Index();
						idxvo.setName(indexname);
						// The local variable holds NON_UNIQUE, so true maps to NORMAL and false to
						// UNIQUE; the type is taken from the first row of each index.
						idxvo.setType(isUnique?"NORMAL":"UNIQUE");
						idxvo.setFields(columnname);
						idxs.put(indexname, idxvo);
					}
			 }
		 }
		 return idxs;
	}
	
	public void dropIndex(Connection conn,String schema, String tableName, String indexName)throws Exception{
		throw new UnsupportDBException();
	}
	
	public String getCreateTableNullString(boolean notNull,boolean isPrimarykey){
		 if(notNull){
			 return " NOT NULL";
		 }else{
			 return "";
		 }
	}
	
	public boolean hasRemarks() {
		// Returns false, which matches the remark methods above: getTableRemarks returns an empty
		// string and setTableRemarks does nothing.
		return false;
	}
	
}
