/*
 * Holds a token check request whose properties bind by snake case, so the JSON keys are client_id,
 * client_secret, token and token_type_hint. Each field stays null when absent, and nothing here
 * validates them. The four-argument constructor takes the same order as the fields.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * OAuth2 token introspection request (RFC 7662).
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OauthIntrospectionRequest
{
    private String clientId;
    private String clientSecret;
    private String token;
    /**
     * Read from token_type_hint and stored as given.
     */
    private String tokenTypeHint;

    public OauthIntrospectionRequest()
    {
    }

    public OauthIntrospectionRequest(String clientId, String clientSecret, String token, String tokenTypeHint)
    {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.token = token;
        this.tokenTypeHint = tokenTypeHint;
    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getTokenTypeHint()
    {
        return tokenTypeHint;
    }

    public void setTokenTypeHint(String tokenTypeHint)
    {
        this.tokenTypeHint = tokenTypeHint;
    }
}
