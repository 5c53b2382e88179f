/*
 * Pairs a token string with a JSONObject of password rules. The one-argument constructor leaves
 * the rules null until setPasswordRules is called, and the empty constructor leaves both fields
 * null.
 */
package com.fennoza.server.webservices.rest.model;

import org.json.JSONObject;

/**
 * Second reset token handed out by the exchange, with the password rules to meet.
 */
public class PasswordResetToken
{
    private String token;
    private JSONObject passwordRules;

    public PasswordResetToken()
    {
    }

    public PasswordResetToken(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public JSONObject getPasswordRules()
    {
        return passwordRules;
    }

    public void setPasswordRules(JSONObject passwordRules)
    {
        this.passwordRules = passwordRules;
    }
}
