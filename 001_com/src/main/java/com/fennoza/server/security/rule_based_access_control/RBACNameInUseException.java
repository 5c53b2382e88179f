package com.fennoza.server.security.rule_based_access_control;

/**
 * Thrown when the passed-in name for an RBACPrincipal is already used.
 *
 */
public class RBACNameInUseException extends RBACModificationFailureException {
	
	/**
	 * Takes only a message, so no underlying cause can be chained.
	 */
	public RBACNameInUseException(String message) {
		super(message);
	}
	
}
