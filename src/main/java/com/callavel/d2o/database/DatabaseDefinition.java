/*
 * Reads a database's tables, columns, primary keys and foreign keys through JDBC metadata into
 * Table objects held in a name-keyed map. A DatabaseConfig supplies the catalog, schema and table
 * types that limit every metadata query. A SimpleDatabase built from that config opens the
 * connection and creates SqlTypes. retrieveTableDefinition runs four loaders in a fixed order over
 * the shared map: tables, then columns, then primary keys, then foreign keys. The last two find
 * their columns by name among the columns added earlier.
 */
package com.callavel.d2o.database;

import com.callavel.d2o.DatabaseConfig;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public  class DatabaseDefinition implements DatabaseMetaName {
  private DatabaseConfig config = null;
  private Database database = null;
  /**
   * Insertion-ordered, so getTables returns tables in the order the driver listed them. Keys are
   * the names exactly as the driver returned them.
   */
  private Map<String,Table>tables = new LinkedHashMap<String,Table>();
  public DatabaseDefinition(DatabaseConfig config) {
    this.config = config;
    database = new SimpleDatabase(config);
  }
  
  public Collection<Table> getTables(){
    return this.tables.values();
  }
  
  public Table getTable(String name){
    return tables.get(name);
  }
  
  /**
   * Any failure is wrapped in a RuntimeException after the connection is closed, including the
   * RuntimeExceptions thrown by the loaders for unexpected keys.
   */
  public void retrieveTableDefinition(){
    Connection connection = null;
    try {
      connection = database.openConnection();
      DatabaseMetaData dbMetaData = connection.getMetaData();
      // The order matters: columns need their tables in the map, keys look up those columns, and
      // foreign keys look up the referenced tables.
      loadTables(dbMetaData);
      loadColumns(dbMetaData);
      loadPrimaryKeys(dbMetaData);
      loadForeignKeys(dbMetaData);
      connection.close();
      System.out.println("finish.");
    } catch (Exception e) {
      try {
        connection.close();
      } catch (Exception ec) {}
      throw new RuntimeException("xx", e);
    }
  }
  
  public SqlTypes getSqlTypes(){
    return this.database.createTypes();
  }
  
  private void loadTables(DatabaseMetaData dbMetaData) throws SQLException{
    System.out.println("retrieve table from :" + this.config.getCatalog() + " " + this.config.getSchema());
    // A null name pattern matches every table, and the configured types, such as TABLE and VIEW,
    // limit which kinds are returned.
    ResultSet rs = dbMetaData.getTables(this.config.getCatalog(), this.config.getSchema(), null,this.config.getTypes());
    while (rs.next()) {
      final String tableName = rs.getString(TABLE_NAME);
      boolean ignoreTable = false;
      //skip dropped tables kept in the Oracle recycle bin
      if(tableName.startsWith("BIN$") && tableName.endsWith("==$0")){
        ignoreTable = true;
      }
      if(!ignoreTable){
        final String tableType = rs.getString(TABLE_TYPE);
        Table table = new Table(tableName,tableType);
        System.out.println("load table, name="+tableName+" type="+tableType);
        this.tables.put(tableName, table);
      }
      
    }
    rs.close();
    System.out.println("retrieve tables finished. size:"+this.tables.size());
  }
  
  /**
   * Removes tables by exact name, and names that are not present are ignored. A removed table
   * stays reachable through any ForeignKey already built on another table.
   */
  public void filterTables(List<String> ignoreTables){
    for(String name : ignoreTables){
      this.tables.remove(name);
    }
  }

  private void loadColumns(DatabaseMetaData dbMetaData) throws SQLException{
    Collection<Table> tables = this.tables.values();
    for(Table table : tables){
      // A null column pattern returns every column of the table.
      ResultSet rs = dbMetaData.getColumns(this.config.getCatalog(),this.config.getSchema(), table.getName(), null);
      while (rs.next()) {
        final String colname = rs.getString(COLUMN_NAME);
        final int colType = rs.getInt(DATA_TYPE);
        String typeName = rs.getString(DATA_TYPE_NAME);
        //some db may return 'VARCHAR(50)' as sql type name.
        int index =typeName.indexOf("(");
        // For "VARCHAR(50)", the index is 7 and the name becomes "VARCHAR". A name without a
        // parenthesis is kept whole.
        if(index!=-1) typeName = typeName.substring(0,index);
        final String defaultValue = rs.getString(COLUMN_DEFAULT_VALUE);
        final int size = rs.getInt(COLUMN_SIZE);
        final int digits = rs.getInt(DECIMAL_DIGITS);
        // JDBC reads the integer nullability code as a boolean, so 0 (no nulls) gives false and
        // any other code, including unknown, gives true.
        final boolean nullable = rs.getBoolean(NULLABLE);
        //column: bc_file::publish_serial 3 NUMBER 20 0
        System.out.println("column: "+table.getName()+"::" + colname + " " + colType+" "+typeName+" "+size + " "+ digits+" "+nullable);
        Column column = new Column(colname,colType,typeName,size,digits,nullable,defaultValue);
        table.addColumn(column);
      }
      rs.close();
    }
  }
  
  private void loadPrimaryKeys(DatabaseMetaData dbMetaData) throws SQLException{
    Collection<Table> tables = this.tables.values();
    for(Table table : tables){
      // Maps each key sequence number to its column name.
      Map<Integer,String> pk = new LinkedHashMap<Integer, String>();
      ResultSet rs = dbMetaData.getPrimaryKeys(this.config.getCatalog(), this.config.getSchema(), table.getName());
      String pkName = null;
      while (rs.next()) {
        final String colname = rs.getString(COLUMN_NAME);
        final String pkname = rs.getString(PK_NAME);
        final int keyseq = rs.getInt(KEY_SEQUENCE);    
        // Every row for one table must carry the same constraint name, and a second name aborts
        // the whole load.
        if(pkName!=null && !pkName.equals(pkname)){
          throw new RuntimeException("\nIt's possible? table '"+table.getName()+"' has more than one primary key?");
        }
        pkName = pkname;
        pk.put(keyseq, colname);
      }
      rs.close();
      
      if(pk.isEmpty()){
        System.out.println("WARNING: Can't find pk for table:"+table.getName());
      }else{
        PrimaryKey pKey = new PrimaryKey(pkName);
        // Reads sequences 1 through the entry count, so rows (2,"B") and (1,"A") build a key of A
        // then B, whatever order the driver returned them in.
        for(int i = 0;i<pk.size();i++){
          Column column = table.findColumn(pk.get(i+1));
          if(column == null){
            throw new RuntimeException("Invalid column : "+pk.get(i+1)+ " in PK of table:"+table.getName());
          }else{
            // Marks the column itself as well as listing it in the key.
            column.setPK(true);
            pKey.addColumnLast(column);
          }
        }
        table.setPrimaryKey(pKey);
      }
      
    }
  }

  private void loadForeignKeys(DatabaseMetaData dbMetaData) throws SQLException{
    Collection<Table> tables = this.tables.values();
    for(Table table : tables){
      // Holds one row of getImportedKeys, and its natural order is by key sequence, so rows with
      // sequences 2 and 1 sort to 1, 2.
      final class FKRow implements Comparable{
        int keySeq = 0;
        String fkName = null;
        String pkTable = null;
        String fkTable = null;
        String pkColumn = null;
        String fkColumn = null;
        String pkCatalog = null;
        String fkCatalog = null;
        String pkSchema=null;
        String fkSchema = null;
        
        public int compareKeySeq(FKRow b){
          // Subtraction is enough here because key sequences are small positive numbers.
          return keySeq - b.keySeq;
        }
        
        @Override
        public int compareTo(Object o) {
          return compareKeySeq((FKRow)o);
        }
      }
      // Groups the imported-key rows by constraint name, keeping the order in which each name
      // first appeared.
      Map<String,List<FKRow> >pks = new LinkedHashMap<String,List<FKRow> >();
      ResultSet rs = dbMetaData.getImportedKeys(this.config.getCatalog(), this.config.getSchema(), table.getName());
      
      while(rs.next()){
        FKRow next = new FKRow();
        next.fkName = rs.getString(FK_NAME);
        next.keySeq = rs.getInt(KEY_SEQUENCE);
        next.fkTable = rs.getString(FK_TABLE_NAME);
        next.pkTable = rs.getString(PK_TABLE_NAME);
        next.pkCatalog = rs.getString(PK_TABLE_CATALOG);
        next.pkSchema = rs.getString(PK_TABLE_SCHEMA);
        next.fkCatalog = rs.getString(FK_TABLE_CATALOG);
        next.fkSchema = rs.getString(FK_TABLE_SCHEMA);
        next.fkColumn = rs.getString(FK_COLUMN_NAME);
        next.pkColumn = rs.getString(PK_COLUMN_NAME);
        // Both the referenced and the referencing table must lie in the configured catalog, and in
        // the configured schema below.
        if(!isSameCatalogOrSchema(this.config.getCatalog(), next.pkCatalog, next.fkCatalog)){
          throw new RuntimeException("Not supprot reference to table of different catalog as FK, config:"+ this.config.getCatalog() + " pkCatalog: "+next.pkCatalog + " fkCatalog: "+next.fkCatalog);
        }
        if(!isSameCatalogOrSchema(this.config.getSchema(), next.pkSchema, next.fkSchema)){
          throw new RuntimeException("Not supprot reference to table of different schema as FK, config:"+ this.config.getSchema() + " pkSchema: "+next.pkSchema + " fkSchema: "+next.fkSchema);
        }
        List<FKRow> list = pks.get(next.fkName);
        if(list == null){
          list = new ArrayList<FKRow>();
        }
        list.add(next);
        pks.put(next.fkName, list);
      }
      rs.close();
      
      Set<String> fkNames = pks.keySet();
      for(String fkName : fkNames){
        List<FKRow> list = pks.get(fkName);
        // Sorting by key sequence keeps the FK and PK column lists paired position by position.
        Collections.sort(list);
        ForeignKey fk = new ForeignKey();
        fk.setKeyName(fkName);
        fk.setFkTable(table);
        for(FKRow key : list ){
          // The referenced table is looked up by name among the loaded tables. Every row of one
          // constraint names the same table, so repeating this per row sets the same value.
          fk.setPkTable(this.tables.get(key.pkTable));
          fk.addFKColumn(table.findColumn(key.fkColumn));
          fk.addPKColumn(fk.getPkTable().findColumn(key.pkColumn));
        }
        table.addForeignKey(fk);
      }
    }
  }
  
  /**
   * With a configured value, both sides must equal it. With null, the two sides need only match
   * each other, both null included. For example, config "dbo" with pk "dbo" and fk "sales" gives
   * false.
   */
  private boolean isSameCatalogOrSchema(String catalog,String pkCatalog,String fkCatalog){
    boolean result = true;
    
    if(catalog == null){
      if(pkCatalog == null ? fkCatalog != null : !pkCatalog.equals(fkCatalog)){
        result = false;
      }
    }else {
      // catalog !=null
      if(!catalog.equals(pkCatalog)){
        result = false;
      }
      if(!catalog.equals(fkCatalog)){
        result = false;
      }
    }
    return result;
  }
  
  /**
   * Runs a full load against a SQL Server database through the jTDS driver, reading tables and
   * views from one catalog and schema.
   */
  public static void main(String args[]){
    final class TestConfig implements DatabaseConfig{
      
      @Override
      public String getUser() {
        return "sa";
      }
      
      @Override
      public String getUrl() {
        return "jdbc:jtds:sqlserver://192.168.1.5:1433/wtest";
      }
      
      @Override
      public String getPwd() {
        return "<password>";
      }
      
      @Override
      public String getCatalog() {
        return "wtest";
      }
      
      @Override
      public String getSchema() {
        return "dbo";
      }
      
      @Override
      public String getDriver() {
        return "net.sourceforge.jtds.jdbc.Driver";
      }
      
      /**
       * Names excluded by this config, returned to callers through getIgnoreTables.
       */
      public List<String> getIgnoreTableList() {
        List<String> ignoreTables = new ArrayList<String>();
        ignoreTables.add("dtproperties");
        ignoreTables.add("sysconstraints");
        ignoreTables.add("syssegments");
        return ignoreTables;
      }
      
      @Override
      public String[] getTypes() {
        return new String[]{"TABLE","VIEW"};
      }
      
      @Override
      public Collection getIgnoreTables() {
        return getIgnoreTableList();
      }
    }
    DatabaseDefinition databaseDefinition = new DatabaseDefinition(new TestConfig());
    databaseDefinition.retrieveTableDefinition();
  }
}
