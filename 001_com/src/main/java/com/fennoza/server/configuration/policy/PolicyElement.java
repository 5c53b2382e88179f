package com.fennoza.server.configuration.policy;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.beans.TimeRangeList;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * JSON goes through the custom deserialiser, so values arrive as the Java types checked here, for
 * example Long rather than Integer.
 */
@JsonDeserialize(using = PolicyElementDeserialiser.class)
public class PolicyElement
{
    private ConfigurationDataType type;
    private PolicyFormat format;
    private Object value;
    private boolean locked;
    private PrincipalType lockedBy;

    /**
     * This constructor skips all validation and leaves value and type null.
     */
    public PolicyElement()
    {
    }

    /**
     * Construct a PolicyElement without a format
     *
     * @param value
     * @param type
     * @param locked
     *
     * @throws IllegalArgumentException if the value is of the incorrect type
     */
    public PolicyElement(Object value, ConfigurationDataType type, boolean locked)
    {
        // The null check runs before the switch. A null type makes the switch throw
        // NullPointerException.
        if (value == null)
            throw new IllegalArgumentException("value cannot be null");

        switch (type)
        {
            case COMPOSITE:
                if (!(value instanceof Map))
                    throw new IllegalArgumentException("composite policy must be defined as a map.");
                break;
            case COMPOSITE_LIST:
                if (!(value instanceof List))
                    throw new IllegalArgumentException("composite list policy must be defined as a map.");
                break;
            default:
                // Other types only need a supported Java class. The value is not matched to the
                // declared type, so a String passes as NUMBER.
                supportedTypeCheck(value);
                break;
        }

        this.value = value;
        this.locked = locked;
        this.type = type;
        // lockedBy always starts unset and is assigned separately.
        this.lockedBy = null;
    }

    /**
     * Construct a PolicyElement with a format
     *
     * @param value
     * @param type
     * @param locked
     * @param format
     *
     * @throws IllegalArgumentException if the value is of the incorrect type
     */
    public PolicyElement(Object value, ConfigurationDataType type, boolean locked, PolicyFormat format)
    {
        this(value, type, locked);
        this.format = format;
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * Set the value of the policy element
     *
     * @param value
     *
     * @throws IllegalArgumentException if the value is null
     */
    public void setValue(Object value)
    {
        // Only null is rejected here; the value's class is not checked against the type.
        if (value == null)
            throw new IllegalArgumentException("value cannot be null");
        this.value = value;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public ConfigurationDataType getType()
    {
        return type;
    }

    /**
     * Set the Configuration Data Type of this Policy Element
     *
     * @param type
     */
    public void setType(ConfigurationDataType type)
    {
        // Changing the type does not check the current value again.
        this.type = type;
    }

    public PrincipalType getLockedBy()
    {
        return lockedBy;
    }

    public void setLockedBy(PrincipalType lockedBy)
    {
        this.lockedBy = lockedBy;
    }

    public PolicyFormat getFormat()
    {
        return format;
    }

    public void setFormat(PolicyFormat format)
    {
        this.format = format;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PolicyElement that = (PolicyElement) o;
        // Values are compared with Objects.equals, so maps and lists compare by content. lockedBy
        // and format also count.
        return locked == that.locked &&
                type == that.type &&
                Objects.equals(value, that.value) &&
                lockedBy == that.lockedBy &&
                format == that.format;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, value, locked, lockedBy, format);
    }

    /**
     * Check that the Object is of supported type.
     * @param value the object to check
     */
    private void supportedTypeCheck(Object value)
    {
        // Integer is not accepted; numbers must be Long.
        if (!(value instanceof Long ||
                value instanceof String ||
                value instanceof Boolean ||
                value instanceof TimeRangeList ||
                value instanceof List))
            throw new IllegalArgumentException("PolicyElement: value is not a supported type");
    }
}
