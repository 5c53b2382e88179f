/*
 * Describes one notification channel by type and description, plus an enabled flag; the
 * three-argument constructor fills all fields at once, and the empty one together with the setters
 * lets a JSON reader build it.
 */
package com.fennoza.server.webservices.rest.model.alarm;

/**
 * A way of notifying (tvi, sms, email, webhook) and whether it is configured.
 */
public class NotificationType
{
    private String type;
    private String description;
    /**
     * Primitive, so an instance built by the empty constructor reports false until setEnabled is
     * called.
     */
    private boolean enabled;

    public NotificationType()
    {
    }

    public NotificationType(String type, String description, boolean enabled)
    {
        this.type = type;
        this.description = description;
        this.enabled = enabled;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
