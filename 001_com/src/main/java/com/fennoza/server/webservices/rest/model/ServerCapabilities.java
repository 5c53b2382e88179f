/*
 * Holds one capability flag; as a Boolean it can be true, false or null, the last meaning it was
 * never set.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * Features an unauthenticated client may ask about.
 */
public class ServerCapabilities
{
    private Boolean passwordReset;

    public Boolean getPasswordReset()
    {
        return passwordReset;
    }

    public void setPasswordReset(Boolean passwordReset)
    {
        this.passwordReset = passwordReset;
    }
}
