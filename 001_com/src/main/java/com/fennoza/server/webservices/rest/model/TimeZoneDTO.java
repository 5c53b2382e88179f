/*
 * Carries a time zone's id, display name and olson value between the server's TimeZoneInfo and
 * JSON; build copies the three values across, while the setters let Jackson fill a new instance
 * from a request.
 */
package com.fennoza.server.webservices.rest.model;

import com.fennoza.server.webservices.TimeZoneInfo;

/**
 * A time zone as sent to and from the web UI.
 */
public class TimeZoneDTO
{
    private String id;
    private String friendlyName;
    private String olson;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public String getOlson()
    {
        return olson;
    }

    public void setOlson(String olson)
    {
        this.olson = olson;
    }

    /**
     * Reads the three getters of info into a fresh object; a null info throws at the first read.
     */
    public static TimeZoneDTO build(TimeZoneInfo info)
    {
        TimeZoneDTO dto = new TimeZoneDTO();
        dto.id = info.getId();
        dto.friendlyName = info.getFriendlyName();
        dto.olson = info.getOlson();
        return dto;
    }
}
