/*
 * Checked exception thrown when a circular byte buffer has no room for new data.
 */
package com.fennoza.utils.buffer;

public class BadBufferStateException extends Exception
{
	public BadBufferStateException(String message)
	{
		super(message);
	}
}
