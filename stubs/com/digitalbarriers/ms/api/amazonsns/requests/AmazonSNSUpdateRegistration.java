// Stand-in for the Messaging Server library's com.digitalbarriers.ms.api.amazonsns.requests.AmazonSNSUpdateRegistration:
// the body of POST /ms/amazonsns/update.
package com.digitalbarriers.ms.api.amazonsns.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AmazonSNSUpdateRegistration {
    @JsonProperty("endpoint")
    private String endpoint;
    @JsonProperty("new_token")
    private String newToken;
    @JsonProperty("os")
    private String os;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getNewToken() {
        return newToken;
    }

    public void setNewToken(String newToken) {
        this.newToken = newToken;
    }

    public String getOS() {
        return os;
    }

    public void setOS(String os) {
        this.os = os;
    }
}
