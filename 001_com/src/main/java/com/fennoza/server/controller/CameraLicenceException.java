package com.fennoza.server.controller;

/**
 * Exception to throw when a session is not allowed for licensing reasons.
 */
public class CameraLicenceException extends RuntimeException {
    /**
     * Unchecked, so callers need no throws clause; this form carries no cause.
     */
    public CameraLicenceException() {
    }

    public CameraLicenceException(Throwable cause) {
        super(cause);
    }
}
