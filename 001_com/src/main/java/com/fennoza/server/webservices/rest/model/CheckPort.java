/*
 * Pairs an address string with a port number. The empty constructor and setters let a mapper fill
 * it from a request body, and nothing here checks either value.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * Body of POST /cluster/check-port: the address and port a peer should try to reach.
 */
public class CheckPort
{
    private String ip;
    /**
     * A primitive, so a body without a port yields 0.
     */
    private int port;

    public CheckPort(String ip, int port)
    {
        this.ip = ip;
        this.port = port;
    }

    public CheckPort()
    {
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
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
