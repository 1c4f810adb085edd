/*
 * Unchecked exception with a fixed message, thrown by unimplemented database operations.
 */
package com.callavel.db.model.exception;

public class UnsupportDBException extends RuntimeException{
	public UnsupportDBException() {
		super("Nonsupport the Database");
	}	
}
