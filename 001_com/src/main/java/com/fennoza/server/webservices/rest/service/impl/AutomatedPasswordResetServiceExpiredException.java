/*
 * A distinct subtype of AutomatedPasswordResetServiceException that adds no state; callers can
 * catch it apart from other failures, and each constructor passes its arguments unchanged to the
 * matching parent constructor.
 */
package com.fennoza.server.webservices.rest.service.impl;

public class AutomatedPasswordResetServiceExpiredException extends AutomatedPasswordResetServiceException {
    /**
     * Leaves both the message and the cause null.
     */
    public AutomatedPasswordResetServiceExpiredException() {
    }

    public AutomatedPasswordResetServiceExpiredException(String message) {
        super(message);
    }

    public AutomatedPasswordResetServiceExpiredException(String message, Throwable cause) {
        super(message, cause);
    }

    public AutomatedPasswordResetServiceExpiredException(Throwable cause) {
        super(cause);
    }

    public AutomatedPasswordResetServiceExpiredException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
