/*
 * Checked exception thrown by SecurityAssociation.validate, with constructors for a message, a
 * cause, or both.
 */
package com.fennoza.protocol.security.crypto;

public class SecureDataValidationException extends Exception {

	public SecureDataValidationException(String message)
	{
		super(message);
	}
	
	public SecureDataValidationException(Throwable cause)
	{
		super(cause);
	}
	
	public SecureDataValidationException(String message, Throwable cause)
	{
		super(message,cause);
	}

}
