/*
 * Carries an encoder's sleep time, poll duration, next check-in time and online flag. Under
 * NON_NULL output the Long fields drop out of the JSON while null.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Deep sleep settings of an encoder; sleepTime and nextCheckInTime stay null when unknown.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EncoderSleepSettings
{
    private Long sleepTime;
    /**
     * Primitive, so it is always written and reads 0 when never set, unlike sleepTime.
     */
    private long pollDuration;
    private Long nextCheckInTime;
    /**
     * Defaults to false, and being primitive it is always part of the output.
     */
    private boolean online;

    public Long getSleepTime()
    {
        return sleepTime;
    }

    public void setSleepTime(Long sleepTime)
    {
        this.sleepTime = sleepTime;
    }

    public long getPollDuration()
    {
        return pollDuration;
    }

    public void setPollDuration(long pollDuration)
    {
        this.pollDuration = pollDuration;
    }

    public Long getNextCheckInTime()
    {
        return nextCheckInTime;
    }

    public void setNextCheckInTime(Long nextCheckInTime)
    {
        this.nextCheckInTime = nextCheckInTime;
    }

    public boolean isOnline()
    {
        return online;
    }

    public void setOnline(boolean online)
    {
        this.online = online;
    }
}
