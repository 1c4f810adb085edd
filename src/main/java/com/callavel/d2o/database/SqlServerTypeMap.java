/*
 * Fills a two-way map from java.sql.Types codes to SQL Server type names, with several names per
 * code. 'int identity' is listed under INTEGER next to 'int', so contains finds it by name.
 */
package com.callavel.d2o.database;

import com.callavel.d2o.utilities.DHashMap;

import java.sql.Types;

class SqlServerTypeMap extends DHashMap<Integer, String> {
  SqlServerTypeMap() {
    super();
    add(Types.INTEGER, "int");
    add(Types.INTEGER, "int identity");
    add(Types.CHAR, "char");
    add(Types.VARCHAR, "varchar");
    add(Types.VARCHAR, "nvarchar");
    add(Types.FLOAT,"float");
    add(Types.DOUBLE,"double");
    add(Types.TIMESTAMP,"datetime");
    add(Types.NUMERIC,"numeric");
    add(Types.DECIMAL,"decimal");
    add(Types.BLOB,"image");
    add(Types.CLOB,"text");
    add(Types.CLOB,"ntext");
    
  }
}
