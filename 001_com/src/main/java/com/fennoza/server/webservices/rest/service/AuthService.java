package com.fennoza.server.webservices.rest.service;

import java.util.UUID;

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
    String resetPassword(String userName);


    /**
     * Removes the 2FA setting and otp from the user's account
     * @param userId the id of the user to reset the 2fa for
     */
    void reset2Fa(UUID userId);
}
