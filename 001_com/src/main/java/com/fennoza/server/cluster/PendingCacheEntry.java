/*
 * Serializable bean holding a client host id and an optional session id.
 */
package com.fennoza.server.cluster;

import java.io.Serializable;
import java.util.Optional;

/**
 * Marks a session id as being set up by one client host (and, where known, one client session),
 * so a second connection with the same id from elsewhere can be told apart.
 */
public class PendingCacheEntry implements Serializable {
    private String clientHostId;
    /**
     * An Integer, so "unknown" is null. getOptSessionId turns that null into Optional.empty().
     */
    private Integer sessionId;

    public String getClientHostId() {
        return clientHostId;
    }

    public void setClientHostId(String clientHostId) {
        this.clientHostId = clientHostId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public Optional<Integer> getOptSessionId() {
        return Optional.ofNullable(sessionId);
    }
}
