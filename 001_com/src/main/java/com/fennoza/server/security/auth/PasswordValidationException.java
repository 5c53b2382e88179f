package com.fennoza.server.security.auth;

import java.util.List;

/**
 * Exception thrown by {@link LoginManager#setPasswords(java.util.Map, boolean)} when a list of principals
 * with unacceptable password was provided.
 *
 */
public class PasswordValidationException extends Exception {

	private final List<String> errors;

	/**
	 * The list is stored by reference, so later changes by the caller show through getErrors. No
	 * message is passed to Exception, so getMessage returns null.
	 */
	public PasswordValidationException(List<String> errors) {
		this.errors = errors;
	}

	public List<String> getErrors() {
		return errors;
	}
}
