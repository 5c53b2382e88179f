/*
 * Holds the single "to" value of a test request, filled through its setter.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * Body of POST /server/mail/templates/{id}/test.
 */
public class MailTemplateTestParams
{
    private String to;

    public String getTo()
    {
        return to;
    }

    public void setTo(String to)
    {
        this.to = to;
    }
}
