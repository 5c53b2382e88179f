package com.fennoza.server.security.rule_based_access_control;

/**
 * Thrown when the passed-in email for an RBACPrincipal is already used.
 *
 */
public class RBACEmailInUseException extends RBACModificationFailureException {
	
	/**
	 * Takes only a message, so no underlying cause can be chained.
	 */
	public RBACEmailInUseException(String message) {
		super(message);
	}
	
}
