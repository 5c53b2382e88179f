/*
 * Checked subtype raised by updateMultipartMailTemplate when the document store throws
 * DocumentConflictException for a save.
 */
package com.fennoza.server.webservices.rest.service.impl;

public class MailTemplateServiceConflictException extends MailTemplateServiceException {

	public MailTemplateServiceConflictException(String message) {
		super(message);
	}

	public MailTemplateServiceConflictException(Throwable cause) {
		super(cause);
	}

	public MailTemplateServiceConflictException(String message, Throwable cause) {
		super(message, cause);
	}

}
