/*
 * Unchecked exception, so callers need not declare it; carries a message and an optional cause.
 */
package com.dorvilor.error;

public class ArtisanException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ArtisanException(String msg, Exception e) {
		super(msg,e);
	}	

	public ArtisanException(String msg) {
		super(msg);
	}	
}
