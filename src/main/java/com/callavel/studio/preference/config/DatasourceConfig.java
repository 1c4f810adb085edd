/*
 * Checks that a database is reachable by opening a connection through ConnectionUtil; any failure
 * reaches the caller as the thrown exception.
 */
package com.callavel.studio.preference.config;

import com.callavel.db.util.ConnectionUtil;

public class DatasourceConfig {
	public DatasourceConfig() {
	}
	
	/**
	 * 测试连接是否正常
	 */
	public static void testDbConnection(String driver,String serverip,String username,String password,String dbName) throws Exception {
		ConnectionUtil.getConnection(driver, serverip, username, password, dbName);
	}
}
