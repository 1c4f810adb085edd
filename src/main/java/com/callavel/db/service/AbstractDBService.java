/*
 * Picks and caches one IDBService per database type code, found from a JDBC URL or from a live
 * connection's metadata. It also supplies the schema-qualified table name that subclasses use when
 * they build SQL.
 */
package com.callavel.db.service;

import com.callavel.db.model.DBType;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDBService implements IDBService{
	private static Map services = new HashMap();
	public static IDBService getService(String dburl){
		int type = DBType.getType(dburl);
		// A service is built only on the first request for its type and reused after that; an
		// unrecognised type gets a DefaultDBService stored under -1.
		if(!services.containsKey(type)){
			if(type == 11){//SQL Server
				services.put(type, new SQLServerDBService());
			}else if(type == 1){//Oracle
				services.put(type, new OracleDBService());
			}else if(type == 5){//Sybase
				services.put(type, new SybaseDBService());
			}else if(type == 10){//DB2
				services.put(type, new DB2DBService());
			}else if(type == 2){//MySQL
				services.put(type, new MySQLServiceDBService());
			}else{
				services.put(-1, new DefaultDBService());
				type = -1;
			}
		}
		return (IDBService)services.get(type);
	}
	
	public static IDBService getService(Connection connection)throws Exception{
		String dburl = connection.getMetaData().getURL();
		return getService(dburl);
	}
	
	/**
	 * 实现获取数据库表名 默认为表明  但考虑到oracle的schema情况 通常对象会区分为 schemaname.tablename
	 * @param schemaname
	 * @param tableName
	 * @return
	 */
	public String getSQLTableName(String schemaname, String tableName){
		if(schemaname == null || schemaname.trim().equals("")){
			return tableName;
		}else{
			// Only the schema is quoted: schema app and table T give "app".T, while a null or
			// blank schema gives the bare table name.
			return "\"" + schemaname + "\"." + tableName;
		}
	}
}
