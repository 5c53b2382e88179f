/*
 * Signals that a code given to exchange matched no stored initial token, so callers can tell it
 * apart from a used or expired code.
 */
package com.fennoza.server.webservices.rest.service.impl;

public class AutomatedPasswordResetServiceInvalidException extends AutomatedPasswordResetServiceException{
    /**
     * This is the constructor exchange uses, so it is thrown with no message or cause.
     */
    public AutomatedPasswordResetServiceInvalidException() {
    }

    public AutomatedPasswordResetServiceInvalidException(String message) {
        super(message);
    }

    public AutomatedPasswordResetServiceInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public AutomatedPasswordResetServiceInvalidException(Throwable cause) {
        super(cause);
    }

    public AutomatedPasswordResetServiceInvalidException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
