/*
 * Holds the fields of a token request. SnakeCaseStrategy maps each property to its underscore
 * form, so grantType is read from grant_type, refreshToken from refresh_token and totpV1Code from
 * totp_v1_code. Nothing here checks which fields a grant type needs; every field simply stays null
 * when absent.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * OAuth2 token request (RFC 6749 names in JSON).
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OauthAccessRequest
{
    private String grantType;
    private String clientId;
    private String clientSecret;
    private String scope;
    private String refreshToken;
    private String username;
    private String password;
    /**
     * An Integer rather than an int, so a missing code stays null instead of reading 0.
     */
    private Integer totpV1Code;
    /**
     * Read from emergency_code and kept as a string, with no format checked here.
     */
    private String emergencyCode;

    public OauthAccessRequest()
    {
    }

    /**
     * Takes nine parameters, seven of them strings in a row, so callers must keep this exact
     * order. Swapping clientId and clientSecret, for example, would still compile.
     */
    public OauthAccessRequest(String grantType, String clientId, String clientSecret, String scope, String refreshToken, String username, String password, Integer totpV1Code, String emergencyCode)
    {
        this.grantType = grantType;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.refreshToken = refreshToken;
        this.username = username;
        this.password = password;
        this.totpV1Code = totpV1Code;
        this.emergencyCode = emergencyCode;
    }

    public String getGrantType()
    {
        return grantType;
    }

    public void setGrantType(String grantType)
    {
        this.grantType = grantType;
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

    public String getScope()
    {
        return scope;
    }

    public void setScope(String scope)
    {
        this.scope = scope;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken)
    {
        this.refreshToken = refreshToken;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public Integer getTotpV1Code()
    {
        return totpV1Code;
    }

    public void setTotpV1Code(Integer totpV1Code)
    {
        this.totpV1Code = totpV1Code;
    }

    public String getEmergencyCode()
    {
        return emergencyCode;
    }

    public void setEmergencyCode(String emergencyCode)
    {
        this.emergencyCode = emergencyCode;
    }
}
