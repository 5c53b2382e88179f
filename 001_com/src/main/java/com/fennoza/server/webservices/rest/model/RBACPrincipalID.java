/*
 * Pairs a principal's UUID with its name through plain accessors, with no checks. Unlike in
 * RBACPrincipalInfo, the id stays a UUID here.
 */
package com.fennoza.server.webservices.rest.model;

import java.util.UUID;

/**
 * Id and name of a principal.
 */
public class RBACPrincipalID
{
    private UUID id;
    private String name;

    public UUID getId()
    {
        return id;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
