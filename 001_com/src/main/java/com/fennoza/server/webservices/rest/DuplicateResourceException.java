package com.fennoza.server.webservices.rest;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Response.Status;

/**
 * Exception class for throwing a duplicate resource exception to the webservice.
 *
 */
@SuppressWarnings("serial")
public class DuplicateResourceException extends ClientErrorException {
	
	/**
	 * Constructor.
	 *
	 * @param e The cause.
	 */
	public DuplicateResourceException(Throwable e) {
		// Always answers 409 Conflict, keeping the wrapped cause attached.
		super(Status.CONFLICT, e);
	}
}
