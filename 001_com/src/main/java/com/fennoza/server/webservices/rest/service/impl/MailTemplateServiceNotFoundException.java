/*
 * Checked subtype raised when getTemplate or updateMultipartMailTemplate gets
 * DocumentNotFoundException from the document store.
 */
package com.fennoza.server.webservices.rest.service.impl;

public class MailTemplateServiceNotFoundException extends MailTemplateServiceException {

	public MailTemplateServiceNotFoundException(String message) {
		super(message);
	}

	public MailTemplateServiceNotFoundException(Throwable cause) {
		super(cause);
	}

	public MailTemplateServiceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
