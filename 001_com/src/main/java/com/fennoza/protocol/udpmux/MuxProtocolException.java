/*
 * Checked exception with a message and an optional cause; UDPMuxReceiveBuffer rewraps it as a
 * ParseException.
 */
package com.fennoza.protocol.udpmux;

public class MuxProtocolException extends Exception {
	public MuxProtocolException(String message) {
		super(message);
	}

	public MuxProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
