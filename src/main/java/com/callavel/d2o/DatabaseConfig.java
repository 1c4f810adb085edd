/*
 * Getters for connection settings, schema, catalog, a types array and table names to skip.
 */
package com.callavel.d2o;

import java.util.Collection;

public interface DatabaseConfig {
	String getDriver();
	String getUrl();
	String getUser();
	String getPwd();
	String getSchema();
	String getCatalog();
	String[] getTypes();
	Collection<String> getIgnoreTables();
}
