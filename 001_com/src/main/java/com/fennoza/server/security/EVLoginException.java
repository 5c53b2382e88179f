/*
 * Checked exception for a failed login that carries a LoginResult and may carry an additional
 * factor string. Constructors without an explicit result use LoginResult.FAILED. additionalFactor
 * is set only by the two constructors that take it and is null otherwise.
 */
package com.fennoza.server.security;

import com.fennoza.server.security.auth.LoginResult;

public class EVLoginException extends Exception {

	/**
	 * Final and assigned in every constructor, so getResult never returns an unset value unless a
	 * null result is passed in.
	 */
	private final LoginResult result;

	private String additionalFactor;

	public EVLoginException(String message) {
		super(message);

		result = LoginResult.FAILED;
	}

	public EVLoginException(String message, String additionalFactor, Throwable cause) {
		super(message, cause);

		this.additionalFactor = additionalFactor;
		result = LoginResult.FAILED;
	}

	public EVLoginException(String message, String additionalFactor) {
		this(message, additionalFactor, null);
	}

	public EVLoginException(String message, Throwable cause) {
		super(message, cause);

		result = LoginResult.FAILED;
	}

	public EVLoginException(LoginResult result, String message) {
		super(message);

		this.result = result;
	}

	public EVLoginException(LoginResult result, String message, Throwable cause) {
		super(message, cause);

		this.result = result;
	}

	public LoginResult getResult() {
		return result;
	}

	public String getAdditionalFactor() {
		return additionalFactor;
	}

}
