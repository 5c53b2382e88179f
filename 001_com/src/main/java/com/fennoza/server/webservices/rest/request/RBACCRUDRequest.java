/*
 * Holds a name and comment read from a request body through setters; neither is checked here, and
 * either stays null if omitted.
 */
package com.fennoza.server.webservices.rest.request;

/**
 * Body of role create/update and permission add requests.
 */
public class RBACCRUDRequest
{
    private String name;
    private String comment;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }
}
