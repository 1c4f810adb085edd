/*
 * Oracle-specific DDL generation that replaces the default factory's drop-column and add-column
 * statement builders.
 */
package com.callavel.db.service.sql;

import com.callavel.db.model.TableColumn;

public class OracleSQLFactory extends DefaultSQLFactory {
	@Override
	public String[] createDropColumnDDL(String tableSpace, String tableName, String column,boolean checkExists) {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(tableName);
		sb.append(" DROP COLUMN ");
		sb.append(column);
		// The flag adds CASCADE CONSTRAINTS, so dropping T.C yields ALTER TABLE T DROP COLUMN C
		// CASCADE CONSTRAINTS with a trailing space.
		if(checkExists){
			sb.append(" CASCADE CONSTRAINTS ");
		}
		return new String[]{sb.toString()};
	}


	@Override
	public String[] createAddColumnDDL(String tableSpace, String tableName,TableColumn column) {
		return null;
	}

}
