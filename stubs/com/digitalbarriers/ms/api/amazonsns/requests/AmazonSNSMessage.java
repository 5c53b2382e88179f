// Stand-in for the Messaging Server library's com.digitalbarriers.ms.api.amazonsns.requests.AmazonSNSMessage:
// the body of POST /ms/amazonsns (a push message to device endpoints).
package com.digitalbarriers.ms.api.amazonsns.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AmazonSNSMessage {
    @JsonProperty("endpoints")
    private List<String> endpoints;
    @JsonProperty("meta_data")
    private JSONObject metaData;
    @JsonProperty("subject")
    private String subject;
    @JsonProperty("message")
    private String message;
    @JsonProperty("id")
    private UUID id;

    public void setEndpoints(List<String> endpoints) {
        this.endpoints = endpoints;
    }

    public void setMetaData(JSONObject metaData) {
        this.metaData = metaData;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "push " + id + " to " + endpoints + ": " + subject + " / " + message + " " + metaData;
    }
}
