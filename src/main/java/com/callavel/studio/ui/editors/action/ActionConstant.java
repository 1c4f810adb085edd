/*
 * Holds shared string constants as interface fields, which are implicitly public, static and
 * final, so any class implementing this interface can refer to them without qualification.
 */
package com.callavel.studio.ui.editors.action;

public interface ActionConstant {
	/**
	 * Access-level words, plus the extra value "permission" alongside them.
	 */
	public final static String PRIVATE = "private";
	public final static String PUBLIC = "public";
	public final static String PERMISSION = "permission";
	public final static String PROTECTED = "protected";
	
	/**
	 * Query-related keys; each value matches its constant name in camel case.
	 */
	public final static String DISTINCT = "distinct";
	public final static String RANGE = "range";
	public final static String CONCEPT = "concept";
	public final static String DATA_MODEL = "dataModel";
	public final static String FN_MODEL = "fnModel";
	public final static String SELECT = "select";
	public final static String KSQL = "ksql";
	public final static String FROM = "from";
	public final static String CONDITION = "condition";
	public final static String ORDERBY = "orderBy";
	public final static String COLUMNS = "columns";
	public final static String AGGREGATE_COLUMNS = "aggregateColumns";
	public final static String ID_COLUMN = "idColumn";
	public final static String AGGREGATE = "aggregate";
	
	/**
	 * Capitalised type names, matching the simple names of the Java collection interfaces.
	 */
	public final static String TYPE_MAP = "Map";
	public final static String TYPE_LIST = "List";
	
	/**
	 * Procedure names for the query, save and create variants.
	 */
	public final static String BIZ_QUERY_PROCEDURE = "bizQueryProcedure";
	public final static String BIZ_SAVE_PROCEDURE = "bizSaveProcedure";
	public final static String BIZ_CREATE_PROCEDURE = "bizCreateProcedure";
}
