/*
 * Checked exception for encryption or decryption failures, carrying a message, a cause or both;
 * callers must catch or declare it.
 */
package com.fennoza.protocol.security.crypto;

/**
 * Raised when data cannot be encrypted or decrypted by a security association.
 */
public class CryptoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CryptoException(String message)
	{
		super(message);
	}

	public CryptoException(Throwable cause)
	{
		super(cause);
	}

	public CryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
