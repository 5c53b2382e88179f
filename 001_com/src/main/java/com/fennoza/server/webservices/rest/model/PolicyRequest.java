/*
 * Holds the policy's uuid as a plain string; nothing here parses or checks it.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * Names the policy to apply.
 */
public class PolicyRequest
{
    private String uuid;

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }
}
