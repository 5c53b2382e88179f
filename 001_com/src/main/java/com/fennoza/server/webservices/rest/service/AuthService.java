package com.fennoza.server.webservices.rest.service;

import java.util.UUID;
import java.security.spec.InvalidKeySpecException;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.TfaServiceException;
import com.fennoza.server.security.auth.PasswordValidationException;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;

/**
 * Account recovery. The password reset looks the user up by name, while the 2FA reset takes the
 * user's UUID.
 */
public interface AuthService {
    /**
     * Generates a new password for the user account when necessary
     * @param userName the Username to lookup
     * @return the new password
     */
    String resetPassword(String userName) throws InvalidKeySpecException, EVLoginException, PasswordValidationException, RBACAmbiguousIdentifierException;


    /**
     * Removes the 2FA setting and otp from the user's account
     * @param userId the id of the user to reset the 2fa for
     */
    void reset2Fa(UUID userId) throws TfaServiceException;
}
