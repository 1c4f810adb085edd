/*
 * Bundles everything needed to create tables on one data source. That is the connection details,
 * both as separate fields and as a parameter map, plus the database type and the list of tables to
 * build.
 */
package com.callavel.studio.createphysicaltable.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 建表信息：数据源连接信息及需要创建的表
 */
public class CreateTablesBean {
	private String url;
	private String username;
	private String password;
	private String driverName;
	// 数据库类型：ORACLE、MS-SQLSERVER、SYBASE、DB2、MYSQL
	private String dbType;
	private String httpurl;
	private String jndi;
	// 连接参数（jndi、dsName 或 url、username、password、drivername）
	private Map<String, String> params = new HashMap<String, String>();
	private List<CreateTableInfoBean> tableList = new ArrayList<CreateTableInfoBean>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The password is stored exactly as passed in; no encoding or masking happens here.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDbType() {
		return dbType;
	}

	/**
	 * dbType is a free string; nothing checks it against the database types listed on the field.
	 */
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getHttpurl() {
		return httpurl;
	}

	public void setHttpurl(String httpurl) {
		this.httpurl = httpurl;
	}

	public String getJndi() {
		return jndi;
	}

	public void setJndi(String jndi) {
		this.jndi = jndi;
	}

	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Replaces the whole map, so passing null makes getParams return null.
	 */
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * Returns the live list, and addTable appends in call order.
	 */
	public List<CreateTableInfoBean> getTableList() {
		return tableList;
	}

	public void addTable(CreateTableInfoBean table) {
		tableList.add(table);
	}
}
