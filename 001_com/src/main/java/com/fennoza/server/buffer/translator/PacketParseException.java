/*
 * Checked exception that carries only a message, for packet parse failures.
 */
package com.fennoza.server.buffer.translator;

public class PacketParseException extends Exception 
{
	public PacketParseException(String m)
	{
		super(m);
	}
	
}
