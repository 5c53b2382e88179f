/*
 * Checked exception thrown by StreamService methods, with or without a wrapped cause.
 */
package com.fennoza.server.webservices.rest.service;

public class StreamException extends Exception {

    public StreamException(final Throwable throwable) {
        super(throwable);
    }

    public StreamException() {
        super();
    }
}
