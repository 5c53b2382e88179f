/*
 * Serializable, so Ignite messaging can carry it between nodes. from, to, id and sendTime are
 * fixed at creation, while response and responseReceivedTime change on the way back.
 */
package com.fennoza.server.cluster;

import java.io.Serializable;
import java.util.UUID;

/**
 * A ping sent over Ignite messaging to measure a peer's response time. The receiver marks it as a
 * response and sends the same object back to the sender.
 */
public class MessagePing implements Serializable {
    private final UUID from;
    private final UUID to;
    /**
     * Identifies one ping, so a returning response can be matched to the ping that was sent.
     */
    private final UUID id;
    private final long sendTime;
    private boolean response;
    /**
     * Zero until set. Once set, minus sendTime it gives the round trip: sent at 1000 and received
     * at 1250 gives 250, in the clock's own unit.
     */
    private long responseReceivedTime;

    public MessagePing(UUID from, UUID to, UUID id, long sendTime) {
        this.from = from;
        this.to = to;
        this.id = id;
        this.sendTime = sendTime;
    }

    public UUID getFrom() {
        return from;
    }

    public UUID getTo() {
        return to;
    }

    public UUID getId() {
        return id;
    }

    public long getSendTime() {
        return sendTime;
    }

    public boolean isResponse() {
        return response;
    }

    public void setResponse(boolean response) {
        this.response = response;
    }

    public long getResponseReceivedTime() {
        return responseReceivedTime;
    }

    public void setResponseReceivedTime(long responseReceivedTime) {
        this.responseReceivedTime = responseReceivedTime;
    }
}
