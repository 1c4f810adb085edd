/*
 * Static lookup from java.sql.Types codes to short type names; the private constructor keeps it
 * from being instantiated.
 */
package com.callavel.d2o.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class SqlTypeConfig {
	/**
	 * Several codes share one name: DOUBLE, FLOAT and REAL all give Float, and TIME and TIMESTAMP
	 * both give DateTime.
	 */
	private final static Map<Integer,String> typeMap = new LinkedHashMap<Integer,String>(){{
		put(java.sql.Types.BLOB, "Blob");
		put(java.sql.Types.LONGVARBINARY, "Blob");
		put(java.sql.Types.CHAR, "String");
		put(java.sql.Types.CLOB, "Text");
		put(java.sql.Types.DATE, "Date");
		put(java.sql.Types.DECIMAL, "Decimal");
		put(java.sql.Types.DOUBLE, "Float");
		put(java.sql.Types.FLOAT, "Float");
		put(java.sql.Types.INTEGER, "Integer");
		put(java.sql.Types.LONGVARCHAR, "String");
		put(java.sql.Types.NUMERIC, "Decimal");
		put(java.sql.Types.REAL, "Float");
		put(java.sql.Types.SMALLINT, "Integer");
		put(java.sql.Types.TIME, "DateTime");
		put(java.sql.Types.TIMESTAMP, "DateTime");
		put(java.sql.Types.TINYINT, "Integer");
		put(java.sql.Types.VARCHAR, "String");
	}};
	private SqlTypeConfig(){
		
	}
	/**
	 * Returns null for any code not in the map, such as BIGINT or BOOLEAN; the int argument is
	 * boxed for the lookup.
	 */
	public static String convert(int sqlType){
		return typeMap.get(sqlType);
	}
}
