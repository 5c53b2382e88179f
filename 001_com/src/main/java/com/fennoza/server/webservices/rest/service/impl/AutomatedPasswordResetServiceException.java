/*
 * Checked exception at the root of the automated password reset service's errors; its constructors
 * pass through to Exception's, so one catch of this type also covers subclasses such as the
 * expired exception.
 */
package com.fennoza.server.webservices.rest.service.impl;

/**
 * Base class for exceptions for the AutomatedPasswordResetService.
 */
public class AutomatedPasswordResetServiceException extends Exception {
    public AutomatedPasswordResetServiceException() {
    }

    public AutomatedPasswordResetServiceException(String message) {
        super(message);
    }

    public AutomatedPasswordResetServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AutomatedPasswordResetServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets a subclass or caller turn off suppression and stack trace capture, following
     * Throwable's rules.
     */
    public AutomatedPasswordResetServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
