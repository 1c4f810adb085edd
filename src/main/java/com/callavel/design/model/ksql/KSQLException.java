/*
 * Unchecked error for KSQL syntax problems, so parser callers need not declare it.
 */
package com.callavel.design.model.ksql;

/**
 * KSQL语法错误，消息中带出错的行、列及附近的内容，对话框直接显示 getMessage()
 */
public class KSQLException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KSQLException(String message) {
		super(message);
	}
}
