/*
 * Holds one resumeSleepTime value. Being a primitive long, it reads 0 when a body leaves it out.
 */
package com.fennoza.server.webservices.rest.model;

public class EncoderResumeSleepSettings
{
    private long resumeSleepTime;

    public long getResumeSleepTime()
    {
        return resumeSleepTime;
    }

    public void setResumeSleepTime(long resumeSleepTime)
    {
        this.resumeSleepTime = resumeSleepTime;
    }
}
