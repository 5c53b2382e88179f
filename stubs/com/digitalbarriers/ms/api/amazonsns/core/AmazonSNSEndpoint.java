// Stand-in for the Messaging Server library's com.digitalbarriers.ms.api.amazonsns.core.AmazonSNSEndpoint:
// the push endpoint answered by /ms/amazonsns/register and /update.
package com.digitalbarriers.ms.api.amazonsns.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AmazonSNSEndpoint {
    @JsonProperty("arn")
    private String arn;

    public AmazonSNSEndpoint() {
    }

    public AmazonSNSEndpoint(String arn) {
        this.arn = arn;
    }

    public String getArn() {
        return arn;
    }
}
