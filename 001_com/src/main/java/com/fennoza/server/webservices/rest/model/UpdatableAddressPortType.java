/*
 * Pairs a port type string with the new address for it; both are free text that is neither checked
 * nor normalised here, and both start as null.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * A control port whose address may be changed; type matches TviEndpoint.getType().
 */
public class UpdatableAddressPortType
{
    private String type;
    private String address;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }
}
