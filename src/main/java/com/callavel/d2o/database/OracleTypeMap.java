/*
 * Fills a two-way map from java.sql.Types codes to Oracle type names, with several names per code.
 * NUMBER is listed under INTEGER, DOUBLE, NUMERIC and DECIMAL, so a lookup from the name cannot
 * recover which of these codes was meant.
 */
package com.callavel.d2o.database;

import com.callavel.d2o.utilities.DHashMap;

import java.sql.Types;

class OracleTypeMap extends DHashMap<Integer, String> {
  OracleTypeMap() {
    super();
    add(Types.INTEGER, "NUMBER");
    add(Types.CHAR, "CHAR");
    add(Types.VARCHAR, "VARCHAR2");
    add(Types.VARCHAR, "NVARCHAR");
    add(Types.VARCHAR, "LONG");
    add(Types.FLOAT,"FLOAT");
    add(Types.DOUBLE,"NUMBER");
    add(Types.TIMESTAMP,"TIMESTAMP");
    add(Types.NUMERIC,"NUMBER");
    add(Types.DECIMAL,"NUMBER");
    add(Types.BLOB,"BLOB");
    add(Types.CLOB,"CLOB");
    add(Types.CLOB,"NCLOB");
    add(Types.BLOB,"LONG RAW");
    add(Types.DATE,"DATE");
  }
}
