/*
 * Has getters only. The no-argument constructor starts params as an empty array, so an error built
 * that way reports no parameters rather than null.
 */
package com.fennoza.server.webservices.rest.wizard.bean;

/**
 * A problem found while checking an install request: a type code and its parameters.
 */
public class ConfigurationError
{
    private String type;
    private String[] params;

    public ConfigurationError()
    {
        this.params = new String[0];
    }

    public ConfigurationError(String type, String... params)
    {
        this.type = type;
        this.params = params;
    }

    public String getType()
    {
        return type;
    }

    public String[] getParams()
    {
        return params;
    }
}
