/*
 * An immutable audit payload. The constructor reduces the principal to its name and keeps the
 * event, and the getters expose both.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

/**
 * An app-specific password created, renewed or deleted for a user.
 */
public class AppPasswordMetaData {
    public enum Event {
        APP_PASSWORD_CREATED,
        APP_PASSWORD_RENEWED,
        APP_PASSWORD_DELETED
    }

    private final String user;
    private final Event event;

    public AppPasswordMetaData( final RBACPrincipal principal, final Event event ) {
        // A null principal is recorded as UNKNOWN, so the user field is never null.
        this.user = principal != null ? principal.getName() : "UNKNOWN";
        this.event = event;
    }

    public String getUser() {
        return user;
    }

    public Event getEvent() {
        return event;
    }
}
