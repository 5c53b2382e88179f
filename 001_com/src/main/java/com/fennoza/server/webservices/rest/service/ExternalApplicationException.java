/*
 * Checked error raised by external application management, carrying only a message.
 */
package com.fennoza.server.webservices.rest.service;

public class ExternalApplicationException extends Exception {
    public ExternalApplicationException(String message) {
        super(message);
    }
}
