// Stand-in for the CAMS library's com.digitalbarriers.cams.web.dto.BulkStateUpdate: the
// "BulkStateUpdate" event on /notification/broadcast (read and split per user in
// com.fennoza.server.cams.CamsComms).
package com.digitalbarriers.cams.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BulkStateUpdate {
    @JsonProperty("contact_notifications")
    private List<ContactNotifications> contactNotifications = new ArrayList<>();
    @JsonProperty("from_state")
    private String fromState;
    @JsonProperty("to_state")
    private String toState;
    @JsonProperty("summary")
    private List<NotificationSummary> summary;

    public List<ContactNotifications> getContactNotifications() {
        return contactNotifications;
    }

    public void setContactNotifications(List<ContactNotifications> contactNotifications) {
        this.contactNotifications = contactNotifications;
    }

    public String getFromState() {
        return fromState;
    }

    public void setFromState(String fromState) {
        this.fromState = fromState;
    }

    public String getToState() {
        return toState;
    }

    public void setToState(String toState) {
        this.toState = toState;
    }

    public void setSummary(List<NotificationSummary> summary) {
        this.summary = summary;
    }
}
