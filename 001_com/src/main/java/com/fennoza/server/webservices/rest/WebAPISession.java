/*
 * Holds one web API session as a Serializable bean: its own id, the UUID of the principal it
 * belongs to, and its expiry. Each value is set and read through plain accessors, with no checks.
 */
package com.fennoza.server.webservices.rest;

import java.io.Serializable;
import java.util.UUID;

/**
 * A web API log-in session, kept in the WEB_API_SESSIONS cache (queried by principal). Expiry is
 * in epoch seconds.
 */
public class WebAPISession implements Serializable
{
    private UUID id;
    private UUID principal;
    /**
     * Primitive, so a session whose expiry was never set reads 0, the epoch itself.
     */
    private long expiry;

    public UUID getId()
    {
        return id;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    public UUID getPrincipal()
    {
        return principal;
    }

    public void setPrincipal(UUID principal)
    {
        this.principal = principal;
    }

    public long getExpiry()
    {
        return expiry;
    }

    public void setExpiry(long expiry)
    {
        this.expiry = expiry;
    }
}
