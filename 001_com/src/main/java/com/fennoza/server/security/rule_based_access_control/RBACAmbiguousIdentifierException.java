/*
 * A message-only exception; handlers for RBACModificationFailureException also catch it, since it
 * is a subtype.
 */
package com.fennoza.server.security.rule_based_access_control;

public class RBACAmbiguousIdentifierException extends RBACModificationFailureException {
	
	public RBACAmbiguousIdentifierException(String message) {
		super(message);
	}
	
}
