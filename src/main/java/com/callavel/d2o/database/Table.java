/*
 * Models a table or view: columns in insertion order, an optional primary key, and foreign keys
 * stored by key name in insertion order. Lookups compare names with case-sensitive equals. Getters
 * return the live collections, not copies.
 */
package com.callavel.d2o.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Table {
  /* table name */
  private String name = null;
  /* table/view */
  private String type = "TABLE";
  
  /* primary key */
  private PrimaryKey primaryKey = null;
  /* columns */
  private List<Column> columns = new ArrayList<Column>();
  /* foreign keys */
  private Map<String,ForeignKey> foreignKeys = new LinkedHashMap<String,ForeignKey>();
  
  public Table(String name) {
    super();
    this.name = name;
  }
  
  public Table(String name,String type) {
    this(name);
    this.type = type;
  }
  
  public String getName(){
    return this.name;
  }
  
  public void addColumn(Column column){
    this.columns.add(column);
  }
  
  /**
   * A linear scan that returns the first column whose name equals the argument, or null when none
   * does.
   */
  public Column findColumn(String columnName){
    Column result = null;
    for(int i = 0; i< this.columns.size();i++){
      if(this.columns.get(i).getName().equals(columnName)){
        result = columns.get(i);
        break;
      }
    }
    return result;
  }
  
  public List<Column> getColumns(){
    return this.columns;
  }  
  
  public PrimaryKey getPrimaryKey(){
    return this.primaryKey;
  }
  
  public void setPrimaryKey(PrimaryKey key){
    this.primaryKey = key;
  }
  
  public void addForeignKey(ForeignKey fk){
    if(fk!=null){
      // A second key with the same name replaces the first but keeps the first one's position in
      // iteration order. A null fk is silently skipped.
      this.foreignKeys.put(fk.getKeyName(),fk);  
    }
  }
  
  public Collection<ForeignKey> getForeignKeys(){
    return this.foreignKeys.values();
  }
  
  /**
   * A primary key with no columns counts as no primary key.
   */
  public boolean hasPrimaryKey(){
    if(this.primaryKey == null){
      return false;
    }else{
      if(this.primaryKey.getColumns().size()<1){
        return false;
      }
    }
    return true;
  }
  
}
