/*
 * Holds an encoder's id and name, the UUID of the node it sits on and a list of preferred servers,
 * all fixed at construction and exposed through getters only.
 */
package com.fennoza.server.webservices.rest.model.cluster;

import java.util.List;
import java.util.UUID;

/**
 * An encoder, the node it is on and its preferred servers.
 */
public class BalancedEncoder
{
    private String id;
    private UUID server;
    private String name;
    /**
     * The element type is left open with a wildcard; the list given is kept as is, so the caller's
     * later changes show through the getter.
     */
    private List<?> preferredServers;

    public BalancedEncoder(String id, UUID server, String name, List<?> preferredServers)
    {
        this.id = id;
        this.server = server;
        this.name = name;
        this.preferredServers = preferredServers;
    }

    public String getId()
    {
        return id;
    }

    public UUID getServer()
    {
        return server;
    }

    public String getName()
    {
        return name;
    }

    public List<?> getPreferredServers()
    {
        return preferredServers;
    }
}
