/*
 * Maps a JDBC URL, or the URL that connection metadata reports, to a numeric database type code by
 * matching its prefix; unknown prefixes give -1.
 */
package com.callavel.db.model;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * 根据jdbc url判断数据库类型
 * 1:Oracle 2:MySQL 5:Sybase 10:DB2 11:SQL Server -1:其它
 */
public class DBType {
	public static int getType(String dburl) {
		// Lower-casing makes the match case-insensitive, so "JDBC:MySQL:..." also gives 2; a null
		// URL throws NullPointerException here.
		String url = dburl.toLowerCase();
		if (url.startsWith("jdbc:oracle:")) {
			return 1;
		} else if (url.startsWith("jdbc:mysql:")) {
			return 2;
		} else if (url.startsWith("jdbc:sybase:") || url.startsWith("jdbc:jtds:sybase:")) {
			return 5;
		} else if (url.startsWith("jdbc:db2:")) {
			return 10;
		} else if (url.startsWith("jdbc:sqlserver:") || url.startsWith("jdbc:microsoft:sqlserver:")
				|| url.startsWith("jdbc:jtds:sqlserver:")) {
			return 11;
		}
		return -1;
	}

	public static int getType(DatabaseMetaData dbm) throws SQLException {
		// Relies only on getURL(), so the same prefix rules apply to live connections.
		return getType(dbm.getURL());
	}
}
