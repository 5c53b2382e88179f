package com.fennoza.server.webservices;

/**
 * POJO describing a time zone in the form it is serialized to clients
 */
public class TimeZoneInfo
{
    //The TimeZone ID
    private final String id;

    //The nice name to show in UI
    private final String friendlyName;

    //Olson data
    private final String olson;

    /**
     * Package-private, so only classes in this package create instances; all fields are final.
     */
    TimeZoneInfo(String id, String friendlyName, String olson)
    {
        this.id = id;
        this.friendlyName = friendlyName;
        this.olson = olson;
    }

    public String getId()
    {
        return(id);
    }

    /**
     * Label shown in the UI, separate from the ID.
     */
    public String getFriendlyName() { return friendlyName; }

    public String getOlson()
    {
        return(olson);
    }
}
