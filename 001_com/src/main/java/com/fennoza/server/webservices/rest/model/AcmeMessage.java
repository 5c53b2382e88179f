/*
 * Wraps one message string. The no-argument constructor and setter suit a bean mapper, while the
 * other constructor fills the text in one step.
 */
package com.fennoza.server.webservices.rest.model;

/**
 * Error text returned by the ACME endpoint.
 */
public class AcmeMessage
{
    private String message;

    public AcmeMessage(String message)
    {
        this.message = message;
    }

    public AcmeMessage()
    {
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
