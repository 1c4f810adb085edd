/*
 * Holds DatabaseConfig values in plain fields: the constructor sets all but the ignored tables,
 * and afterwards only types and ignoreTables can change, through their setters.
 */
package com.callavel.d2o;

import java.util.Collection;

public class SimpleDatabaseConfig implements DatabaseConfig {
	private String driver;
	private String url;
	private String user;
	private String pwd;
	private String schema;
	private String catalog;
	private String[] types;
	/**
	 * Stays null until setIgnoreTables is called, because the constructor never sets it.
	 */
	private Collection<String> ignoreTables;

	/**
	 * Stores each argument as given, with no null or format checks.
	 */
	public SimpleDatabaseConfig(String driver, String url, String user,
			String pwd, String schema, String catalog, String[] types) {
		super();
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.pwd = pwd;
		this.schema = schema;
		this.catalog = catalog;
		this.types = types;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getDriver() {
		return driver;
	}

	public void setIgnoreTables(Collection<String> ignoreTables) {
		this.ignoreTables = ignoreTables;
	}

	public Collection<String> getIgnoreTables() {
		return ignoreTables;
	}

	public String getPwd() {
		return pwd;
	}

	public String getSchema() {
		return schema;
	}

	/**
	 * Returns the stored array itself, so a caller that edits it changes this config.
	 */
	public String[] getTypes() {
		return types;
	}

	public void setTypes(String[] types) {
		this.types = types;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

}
