/*
 * Snapshots a PolicyType at construction: its enum name and the ConfigurationDefinition that its
 * getMetaData returns. There are no setters, so later reads return those same values.
 */
package com.fennoza.server.webservices.rest.model;

import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.ConfigurationDefinition;

/**
 * A policy type and the definition of its settings.
 */
public class PolicyTypeInfo
{
    private String name;
    private ConfigurationDefinition definition;

    public PolicyTypeInfo(PolicyType type)
    {
        this.name = type.name();
        this.definition = type.getMetaData();
    }

    public String getName()
    {
        return name;
    }

    public ConfigurationDefinition getDefinition()
    {
        return definition;
    }
}
