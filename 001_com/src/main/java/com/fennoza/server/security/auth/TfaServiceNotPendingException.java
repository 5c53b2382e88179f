/*
 * Raised when verification is attempted but no pending TOTP secret exists.
 */
package com.fennoza.server.security.auth;

public class TfaServiceNotPendingException extends TfaServiceException {


    public TfaServiceNotPendingException() {
        super();
    }

}
