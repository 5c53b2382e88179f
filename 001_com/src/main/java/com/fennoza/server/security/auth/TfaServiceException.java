/*
 * Checked failure of the two-factor service. Its constructors mirror those of Exception, so
 * callers can give a message, a cause, or both.
 */
package com.fennoza.server.security.auth;

public class TfaServiceException extends Exception {
    public TfaServiceException() {
        super();
    }

    public TfaServiceException(String message) {
        super(message);
    }

    public TfaServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TfaServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses can turn off suppression or stack-trace capture.
     */
    protected TfaServiceException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
