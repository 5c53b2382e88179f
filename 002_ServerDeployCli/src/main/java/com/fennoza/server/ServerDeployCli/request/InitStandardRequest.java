/*
 * Init request that writes the node name a second time, under "server_name" as well as
 * "cluster_node_name".
 */
package com.fennoza.server.ServerDeployCli.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InitStandardRequest extends BaseRequest {

    @JsonProperty(value = "server_name")
    public String getServerName() {
        return super.getName();
    }

}
