/*
 * Unchecked exception that wraps a failure together with the SQL text that caused it; the copy
 * constructor keeps the wrapped exception's SQL.
 */
package com.callavel.db.model.exception;

public class SQLExecuteException extends RuntimeException {
	private String sql;
	
	public SQLExecuteException(Throwable t, String sql) {
		super(t);
		this.sql = sql;
	}
	
	public SQLExecuteException(SQLExecuteException t) {
		super(t);
		this.sql = t.getSql();
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}	
}
