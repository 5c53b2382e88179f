/*
 * One key/value parameter of a system event, nested in that event's params list.
 */
package com.fennoza.server.data.archive.record;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SystemEventParamRecord {
    /**
     * Id of the owning event, used to check that params line up with their events; JsonIgnore on
     * its getter hides it from the JSON and the schema.
     */
    private long eventId;
    private String key;
    private String value;

    @JsonIgnore
    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    @JsonPropertyDescription("Type of Param")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @JsonPropertyDescription("Value of Param")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
