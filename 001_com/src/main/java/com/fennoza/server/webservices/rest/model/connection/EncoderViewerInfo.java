/*
 * Collects what one viewer session looks like from the encoder side, filled field by field through
 * setters after the empty constructor, with a per-purpose map that callers fill through its getter
 * because it has no setter.
 */
package com.fennoza.server.webservices.rest.model.connection;

import java.util.HashMap;
import java.util.Map;

/**
 * A viewer connected to an encoder; dataStreams says, per data stream purpose, whether it is active.
 */
public class EncoderViewerInfo
{
    private String id;
    private String name;
    /**
     * Whole seconds as an int; unset it reads 0, and the int range tops out at 2147483647 seconds,
     * about 68 years.
     */
    private int secondsActive;
    private String address;
    private String role;
    private String encryption;
    private String transport;
    private String state;
    private String streamName;
    /**
     * HashMap keeps no order, so purposes may come out in any order when the map is read or
     * written.
     */
    private Map<String, Boolean> dataStreams;

    public EncoderViewerInfo()
    {
        // Made here because there is no setter for the map; callers add entries through
        // getDataStreams, which returns this same map, so a purpose put twice keeps only its last
        // flag.
        this.dataStreams = new HashMap<>();
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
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

    public int getSecondsActive()
    {
        return secondsActive;
    }

    public void setSecondsActive(int secondsActive)
    {
        this.secondsActive = secondsActive;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getRole()
    {
        return role;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    public String getEncryption()
    {
        return encryption;
    }

    public void setEncryption(String encryption)
    {
        this.encryption = encryption;
    }

    public String getTransport()
    {
        return transport;
    }

    public void setTransport(String transport)
    {
        this.transport = transport;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public Map<String, Boolean> getDataStreams()
    {
        return dataStreams;
    }
}
