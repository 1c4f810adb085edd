/*
 * Connects through DriverManager with the driver, URL, user and password from a DatabaseConfig. It
 * identifies the product once, at construction, by opening a connection and reading the product
 * name. createTypes then chooses a mapping between java.sql.Types codes and native type names for
 * that product. Construction therefore needs the driver on the classpath and a reachable database,
 * and otherwise fails with a RuntimeException.
 */
package com.callavel.d2o.database;

import com.callavel.d2o.DatabaseConfig;
import com.callavel.d2o.utilities.DHashMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

/**
 * a simple represent, basic jdbc support through DriverManager
 */
public class SimpleDatabase implements Database{
  private String driver = null;
  private String url = null;
  private String user = null;
  private String password = null;
  private DatabaseType databaseType = null;
  
  @Override
  public DatabaseType getDatabaseType() {
    return this.databaseType;
  }

  public SimpleDatabase(DatabaseConfig config) {
    this.driver = config.getDriver();
    this.url = config.getUrl();
    this.user = config.getUser();
    this.password = config.getPwd();
    try {
      // The driver class is loaded before detectDatabaseType opens the first connection through
      // DriverManager.
      Class.forName(this.driver);
      databaseType = detectDatabaseType();
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Can't find driver class :" + this.driver,e);
    } catch (SQLException e) {
      throw new RuntimeException("Can't init database information.",e);
    }
  }
  
  
  /**
   * Builds a new mapper with a freshly filled type map on every call. An HSQLDB instance can be
   * constructed but fails here.
   */
  @Override
  public SqlTypes createTypes()  {
    //for 'MSSQL' and 'ORACLE' only
    //use DHashMap to implement 
    if(DatabaseType.MSSQL.equals(getDatabaseType())){
      return new SqlTypes(){
        private DHashMap<Integer, String> typeMap = new SqlServerTypeMap();
        
        @Override
        public String getName(int sqlType) {
          // Returns only the first name the collection yields; for example, MSSQL has both varchar
          // and nvarchar under Types.VARCHAR. An unknown code gives null.
          Collection<String> values = typeMap.getValue(sqlType);
          if(values == null){
            return null;
          }
          Iterator<String> iterator = values.iterator();
          if(iterator.hasNext()){
            return iterator.next();
          }
          return null;
        }
        
        @Override
        public int getType(String typeName) {
          if(typeName == null){
            throw new RuntimeException("No sqlType in MSSQL : "+typeName);
          }
          // The ' identity' suffix is stripped before lookup, so 'int identity' resolves through
          // 'int' to Types.INTEGER. An unknown name throws rather than returning a sentinel.
          if(typeName.contains("identity")){
            //to remove 'int identity' as 'int' jdk type
            typeName = typeName.replace(" identity", "");
          }
          Integer type = typeMap.getFirstKey(typeName);
          if(type == null){
            throw new RuntimeException("No sqlType in MSSQL : "+typeName);
          }
          return type;
        }

        @Override
        public boolean contains(String typeName) {
          if(typeName== null){
            return false;
          }
          // No ' identity' stripping happens here, so a name that getType accepts can still be
          // reported as absent.
          return typeMap.getValues().contains(typeName);
        }
      };
    }else if(DatabaseType.ORACLE.equals(getDatabaseType())){
      return new SqlTypes(){
        private DHashMap<Integer, String> typeMap = new OracleTypeMap();
        
        @Override
        public String getName(int sqlType) {
          Collection<String> values = typeMap.getValue(sqlType);
          if(values == null){
            return null;
          }
          Iterator<String> iterator = values.iterator();
          if(iterator.hasNext()){
            return iterator.next();
          }
          return null;
        }
        
        @Override
        public int getType(String typeName) {
          if(typeName == null){
            throw new RuntimeException("No sqlType in ORACLE : "+typeName);
          }
          if(typeName.contains("identity")){
            //to remove 'int identity' as 'int' jdk type
            typeName = typeName.replace(" identity", "");
          }
          // NUMBER sits under several codes, so the result is whichever key getFirstKey reports.
          Integer type = typeMap.getFirstKey(typeName);
          if(type == null){
            throw new RuntimeException("No sqlType in ORACLE : "+typeName);
          }
          return type;
        }

        @Override
        public boolean contains(String typeName) {
          if(typeName== null){
            return false;
          }
          return typeMap.getValues().contains(typeName);
        }
      };
    }else if(DatabaseType.HSQLDB.equals(getDatabaseType())){
      throw new RuntimeException("Sorry, not support hsqldb now.");
    }else{
      throw new RuntimeException("Sorry, not support this database.");
    }
  }
  
  /**
   * Matches lower-cased substrings in the order oracle, microsoft, hsql; for example, 'Microsoft
   * SQL Server' gives MSSQL. The finally block closes the connection even when the product is
   * rejected.
   */
  private DatabaseType detectDatabaseType()throws SQLException {
    //get database product name from conncetion 
    Connection connection = openConnection();
    try {
      String productName = connection.getMetaData().getDatabaseProductName();
      if(productName == null){
        throw new RuntimeException("Can't find database procduct name, driver:"+this.driver);
      }
      if(productName.toLowerCase().contains("oracle")){
        return DatabaseType.ORACLE;
      }else if(productName.toLowerCase().contains("microsoft")){
        return DatabaseType.MSSQL;
      }else if(productName.toLowerCase().contains("hsql")){
        return DatabaseType.HSQLDB;
      }
      // Any other product name, MySQL included, ends construction with this exception, so
      // detection never yields MYSQL.
      throw new RuntimeException("\n Now, X5 don't support database like: "+productName+", \n if you want to use this database, please contcat us.");
    } finally {
      connection.close();
    }
  }
  
  @Override
  public Connection openConnection() throws SQLException {
    // Opens a new connection on each call; the caller owns it and must close it.
    return DriverManager.getConnection(this.url, this.user, this.password);
  }
}
