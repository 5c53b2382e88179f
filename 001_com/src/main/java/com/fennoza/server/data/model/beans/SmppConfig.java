/*
 * A ServerSettingBean of SMPP connection settings with plain accessors and no checks. A new
 * instance is disabled, with null strings and port 0. Unlike MailConfig, this class has no default
 * port, so the port must be set explicitly.
 */
package com.fennoza.server.data.model.beans;

import java.io.Serializable;

/**
 * SMS through an SMPP server. A new instance is disabled.
 */
public class SmppConfig extends ServerSettingBean implements Serializable
{
    private boolean enabled;
    private String from;
    private String username;
    private String password;
    /**
     * url and port are stored separately, and nothing in this class combines or validates them.
     */
    private String url;
    private int port;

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

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }
}
