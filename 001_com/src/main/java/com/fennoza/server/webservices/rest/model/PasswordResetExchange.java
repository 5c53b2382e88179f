/*
 * Holds a user and a token as plain strings filled through setters. This body carries no password.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * Body of PUT /security/password/reset/exchange.
 */
public class PasswordResetExchange
{
    private String user;
    private String token;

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
}
