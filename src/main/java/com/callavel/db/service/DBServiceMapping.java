/*
 * Serializable holder for three strings that pair a database type with a driver and a service
 * name, set together in the constructor and changeable through setters.
 */
package com.callavel.db.service;

import java.io.Serializable;

public class DBServiceMapping  implements Serializable {
	private String dbtype;
	private String driver;
	private String service;
	public DBServiceMapping(String dbtype,String driver,String service){
		this.dbtype = dbtype;
		this.driver = driver;
		this.service = service;
	}
	public String getDriver() {
		return driver;
	}
	public void setDriver(String driver) {
		this.driver = driver;
	}
	public String getService() {
		return service;
	}
	public void setService(String service) {
		this.service = service;
	}
	public String getDbtype() {
		return dbtype;
	}
	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}
}
