/*
 * Checked exception for the application data layer, whose message joins its own text with its
 * cause's.
 */
package com.fennoza.server.data;

/**
 * Exception that is thrown from application data layer
 *
 */
public class AppDataException extends Exception {

    private static final long serialVersionUID = -3438752863442760259L;

    public AppDataException() {
    }

    public AppDataException(String message) {
        super(message);
    }

    public AppDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppDataException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        // The cause's message is appended with no separator, so "load failed: " plus cause "disk
        // full" gives "load failed: disk full".
        if (getCause() != null) {
            return super.getMessage() + getCause().getMessage();
        } else {
            return super.getMessage();
        }
    }
}
