/*
 * Checked exception with no data beyond what Exception provides.
 */
package com.fennoza.server.webservices.data;

public class UnknownPrincipalTypeException extends Exception {
	private static final long serialVersionUID = 1L;
	
}
