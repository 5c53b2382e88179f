package com.fennoza.server.webservices.rest.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.UUID;

/**
 * A token works only with the purpose it was created for. For example, validForMs of 900000 makes
 * it valid for 15 minutes. Removing expired tokens takes a separate call to cleanOutExpiredTokens.
 */
public interface OneTimeTokenService {
    /**
     * Create a one time token for a purpose that provides an expiry date and attaches a user ID
     *
     * @param purpose What the token is being used for, this is needed for trying to use the token
     * @param user The user who initiated the token being used
     * @param validForMs How long the token should be active for
     * @return A One time token
     */
    UUID createToken(String purpose, RBACPrincipal user, long validForMs);

    /**
     * Use the token provided
     *
     * @param purpose The purpose of the task that the user is trying to complete, this needs to match with the original
     *                purpose that was provided when the token was created.
     * @param token The token that is trying to be used, this will fail if the token hasn't been created or has expired.
     * @return Whether the token was successfully used or not
     */
    boolean useToken(String purpose, UUID token);

    /**
     * Clean out all the expired one time tokens.
     */
    void cleanOutExpiredTokens();
}
