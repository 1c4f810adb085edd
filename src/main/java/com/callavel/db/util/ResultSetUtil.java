/*
 * Null-tolerant result set closing that swallows any SQLException from close, so it never throws.
 */
package com.callavel.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ResultSetUtil {
	
	private ResultSetUtil(){

	}
	public final static void close(ResultSet ps) {
		if(ps==null){
			return;
		}
		try {
			ps.close();
		} catch (SQLException e) {
		}
	}	
	
}
