/*
 * Lists the outcomes of an access token check, each constant tied to a fixed human-readable
 * message returned by getMessage.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * Outcome of checking an OAuth access token.
 */
public enum OauthTokenValidationResult
{
    OK("token is valid"),
    EXPIRED("token has expired"),
    INVALID("token is invalid"),
    LOGIN_FAILED("login failed"),
    UNKNOWN_TOKEN_TYPE("unknown token type");

    /**
     * Set once per constant and never changed.
     */
    private final String message;

    OauthTokenValidationResult(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
