/*
 * Describes one foreign key from a referencing table to a referenced one. Its FK and PK columns
 * sit in two lists kept in the order they are added, and position is the only link between an FK
 * column and its PK column. The column adders and table setters reject null with a
 * RuntimeException. The key name is not checked, and Table uses it as the map key.
 */
package com.callavel.d2o.database;

import java.util.Collection;
import java.util.LinkedList;

public class ForeignKey {
  private String keyName = null;
  //referenced (parent) table
  private Table pkTable = null;
  //referencing table
  private Table fkTable = null;
  private LinkedList<Column> fkColumns = new LinkedList<Column>();
  private LinkedList<Column> pkColumns = new LinkedList<Column>();
  
  public void addFKColumn(Column column){
    if(column == null){
      // fkTable may still be unset at this point, in which case the message shows null.
      throw new RuntimeException("Can't add Null column as FKColumn for table :"+this.fkTable);
    }
    this.fkColumns.addLast(column);
  }
  
  /**
   * Returns the live list, not a copy, so a caller's changes alter this key.
   */
  public Collection<Column> getFKColumns(){
    return this.fkColumns;
  }
  
  public void addPKColumn(Column column){
    if(column == null){
      throw new RuntimeException("Can't add Null column as PKColumn for table :"+this.fkTable);
    }
    this.pkColumns.addLast(column);
  }
  
  public Collection<Column> getPKColumns(){
    return this.pkColumns;
  }
  
  public Table getFkTable() {
    return fkTable;
  }
  
  public void setFkTable(Table fkTable) {
    if(fkTable == null){
      throw new RuntimeException("Null fkTable , pkTable is :"+this.pkTable);
    }
    this.fkTable = fkTable;
  }
  
  public String getKeyName() {
    return keyName;
  }
  
  public void setKeyName(String keyName) {
    this.keyName = keyName;
  }
  
  public Table getPkTable() {
    return pkTable;
  }
  
  public void setPkTable(Table pkTable) {
    if(pkTable == null){
      throw new RuntimeException("Null pkTable , fkTable is :"+fkTable);
    }
    this.pkTable = pkTable;
  }
  
}
