/*
 * Holds the five text fields a client sends to create a TMS principal, each read and written
 * through a plain getter and setter pair with no checks.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * Body of a TMS creation request.
 */
public class RBACTMSPrincipalInfo
{
    private String name;
    private String comment;
    private String internalAddress;
    private String externalAddress;
    /**
     * The port is kept as text, so any number check or conversion to an integer happens wherever
     * it is read; a missing field stays null.
     */
    private String port;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getInternalAddress()
    {
        return internalAddress;
    }

    public void setInternalAddress(String internalAddress)
    {
        this.internalAddress = internalAddress;
    }

    public String getExternalAddress()
    {
        return externalAddress;
    }

    public void setExternalAddress(String externalAddress)
    {
        this.externalAddress = externalAddress;
    }

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }
}
