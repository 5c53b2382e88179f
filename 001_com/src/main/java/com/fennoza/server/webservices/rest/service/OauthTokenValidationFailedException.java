/*
 * Checked error that carries an OauthTokenValidationResult; each constructor ends in the
 * three-argument one, which stores the result and passes message and cause up.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.model.OauthTokenValidationResult;

/**
 * Checked OauthTokenValidationException that carries the result of the oauth token validation, and the causing exception if any
 */
public class OauthTokenValidationFailedException extends Exception {

    private final OauthTokenValidationResult result;

    public OauthTokenValidationFailedException(OauthTokenValidationResult result, String message, Throwable cause) {
        super(message, cause);
        this.result = result;
    }

    /**
     * Takes the message from the result, so the result must not be null here or in the
     * single-argument constructor.
     */
    public OauthTokenValidationFailedException(OauthTokenValidationResult result, Throwable cause) {
        this(result, result.getMessage(), cause);
    }

    public OauthTokenValidationFailedException(OauthTokenValidationResult result, String message) {
        this(result, message, null);
    }

    public OauthTokenValidationFailedException(OauthTokenValidationResult result) {
        this(result, result.getMessage());
    }


    public OauthTokenValidationResult getResult() {
        return result;
    }
}
