/*
 * Database products known here; SimpleDatabase's detection yields only ORACLE, MSSQL or HSQLDB.
 */
package com.callavel.d2o.database;

public enum DatabaseType {
  MSSQL,ORACLE,HSQLDB,MYSQL
}
