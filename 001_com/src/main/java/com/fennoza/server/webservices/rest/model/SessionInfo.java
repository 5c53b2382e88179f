/*
 * Immutable value holding a session's name, id, type and state, all fixed in the constructor.
 */
package com.fennoza.server.webservices.rest.model;

public class SessionInfo {
    public final String  name;
    public final String  id;
    public final String  type;
    public final String  state;

    public SessionInfo(String name, String id, String type, String state) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.state = state;
    }
}
