/*
 * Source of JDBC connections that also reports its product type and builds a type-name mapper.
 */
package com.callavel.d2o.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface Database {
  public Connection openConnection() throws SQLException;

  public DatabaseType getDatabaseType();

  public SqlTypes createTypes();
}
