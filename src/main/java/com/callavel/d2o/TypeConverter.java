package com.callavel.d2o;

public interface TypeConverter {
	/**
	 * 转换SQL的数据类型为本体中的数据类型
	 * @param sqlType
	 * @return
	 */
	String SqlToOntology(String sqlType);
}
