/*
 * Checked exception thrown when a security association cannot be negotiated, carrying a message, a
 * cause or both.
 */
package com.fennoza.protocol.security.crypto;

/**
 * Raised when a security association cannot be agreed with the peer.
 */
public class NegotiationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NegotiationException(String message)
	{
		super(message);
	}

	public NegotiationException(Throwable cause)
	{
		super(cause);
	}

	public NegotiationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
