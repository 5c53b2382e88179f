/*
 * Holds one audit event for Jackson output: the event type's enum name, any metadata object and an
 * ISO-8601 timestamp string, plus an optional repeat count and last-occurrence time for collapsed
 * duplicates.
 */
package com.fennoza.utils.logger.model.beans;

import com.fennoza.utils.logger.AuditLog;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Optional;

public class AuditLogEntry {

    private Optional<Integer> repeated = Optional.empty();
    private Optional<String> lastTimestamp = Optional.empty();
    private String type;
    private Object metadata;
    private String timestamp;

    public AuditLogEntry(AuditLog.AuditLogType type, Object metadata, Instant timestamp) {
        this.type = type.name();
        this.metadata = metadata;
        this.timestamp = timestamp.toString();
    }


    /**
     * Records repetition only when repeated is above 1; with 1 or less both optionals stay empty,
     * so repeated=1 serializes exactly like the three-argument constructor.
     */
    public AuditLogEntry(int repeated, Instant lastTimestamp, AuditLog.AuditLogType type, Object metadata, Instant timestamp) {
        this(type, metadata, timestamp);
        if (repeated > 1) {
            this.repeated = Optional.of(repeated);
            this.lastTimestamp = Optional.of(lastTimestamp.toString());
        }
    }

    /**
     * NON_ABSENT makes Jackson leave this key out while the Optional is empty.
     */
    @JsonProperty("repeated")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<Integer> getRepeated() {
        return repeated;
    }

    @JsonProperty("metadata")
    public Object getMetadata() {
        return metadata;
    }

    @JsonProperty("last_timestamp")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getLastTimestamp() {
        return lastTimestamp;
    }

    @JsonProperty("timestamp")
    public String getTimestamp() {
        return timestamp;
    }

    @JsonProperty("event_type")
    public String getType() {
        return type;
    }
}
