/*
 * Pairs one allowed value of type T with an optional display name. With the one-argument
 * constructor the name stays null, and NON_NULL leaves it out of the JSON.
 */
package com.fennoza.server.configuration.policy;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Definition of allowed values
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ElementValue<T>
{
    private T value;
    private String friendlyName;

    public ElementValue(T value)
    {
        this.value = value;
    }

    public ElementValue(T value, String friendlyName)
    {
        this(value);
        this.friendlyName = friendlyName;
    }

    public T getValue()
    {
        return value;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }
}
