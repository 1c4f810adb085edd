/*
 * Column labels of the standard JDBC DatabaseMetaData result sets (getTables, getColumns,
 * getIndexInfo, getPrimaryKeys, getImportedKeys), used to read their rows by name. TABLE_SCHEM and
 * similar labels are spelled exactly as JDBC defines them.
 */
package com.callavel.d2o.database;

public interface DatabaseMetaName {
  /* Table */
  public static final String TABLE_SCHEMA = "TABLE_SCHEM";
  public static final String TABLE_NAME = "TABLE_NAME";
  public static final String TABLE_TYPE = "TABLE_TYPE";
  /* Column */
  public static final String DATA_TYPE = "DATA_TYPE";
  public static final String DATA_TYPE_NAME = "TYPE_NAME";
  public static final String COLUMN_NAME = "COLUMN_NAME";
  public static final String COLUMN_DEFAULT_VALUE = "COLUMN_DEF";
  /**
   * In getColumns this is an int: columnNoNulls, columnNullable or columnNullableUnknown, not a
   * boolean.
   */
  public static final String NULLABLE = "NULLABLE";
  public static final String COLUMN_SIZE = "COLUMN_SIZE";
  public static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";

  /* INDEX */
  public static final String INDEX_NAME = "INDEX_NAME";
  /**
   * True in getIndexInfo means the index allows duplicate values.
   */
  public static final String NON_UNIQUE = "NON_UNIQUE";

  /* PK && FK */
  public static final String PK_NAME = "PK_NAME";
  public static final String FK_NAME = "FK_NAME";
  /**
   * Position of the column within a composite key, counted from 1.
   */
  public static final String KEY_SEQUENCE = "KEY_SEQ";
  
  public static final String PK_TABLE_CATALOG = "PKTABLE_CAT";
  public static final String PK_TABLE_SCHEMA = "PKTABLE_SCHEM";
  public static final String PK_COLUMN_NAME = "PKCOLUMN_NAME";
  public static final String PK_TABLE_NAME = "PKTABLE_NAME";
  
  public static final String FK_TABLE_CATALOG = "FKTABLE_CAT";
  public static final String FK_TABLE_SCHEMA = "FKTABLE_SCHEM";
  public static final String FK_COLUMN_NAME = "FKCOLUMN_NAME";
  public static final String FK_TABLE_NAME = "FKTABLE_NAME";
}
