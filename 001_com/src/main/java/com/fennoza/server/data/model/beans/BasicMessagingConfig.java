/*
 * A ServerSettingBean holding a single enabled flag. The no-argument constructor leaves the flag
 * false, so a default instance is a switched-off channel; the other constructor sets the flag
 * directly.
 */
package com.fennoza.server.data.model.beans;

import java.io.Serializable;

/**
 * A messaging channel that only has an on/off switch (push, web hook).
 */
public class BasicMessagingConfig extends ServerSettingBean implements Serializable
{
    private boolean enabled;

    public BasicMessagingConfig()
    {
    }

    public BasicMessagingConfig(boolean enabled)
    {
        this.enabled = enabled;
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
