/*
 * Checked error for a failed OAuth flow, with or without an underlying cause.
 */
package com.fennoza.server.webservices.rest.service;

public class OauthFailedException extends Exception {

    public OauthFailedException(String message) {
        super(message);
    }

    public OauthFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
