package com.fennoza.server.security.auth;

/**
 * A {@link Throwable} class for encapsulating exceptions that occur in
 * the {@link DevicePasswordService}
 *
 */
public class DevicePasswordServiceException extends Exception {

	public DevicePasswordServiceException() {
		super();
	}

	/**
	 * Keeps e as the cause, so its stack trace is not lost.
	 */
	public DevicePasswordServiceException(Exception e) {
		super(e);
	}

}
