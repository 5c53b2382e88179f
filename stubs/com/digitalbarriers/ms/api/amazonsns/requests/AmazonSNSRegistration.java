// Stand-in for the Messaging Server library's com.digitalbarriers.ms.api.amazonsns.requests.AmazonSNSRegistration:
// the body of POST /ms/amazonsns/register.
package com.digitalbarriers.ms.api.amazonsns.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AmazonSNSRegistration {
    @JsonProperty("device_token")
    private String deviceToken;
    @JsonProperty("os")
    private String os;

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getOS() {
        return os;
    }

    public void setOS(String os) {
        this.os = os;
    }
}
