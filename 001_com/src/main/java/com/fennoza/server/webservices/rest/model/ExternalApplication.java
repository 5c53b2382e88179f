/*
 * Describes an application registered for OAuth tokens. It is built either from typed values or
 * from a database row, whose string type and Timestamp are converted. NON_NULL output drops null
 * fields, so the secret appears only when set.
 */
package com.fennoza.server.webservices.rest.model;

import com.fennoza.server.webservices.rest.service.ExternalApplicationType;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * An application allowed to get OAuth tokens from this server.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExternalApplication
{
    private ExternalApplicationType type;
    private UUID clientId;
    private String name;
    private String description;
    private String clientSecret;
    private UUID createdBy;
    /**
     * Epoch milliseconds when set from a row. There is no setter, so it changes only through the
     * constructors, as does clientId.
     */
    private Long createdOn;

    public ExternalApplication()
    {
    }

    /**
     * Leaves clientSecret null, so output built this way never carries a secret unless
     * setClientSecret is called.
     */
    public ExternalApplication(ExternalApplicationType type, UUID clientId, String name, String description, UUID createdBy, Long createdOn)
    {
        this.type = type;
        this.clientId = clientId;
        this.name = name;
        this.description = description;
        this.createdBy = createdBy;
        this.createdOn = createdOn;
    }

    /**
     * Row of the external applications table, as read by ExternalApplicationDAO.
     */
    public ExternalApplication(String type, UUID clientId, String name, String description, String clientSecret,
                               UUID createdBy, Timestamp createdOn)
    {
        // Enum.valueOf needs the exact constant name: an unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException. The Timestamp
        // becomes epoch milliseconds, so a null column stays a null createdOn.
        this(ExternalApplicationType.valueOf(type), clientId, name, description, createdBy,
             createdOn == null ? null : createdOn.getTime());
        this.clientSecret = clientSecret;
    }

    public ExternalApplicationType getType()
    {
        return type;
    }

    public void setType(ExternalApplicationType type)
    {
        this.type = type;
    }

    public UUID getClientId()
    {
        return clientId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    public UUID getCreatedBy()
    {
        return createdBy;
    }

    public Long getCreatedOn()
    {
        return createdOn;
    }
}
