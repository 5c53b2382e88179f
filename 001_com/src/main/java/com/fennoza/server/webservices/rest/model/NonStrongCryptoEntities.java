/*
 * Bundles three lists: users with their bad logins, encoders as principal info, and server nodes.
 * All three are fixed in the constructor and only read afterwards. No NON_NULL rule applies, so a
 * null list is written as null.
 */
package com.fennoza.server.webservices.rest.model;

import java.util.List;

/**
 * Users, encoders and servers that are not strong-crypto compliant.
 */
public class NonStrongCryptoEntities
{
    private List<NonFipsUser> users;
    private List<RBACPrincipalInfo> encoders;
    private List<ServerNodeInfo> servers;

    public NonStrongCryptoEntities(List<NonFipsUser> users, List<RBACPrincipalInfo> encoders, List<ServerNodeInfo> servers)
    {
        this.users = users;
        this.encoders = encoders;
        this.servers = servers;
    }

    public List<NonFipsUser> getUsers()
    {
        return users;
    }

    public List<RBACPrincipalInfo> getEncoders()
    {
        return encoders;
    }

    public List<ServerNodeInfo> getServers()
    {
        return servers;
    }
}
