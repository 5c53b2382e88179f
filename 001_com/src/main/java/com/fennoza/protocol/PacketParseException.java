/*
 * Checked exception that packet parsers throw when received data cannot be parsed.
 */
package com.fennoza.protocol;

public class PacketParseException extends Exception {
	public PacketParseException(String msg) {
		super(msg);
	}
}
