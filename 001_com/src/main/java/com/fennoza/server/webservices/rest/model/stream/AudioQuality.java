/*
 * Pairs a display name with a value that is either a boxed Integer or a String, picked by which
 * constructor is used, so a JSON writer sends a number or text.
 */
package com.fennoza.server.webservices.rest.model.stream;

/**
 * An audio quality an encoder offers: a display name and the value to send for it.
 */
public class AudioQuality
{
    private String name;
    private Object value;

    public AudioQuality(String name, int value)
    {
        this.name = name;
        this.value = value;
    }

    public AudioQuality(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }
}
