/*
 * Immutable pair of counts, client sessions and web sessions, fixed at construction and exposed
 * through getters.
 */
package com.fennoza.server.webservices.rest.model;

public class UserSessionCount
{
    private final int clientSessions;
    private final int webSessions;

    public UserSessionCount(int clientSessions, int webSessions)
    {
        this.clientSessions = clientSessions;
        this.webSessions = webSessions;
    }

    public int getClientSessions()
    {
        return clientSessions;
    }

    public int getWebSessions()
    {
        return webSessions;
    }
}
