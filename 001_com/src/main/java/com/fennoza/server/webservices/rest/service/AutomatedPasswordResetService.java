package com.fennoza.server.webservices.rest.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.service.impl.AutomatedPasswordResetServiceException;

/**
 * Flow order: getInitialToken emails an initial token, exchange swaps it for exactly one secondary
 * code, and a validateAndConsume call uses it up. Use validateSecondToken to check an invitation
 * without consuming it.
 */
public interface AutomatedPasswordResetService {
    /**
     * Creates a token and emails it to the appropriate user, provided all
     * prerequisites are met.
     *
     * @param cameFrom  The principal issuing the request, who may be requesting
     *                  a password reset for their own account, or for a different
     *                  account
     * @param tokenType The kind of initial token to create
     * @return A token that can be exchanged for a secondary code, which in turn
     *         is used as the password of the user to perform the automated password reset.
     */
    String getInitialToken(RBACPrincipal cameFrom, TokenType tokenType) throws AutomatedPasswordResetServiceException;

    /**
     * Exchange the initial token sent to the user via email for exactly one
     * code, used as the password for the API call that will finish
     * resetting the password (or distributing the invitation e-mail, in the
     * case of a new user).
     *
     * @param cameFrom     The principal issuing the request, who may be requesting
     *                     a password reset for their own account, or for a different
     *                     account
     * @param initialToken The initial token sent to the user via e-mail
     * @return The secondary code
     */
    String exchange(RBACPrincipal cameFrom, String initialToken) throws AutomatedPasswordResetServiceException;

    /**
     * Verify that the token is valid and consume it if applicable;
     * a consumed token cannot be used again. This request should be made
     * for the case of the request being initiated by the user whose password
     * will be reset, set a new password, or set up a new account.
     *
     * @param cameFrom     The principal issuing the request, who should be requesting
     *                     a password reset or new user creation for their own account
     * @param initialToken The initial token to verify and consume
     * @return The state of the token
     */
    TokenState validateAndConsumeInitialToken(RBACPrincipal cameFrom, String initialToken) throws AutomatedPasswordResetServiceException;

    /**
     * Verify that the token is valid and consume it if applicable;
     * a consumed token cannot be used again. This request should
     * be made for the case of the request being initiated by an
     * administrator, on behalf of an existing or new user.
     *
     * @param cameFrom            The principal issuing the request, who
     *                            may be requesting a password reset for their
     *                            own account, or for a different account or
     *                            a brand new user
     * @param secondaryToken     The secondary token to verify and consume
     * @return The state of the token
     */
    TokenState validateAndConsumeSecondToken(RBACPrincipal cameFrom, String secondaryToken) throws AutomatedPasswordResetServiceException;


    /**
     * Checks whether a given token is valid, as in exists and has not expired.
     * Unlike {@link #validateAndConsumeSecondToken(RBACPrincipal, String)}, it
     * does not consume the token in the process, allowing for a resource to be
     * exposed for checking the status of an invitation before the user fully accepts
     *
     * @param cameFrom            The principal issuing the request
     * @param exchangeToken     The token whose status is being verified
     * @return The state of the token
     */
    TokenState validateSecondToken(RBACPrincipal cameFrom, String exchangeToken) throws AutomatedPasswordResetServiceException;

    /**
     * Takes only the principal. No token is passed, unlike the other methods here.
     */
    void reset(RBACPrincipal principal) throws AutomatedPasswordResetServiceException;

    /**
     * OK is the only state that allows the operation to continue. A token that has been consumed
     * cannot be used again.
     */
    enum TokenState {
        OK, INVALID, EXPIRED, USED
    }

    /**
     * INITIAL_NEW_USER used for new users who never successfully logged in using this service
     * INITIAL_PASSWORD_RESET used for the case of an existing user forgetting their password
     * SECONDARY the token that an initial token gets exchanged for
     */
    enum  TokenType {
        /**
         * Either initial type is exchanged for a SECONDARY token. Secondary tokens go to
         * validateSecondToken or validateAndConsumeSecondToken, never to
         * validateAndConsumeInitialToken.
         */
        INITIAL_NEW_USER, INITIAL_PASSWORD_RESET, SECONDARY
    }

}
