// Stand-in for the CAMS library's com.digitalbarriers.cams.web.dto.ContactNotifications: the ids of
// one contact's notifications changed by a bulk state update.
package com.digitalbarriers.cams.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactNotifications {
    @JsonProperty("contact")
    private String contact;
    @JsonProperty("notifications")
    private List<Long> notifications;

    public ContactNotifications() {
    }

    public ContactNotifications(String contact, List<Long> notifications) {
        this.contact = contact;
        this.notifications = notifications;
    }

    public String getContact() {
        return contact;
    }
}
