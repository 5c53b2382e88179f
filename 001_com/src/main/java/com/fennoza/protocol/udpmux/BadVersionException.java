/*
 * Checked exception that carries no message, no cause and no other data.
 */
package com.fennoza.protocol.udpmux;

public class BadVersionException extends Exception {

	public BadVersionException(){
		super();
	}
}
