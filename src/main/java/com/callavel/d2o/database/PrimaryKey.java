/*
 * Named primary key whose columns keep the order they are added, which is the key's column order.
 */
package com.callavel.d2o.database;

import java.util.Collection;
import java.util.LinkedList;

public class PrimaryKey {
  private String keyName = null;
  /* columns */
  private LinkedList<Column> columns = new LinkedList<Column>(); 
  
  public void addColumnLast(Column column){
    columns.addLast(column);
  }
  
  public Collection<Column> getColumns(){
    return columns;
  }
  
  /**
   * Compares names with equals, so the match is case-sensitive and stops at the first hit. A null
   * argument throws NullPointerException.
   */
  public boolean contains(String column){
    boolean result = false;
    for(Column c : this.columns){
      if(column.equals(c.getName())){
        result = true;
        break;
      }
    }
    return result;
  }
  
  public String getKeyName() {
    return keyName;
  }
  
  public PrimaryKey(String keyName) {
    super();
    this.keyName = keyName;
  }
  
}
