/*
 * Names a principal by UUID, display name and PrincipalType, filled through setters, with all
 * three starting null; it is Serializable so it can be stored or sent by Java serialization along
 * with whatever holds it.
 */
package com.fennoza.server.webservices.rest.model.policies;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import java.io.Serializable;
import java.util.UUID;

/**
 * The principal (system, domain, user or encoder) a policy or template belongs to.
 */
public class ScopeInfo implements Serializable
{
    private UUID id;
    private String name;
    private PrincipalType type;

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

    public PrincipalType getType()
    {
        return type;
    }

    public void setType(PrincipalType type)
    {
        this.type = type;
    }
}
