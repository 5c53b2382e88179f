// Stand-in for the CAMS library's com.digitalbarriers.cams.web.dto.NotificationSummary: one line of
// GET /notification/summary, the number of a contact's notifications in one state.
package com.digitalbarriers.cams.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationSummary {
    @JsonProperty("state")
    private String state;
    @JsonProperty("count")
    private long count;

    public NotificationSummary() {
    }

    public NotificationSummary(String state, long count) {
        this.state = state;
        this.count = count;
    }
}
