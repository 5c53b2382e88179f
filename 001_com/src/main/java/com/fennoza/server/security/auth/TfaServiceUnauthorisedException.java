/*
 * Carries a lower-case reason, such as fail_invalid_totp_code, for a refused TOTP request.
 */
package com.fennoza.server.security.auth;

public class TfaServiceUnauthorisedException extends TfaServiceException {


    public TfaServiceUnauthorisedException(String message) {
        super(message);
    }

}
