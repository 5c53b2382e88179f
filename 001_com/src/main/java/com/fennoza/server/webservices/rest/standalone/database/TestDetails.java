/*
 * Holds the single port a peer probes; the no-argument constructor leaves it 0 until setPort is
 * called.
 */
package com.fennoza.server.webservices.rest.standalone.database;

/**
 * What a peer needs to probe this database node: its database port.
 */
public class TestDetails
{
    private int port;

    public TestDetails()
    {
    }

    public TestDetails(int port)
    {
        this.port = port;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }
}
