/*
 * Checked exception that carries only a message, with no cause.
 */
package com.fennoza.server.buffer;

public class NoSuchStreamException extends Exception {

	public NoSuchStreamException(String message) {
		super(message);
	}

}
