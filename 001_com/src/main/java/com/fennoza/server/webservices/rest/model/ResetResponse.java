/*
 * Wraps the single password string sent back after a reset; it stays null until the setter is
 * called.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * Reply to a signed admin reset: the new password.
 */
public class ResetResponse
{
    private String password;

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
