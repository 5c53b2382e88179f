/*
 * Checked exception thrown when the settings cache is not readable.
 */
package com.fennoza.utils.configuration;

public class CacheInvalidException extends Exception
{
	private static final long serialVersionUID = -981905944194848717L;
}
