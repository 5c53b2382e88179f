/*
 * A ServerSettingBean of SMTP settings, accessed through getters and setters, with no logic beyond
 * storage. A new instance has mail disabled, authentication off, TLS off and port 25, with a null
 * host, sender and credentials. Callers fill in the rest before enabling it.
 */
package com.fennoza.server.data.model.beans;

import java.io.Serializable;

/**
 * SMTP settings for outgoing mail. A new instance is the "not configured" default: disabled.
 */
public class MailConfig extends ServerSettingBean implements Serializable
{
    private boolean enabled;
    /**
     * The username and password are stored whatever this flag says; this class neither ignores nor
     * clears them when authentication is off.
     */
    private boolean authEnabled;
    private String username;
    private String password;
    private String host;
    /**
     * 25 is the standard SMTP port. It stays unless setPort changes it, and setPort accepts any
     * int, including 0 or negative values.
     */
    private int port = 25;
    private boolean useTls;
    /**
     * The sender address, stored as given and not checked for format.
     */
    private String from;

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean getAuthEnabled()
    {
        return authEnabled;
    }

    public void setAuthEnabled(boolean authEnabled)
    {
        this.authEnabled = authEnabled;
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

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean getUseTls()
    {
        return useTls;
    }

    public void setUseTls(boolean useTls)
    {
        this.useTls = useTls;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }
}
