package com.fennoza.server.security.access_control;

/**
 * Indicates a security exception, along with a human readable string and error
 * code.
 */
public class AccessControlException extends Exception
{
	/**
	 * Stored exactly as given. Nothing here checks it for null, so getErrorCode may return null.
	 */
	private String m_error_code;

	public AccessControlException(String message, String error_code, Exception e)
	{
		super(message, e);
		m_error_code = error_code;
	}

	public AccessControlException(String message, String error_code)
	{
		super(message);
		m_error_code = error_code;
	}


	public String getErrorCode() {
		return m_error_code;
	}
}
