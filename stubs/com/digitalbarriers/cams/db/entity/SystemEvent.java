// Stand-in for the CAMS library's com.digitalbarriers.cams.db.entity.SystemEvent: a system event as
// CAMS receives it on POST /systemevent and lists it in a notification's "events".
package com.digitalbarriers.cams.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SystemEvent {
    @JsonProperty("type")
    public String type;
    @JsonProperty("source")
    public String source;
    @JsonProperty("domain")
    public String domain;
    @JsonProperty("time")
    public long time;
    @JsonProperty("params")
    public Map<String, String> params = new HashMap<>();

    /**
     * A property by name: the event's own fields first, then its params.
     */
    public String property(String key) {
        switch (key) {
            case "type":
                return type;
            case "source":
                return source;
            case "domain":
                return domain;
            case "time":
                return Long.toString(time);
            default:
                return params == null ? null : params.get(key);
        }
    }

    @Override
    public String toString() {
        return type;
    }
}
