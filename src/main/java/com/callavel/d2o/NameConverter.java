/*
 * Maps SQL table names to concept names and SQL column names to relation names.
 */
package com.callavel.d2o;

public interface NameConverter {
	String tableToConcept(String sqlName);
	String columnToRelation(String sqlName);
}
