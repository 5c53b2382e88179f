/*
 * Copies a node's id, friendly name and internal IP out of a ServerInfo once, at construction,
 * into fields that have getters only.
 */
package com.fennoza.server.webservices.rest.model;

import com.fennoza.server.cluster.ServerInfo;
import java.util.UUID;

/**
 * Id, name and address of a cluster node.
 */
public class ServerNodeInfo
{
    private UUID id;
    private String name;
    private String address;

    /**
     * Passing a null info throws NullPointerException at the first getter call.
     */
    public ServerNodeInfo(ServerInfo info)
    {
        this.id = info.getUuid();
        this.name = info.getFriendlyName();
        this.address = info.getInternalIp();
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
}
