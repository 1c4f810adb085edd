/*
 * Maps between java.sql.Types codes and one database's native type names.
 */
package com.callavel.d2o.database;

public interface SqlTypes {
  public abstract boolean contains(String value);
  public abstract int getType(String value);
  public abstract String getName(int type);
}
