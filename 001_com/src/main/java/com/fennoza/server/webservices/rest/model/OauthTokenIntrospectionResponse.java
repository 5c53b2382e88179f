/*
 * Builds a token check answer whose JSON names come from @JsonProperty on the getters rather than
 * from a naming strategy. This gives client_id, token_type, iss, sub, exp, iat and nbf, while
 * active keeps its own name. Under NON_NULL, every field except active drops out while null.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Token introspection answer (RFC 7662 2.2).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OauthTokenIntrospectionResponse
{
    private boolean active;
    private String clientId;
    private String tokenType;
    private String issuer;
    private String subject;
    private Long expirationTime;
    private Long issuedTime;
    private Long notBefore;

    public OauthTokenIntrospectionResponse()
    {
    }

    /**
     * An inactive answer needs nothing more: new OauthTokenIntrospectionResponse(false) is written
     * as just {"active":false}, since all other fields stay null.
     */
    public OauthTokenIntrospectionResponse(boolean active)
    {
        this.active = active;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public void setTokenType(String tokenType)
    {
        this.tokenType = tokenType;
    }

    public void setIssuer(String issuer)
    {
        this.issuer = issuer;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    @JsonProperty("client_id")
    public String getClientId()
    {
        return clientId;
    }

    @JsonProperty("token_type")
    public String getTokenType()
    {
        return tokenType;
    }

    @JsonProperty("iss")
    public String getIssuer()
    {
        return issuer;
    }

    @JsonProperty("sub")
    public String getSubject()
    {
        return subject;
    }

    @JsonProperty("exp")
    public Long getExpirationTime()
    {
        return expirationTime;
    }

    /**
     * Takes a primitive, so once a time is set it cannot be put back to null through this setter.
     * The same holds for the issued time and not-before.
     */
    public void setExpirationTime(long expirationTime)
    {
        this.expirationTime = expirationTime;
    }

    @JsonProperty("iat")
    public Long getIssuedTime()
    {
        return issuedTime;
    }

    public void setIssuedTime(long issuedTime)
    {
        this.issuedTime = issuedTime;
    }

    @JsonProperty("nbf")
    public Long getNotBefore()
    {
        return notBefore;
    }

    public void setNotBefore(long notBefore)
    {
        this.notBefore = notBefore;
    }
}
