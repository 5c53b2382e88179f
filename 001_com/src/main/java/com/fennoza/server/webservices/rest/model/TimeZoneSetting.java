/*
 * Pairs the full list of known time zones with the one selected by id, converted to a TimeZoneDTO.
 */
package com.fennoza.server.webservices.rest.model;

import com.fennoza.server.webservices.TimeZoneInfo;
import com.fennoza.server.webservices.TimeZones;

public class TimeZoneSetting
{
    private final TimeZoneInfo[] availableTimezones;

    private TimeZoneDTO timezone;

    public TimeZoneSetting(String id)
    {
        // The static array is shared by reference, not copied, so every instance exposes the same
        // array.
        this.availableTimezones =  TimeZones.timeZoneInfos;
        this.timezone = TimeZoneDTO.build(TimeZones.getByID(id));
    }

    public TimeZoneInfo[] getAvailableTimezones()
    {
        return availableTimezones;
    }

    public TimeZoneDTO getTimezone()
    {
        return timezone;
    }


}
