/*
 * Holds a device password's ids, client id, clear password and description, all fixed by the
 * single constructor and read through getters only, so an instance cannot be changed after it is
 * built.
 */
package com.fennoza.server.webservices.rest.model.user;

import java.util.UUID;

/**
 * A generated device password; the clear password is only held here once, at creation.
 */
public class DevicePassword
{
    private UUID id;
    private String passwordId;
    private String clientId;
    /**
     * No JsonInclude rule applies here, so a null password is still written as a null field.
     */
    private String password;
    private String description;

    public DevicePassword(UUID id, String passwordId, String clientId, String password, String description)
    {
        this.id = id;
        this.passwordId = passwordId;
        this.clientId = clientId;
        this.password = password;
        this.description = description;
    }

    public UUID getId()
    {
        return id;
    }

    public String getPasswordId()
    {
        return passwordId;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getPassword()
    {
        return password;
    }

    public String getDescription()
    {
        return description;
    }
}
