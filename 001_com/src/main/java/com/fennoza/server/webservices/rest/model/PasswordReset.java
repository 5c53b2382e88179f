/*
 * Holds the user, token and new password of a reset request as plain strings filled through
 * setters. None of them are checked or transformed here.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * Body of PUT /security/password/reset.
 */
public class PasswordReset
{
    private String user;
    private String token;
    private String password;

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
