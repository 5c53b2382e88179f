/*
 * Signals that a code given to exchange matched an initial token already consumed; that token
 * keeps its USED state and is not consumed again.
 */
package com.fennoza.server.webservices.rest.service.impl;

public class AutomatedPasswordResetServiceUsedException extends AutomatedPasswordResetServiceException{
    /**
     * This is the constructor exchange uses, so it is thrown with no message or cause.
     */
    public AutomatedPasswordResetServiceUsedException() {
    }

    public AutomatedPasswordResetServiceUsedException(String message) {
        super(message);
    }

    public AutomatedPasswordResetServiceUsedException(String message, Throwable cause) {
        super(message, cause);
    }

    public AutomatedPasswordResetServiceUsedException(Throwable cause) {
        super(cause);
    }

    public AutomatedPasswordResetServiceUsedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
