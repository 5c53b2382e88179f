/*
 * Carries the user name and signature of a signed reset request, filled by plain setters and read
 * back by getters, with no checks of its own.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * A signed request to reset a local admin password. The signature covers the JSON of this object
 * with a null signature.
 */
public class Reset
{
    private String username;
    private String signature;

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getSignature()
    {
        return signature;
    }

    public void setSignature(String signature)
    {
        this.signature = signature;
    }
}
