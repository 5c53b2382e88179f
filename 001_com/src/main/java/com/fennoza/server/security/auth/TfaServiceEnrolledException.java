/*
 * Carries no message or cause, and it is caught as a TfaServiceException.
 */
package com.fennoza.server.security.auth;

public class TfaServiceEnrolledException extends TfaServiceException {
    public TfaServiceEnrolledException() {
        super();
    }
}
