/*
 * Chooses how a controller routes traffic. When ConfigureDatabase reports MSR support, it builds
 * an IgniteControllerRoutingPolicy wired to the shared stream lookup, the cluster server provider
 * and the stream state manager. Otherwise it builds a DefaultControllerRoutingPolicy that routes
 * only to sessions in the controller's own lookup.
 */
package com.fennoza.server.controller;

import com.fennoza.server.ConfigureDatabase;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.webservices.rest.service.StreamService;

public class ControllerRoutingPolicyFactory {


    /**
     * Both branches read server_name from Configuration at build time. That value is the address
     * the returned policy treats as local for as long as the policy lives.
     */
    public static ControllerRoutingPolicy build(ControllerInterface controller , StreamService streamService) {
        if (ConfigureDatabase.isMsrSupported()) {
            return new IgniteControllerRoutingPolicy(controller.getControlLookup(),
                    StreamLookup.instance(),
                    controller ,
                    Configuration.getProperty("server_name"),
                    ClusterServerProvider.get(),
                    StreamStateManager.instance(),
                    streamService);
        } else {
            return new DefaultControllerRoutingPolicy(controller.getControlLookup() ,
                    Configuration.getProperty("server_name"),
                    streamService);
        }
    }
}
