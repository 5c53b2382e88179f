/*
 * Checked base exception for principal changes; it can be built with no argument, a wrapped cause,
 * or a message.
 */
package com.fennoza.server.security.rule_based_access_control;

public class RBACModificationFailureException extends Exception {
	
	public RBACModificationFailureException() {
		super();
	}

	public RBACModificationFailureException(Throwable t){
		super(t);
	}

	public RBACModificationFailureException(String s) {
		super(s);
	}
	
}
