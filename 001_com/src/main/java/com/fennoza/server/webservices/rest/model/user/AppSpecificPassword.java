/*
 * Describes an app-specific password by id, password id, description and last login; the
 * four-argument constructor leaves lastLogin null, the empty one leaves every field null, and
 * NON_NULL drops every null field from the JSON.
 */
package com.fennoza.server.webservices.rest.model.user;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import java.util.UUID;

/**
 * An app-specific password; the clear password is only filled in when it was just made.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppSpecificPassword
{
    private UUID id;
    private String passwordId;
    /**
     * Set only through a constructor; passing null here when listing existing passwords means,
     * under NON_NULL, no password key is written at all.
     */
    private String password;
    private String description;
    private LoginMetaData lastLogin;

    public AppSpecificPassword()
    {
    }

    public AppSpecificPassword(UUID id, String passwordId, String password, String description)
    {
        this.id = id;
        this.passwordId = passwordId;
        this.password = password;
        this.description = description;
    }

    public AppSpecificPassword(UUID id, String passwordId, String password, String description, LoginMetaData lastLogin)
    {
        this.id = id;
        this.passwordId = passwordId;
        this.password = password;
        this.description = description;
        this.lastLogin = lastLogin;
    }

    public UUID getId()
    {
        return id;
    }

    public String getPasswordId()
    {
        return passwordId;
    }

    public String getPassword()
    {
        return password;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * The description is the only field that can change after construction.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    public LoginMetaData getLastLogin()
    {
        return lastLogin;
    }
}
