package com.fennoza.server.licensing;

/**
 * Checked exception representing an input error or exception
 */
public final class LicenceException extends Exception
{

	/**
	 * Checked, so callers must catch or declare it. It carries only a message.
	 */
	public LicenceException( String message )
	{
		super( message );
	}
}
