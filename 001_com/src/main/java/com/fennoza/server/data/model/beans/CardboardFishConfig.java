/*
 * A ServerSettingBean storing the gateway's on/off switch, sender, account credentials and
 * address, all read and written through plain accessors. Only the implicit constructor exists, so
 * every string starts null and enabled starts false. Nothing here checks the values or how they
 * combine.
 */
package com.fennoza.server.data.model.beans;

import java.io.Serializable;

/**
 * SMS through the CardboardFish HTTP gateway. A new instance is disabled.
 */
public class CardboardFishConfig extends ServerSettingBean implements Serializable
{
    private boolean enabled;
    private String from;
    private String username;
    private String password;
    /**
     * Stored exactly as given; no URL parsing or validation happens in this class.
     */
    private String url;

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
