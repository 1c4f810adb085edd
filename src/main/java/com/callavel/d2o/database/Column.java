/*
 * Holds one column's metadata: name, numeric SQL type, type name, size, scale, nullability and
 * default value, all fixed at construction. The key, uniqueness and ignore flags start false and
 * change only through setters. Table and PrimaryKey find columns by comparing names.
 */
package com.callavel.d2o.database;

public class Column {
  //table pk need
  private boolean pk = false;
  //foreign key need
  private boolean fk = false;
  //name 
  private String name = null;
  //SQL Type
  private int sqlType = 0;
  //user defined sql type name 
  private String sqlTypeName = null;
  
  //table define
  private int size = -1;
  private int scale = -1;
  //data
  private boolean nullable = true;
  private boolean unique = false;
  private String defaultValue = null;
  private boolean ignore = false;
  
  /**
   * The key, uniqueness and ignore flags are not parameters here. A column counts as key or unique
   * only after whoever builds it calls setPK, setFK or setUnique.
   */
  public Column(String name,int sqlType,String sqlTypeName,int size,int scale,boolean nullable ,String defaultValue) {
    super();
    this.name = name;
    this.sqlType = sqlType;
    this.sqlTypeName = sqlTypeName;
    this.size = size;
    this.scale = scale;
    this.nullable = nullable;
    this.defaultValue = defaultValue;
  }
  
  public boolean isFK() {
    return fk;
  }

  public void setFK(boolean fk) {
    this.fk = fk;
  }

  public void setUnique(boolean unique) {
    this.unique = unique;
  }

  public String getDefaultValue(){
    return this.defaultValue;
  }
  
  public boolean isNullable() {
    return nullable;
  }

  public boolean isUnique() {
    return unique;
  }
  
  public String getName() {
    return name;
  }
  
  public int getScale() {
    return scale;
  }
  
  public int getSize() {
    return size;
  }

  public int getSqlType() {
    return sqlType;
  }

  public String getSqlTypeName() {
    return sqlTypeName;
  }

  public boolean isPK() {
    return pk;
  }

  public void setPK(boolean pk) {
    this.pk = pk;
  }

  public boolean isIgnore() {
    return ignore;
  }

  public void setIgnore(boolean ignore) {
    this.ignore = ignore;
  }
  
  
}
