/*
 * Closes a JDBC Statement quietly: null is ignored and a SQLException from close is swallowed.
 */
package com.callavel.db.util;

import java.sql.SQLException;
import java.sql.Statement;

public class StatementUtil {

	private StatementUtil(){

	}
	public final static void close(Statement st) {
		if(st==null){
			return;
		}
		try {
			st.close();
		} catch (SQLException e) {
		}
	}

}
