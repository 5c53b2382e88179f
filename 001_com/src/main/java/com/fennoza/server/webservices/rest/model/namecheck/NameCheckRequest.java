/*
 * Carries the one name string to check; it is null when the body leaves it out.
 */
package com.fennoza.server.webservices.rest.model.namecheck;

/**
 * Body of POST /users/available[/email].
 */
public class NameCheckRequest
{
    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
