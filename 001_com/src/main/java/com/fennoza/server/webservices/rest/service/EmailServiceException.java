/*
 * Checked error that wraps the cause of an e-mail sending failure.
 */
package com.fennoza.server.webservices.rest.service;

public class EmailServiceException extends Exception {

    public EmailServiceException(Throwable cause) {
        super(cause);
    }
}
