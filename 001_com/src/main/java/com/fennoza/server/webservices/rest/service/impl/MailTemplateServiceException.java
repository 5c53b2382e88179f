/*
 * Checked base exception for mail template failures; catching it also catches the not-found and
 * conflict subtypes.
 */
package com.fennoza.server.webservices.rest.service.impl;

public class MailTemplateServiceException extends Exception{

	public MailTemplateServiceException(String message) {
		super(message);
	}

	public MailTemplateServiceException(Throwable cause) {
		super(cause);
	}

	public MailTemplateServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
