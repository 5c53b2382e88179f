/*
 * Jackson-serialisable notice of a stream drop sent across the cluster. It carries the sending
 * node's id, the stream name, an incoming string, a collection of outgoing strings, the dropper's
 * control id and a reason. The same constants name both the fields and the constructor parameters,
 * so writing and reading use identical JSON keys. Unknown keys are ignored, so a reader accepts
 * messages that carry extra fields.
 */
package com.fennoza.server.cluster;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterDropStream {
    private final static String SENDER = "sender";
    private final static String STREAM = "stream";
    private final static String INCOMING = "incoming";
    private final static String OUTGOING = "outgoing";
    private final static String DROPPER = "dropper";
    private final static String REASON = "reason";

    @JsonProperty(SENDER)
    private final UUID sender;

    @JsonProperty(STREAM)
    private final String stream;

    @JsonProperty(INCOMING)
    private final String incoming;

    @JsonProperty(OUTGOING)
    private final Collection<String> outgoing;

    @JsonProperty(DROPPER)
    private final int dropper; //control ID

    @JsonProperty(REASON)
    private final String reason;


    /**
     * The annotated parameters let Jackson build the immutable object through this constructor
     * without setters. The outgoing collection is stored as passed, so it is shared with the
     * caller.
     */
    public ClusterDropStream(@JsonProperty(SENDER) UUID sender,
                             @JsonProperty(STREAM) String stream,
                             @JsonProperty(INCOMING) String incoming,
                             @JsonProperty(OUTGOING) Collection<String> outgoing,
                             @JsonProperty(DROPPER) int dropper,
                             @JsonProperty(REASON) String reason) {
        this.sender = sender;
        this.stream = stream;
        this.incoming = incoming;
        this.outgoing = outgoing;
        this.dropper = dropper;
        this.reason = reason;
    }

    public UUID getSender() {
        return sender;
    }

    public String getStream() {
        return stream;
    }

    public String getIncoming() {
        return incoming;
    }

    public Collection<String> getOutgoing() {
        return outgoing;
    }

    public int getDropper() {
        return dropper;
    }

    public String getReason() {
        return reason;
    }
}
