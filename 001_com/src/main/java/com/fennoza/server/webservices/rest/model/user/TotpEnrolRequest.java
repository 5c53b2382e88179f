/*
 * Carries a user name and password together with a nested TotpEnrol, so one body holds both the
 * login and the enrol step; each part stays null if the body leaves it out.
 */
package com.fennoza.server.webservices.rest.model.user;

/**
 * Log-in details with a TOTP enrol step.
 */
public class TotpEnrolRequest
{
    private String username;
    private String password;
    private TotpEnrol totpEnrol;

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

    public TotpEnrol getTotpEnrol()
    {
        return totpEnrol;
    }

    public void setTotpEnrol(TotpEnrol totpEnrol)
    {
        this.totpEnrol = totpEnrol;
    }
}
