/*
 * An immutable audit payload for a two-factor event. The short constructor delegates to the full
 * one with no result.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A two-factor login event for a user, with the check result when a code was rejected.
 */
@JsonInclude( JsonInclude.Include.NON_NULL )
public class TfaMetaData {
    public enum Event {
        CODE_REJECTED,
        EMERGENCY_CODE_USED,
        EMERGENCY_CODE_REJECTED
    }

    private final String user;
    private final Event event;
    private final String result;

    public TfaMetaData( final RBACPrincipal principal, final Event event ) {
        this( principal, event, null );
    }

    /**
     * Accepts any enum as the result and keeps only its constant name, so constant X is stored as
     * the string "X". A null result stays null, and NON_NULL leaves it out of the JSON.
     */
    public TfaMetaData( final RBACPrincipal principal, final Event event, final Enum<?> result ) {
        // A null principal is recorded as UNKNOWN, so the user key is always present.
        this.user = principal != null ? principal.getName() : "UNKNOWN";
        this.event = event;
        this.result = result != null ? result.name() : null;
    }

    public String getUser() {
        return user;
    }

    public Event getEvent() {
        return event;
    }

    public String getResult() {
        return result;
    }
}
