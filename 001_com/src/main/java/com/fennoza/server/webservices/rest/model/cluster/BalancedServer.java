/*
 * Describes a cluster node by id, name, address and tags and collects the encoders placed on it;
 * callers build it with the node's details, then call addEncoder once per encoder assigned to it.
 */
package com.fennoza.server.webservices.rest.model.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A cluster node and the encoders balanced onto it.
 */
public class BalancedServer
{
    private UUID id;
    private String name;
    private String address;
    private Set<String> tags;
    private List<BalancedEncoder> encoders;

    public BalancedServer(UUID id, String name, String address, Set<String> tags)
    {
        this.id = id;
        this.name = name;
        this.address = address;
        this.tags = tags;
        // Starts empty so addEncoder never meets a null list; getEncoders returns this same list,
        // and adding the same encoder twice keeps both entries.
        this.encoders = new ArrayList<>();
    }

    public UUID getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getAddress()
    {
        return address;
    }

    public Set<String> getTags()
    {
        return tags;
    }

    public List<BalancedEncoder> getEncoders()
    {
        return encoders;
    }

    public void addEncoder(BalancedEncoder encoder)
    {
        encoders.add(encoder);
    }
}
