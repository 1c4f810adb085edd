/*
 * Opens JDBC connections through driver classes loaded from the files in the studio's driver
 * directory rather than from the application class path. A data source name is resolved to URL,
 * user, deciphered password and driver class. getConnection then instantiates that driver class
 * itself and calls connect, so DriverManager registration plays no part.
 */
package com.callavel.db.util;

import com.callavel.studio.preference.config.DatasourceModel;
import com.callavel.studio.util.EnDecipher;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

public class ConnectionUtil {

	public final static boolean close(Connection con) {
		return true;
	}

	/**
	 * Built once, on the first getConnection call, from every file then in the driver directory;
	 * later calls reuse it, so files added afterwards are not on its path.
	 */
	private static ClassLoader driverLoader;
	public static Connection getConnectionByDsName(String dsName) throws Exception{
		DatasourceModel datasourceModel = new DatasourceModel();
		String url = datasourceModel.getUrlByDsname(dsName);
		return getConnection(datasourceModel.getUernameByDsname(dsName),EnDecipher.decipher(datasourceModel.getPasswordByDsname(dsName)),url,datasourceModel.getDriverclasByDsname(dsName),datasourceModel.getDsTypeByDsName(dsName));
	}
	
	public static Connection getConnection(String userName, String password, String url, String driver,String dbName) throws Exception{
		Connection connection = null;
		if(driverLoader == null){			
			File root = new File(StudioConfig.getDBDriverRootPath());
			File[] driverFiles = root.listFiles();
			URL[] driverURLs = new URL[driverFiles.length];
			for(int i=0;i<driverURLs.length;i++){
				driverURLs[i] = driverFiles[i].toURL();
			}
			driverLoader = new URLClassLoader(driverURLs, ClassLoader.getSystemClassLoader());
		}
		// A new driver object is created on each call, and whatever connect returns, including
		// null when the driver does not accept the URL, is passed straight back to the caller.
		Driver dl = (Driver) driverLoader.loadClass(driver).newInstance();
		Properties properties = new Properties();
		properties.setProperty("user", userName);
		properties.setProperty("password", password);
		connection = dl.connect(url, properties);
		return connection;
	}
}
