/*
 * Describes a maintenance rule by id and name, the domain UUIDs it covers, an enabled flag and a
 * CamsConfig holding what it does; instances are filled through setters after the empty
 * constructor.
 */
package com.fennoza.server.webservices.rest.model.maintenance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A CAMS rule that sends system maintenance events to a receiver.
 */
public class MaintenanceRule
{
    private UUID id;
    private String name;
    private List<UUID> domains;
    /**
     * Primitive, so a rule whose JSON leaves it out reads as disabled.
     */
    private boolean enabled;
    private CamsConfig config;

    public MaintenanceRule()
    {
        // Starts empty so the getter never returns null unless setDomains(null) is called.
        this.domains = new ArrayList<>();
    }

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

    public List<UUID> getDomains()
    {
        return domains;
    }

    public void setDomains(List<UUID> domains)
    {
        this.domains = domains;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public CamsConfig getConfig()
    {
        return config;
    }

    public void setConfig(CamsConfig config)
    {
        this.config = config;
    }
}
