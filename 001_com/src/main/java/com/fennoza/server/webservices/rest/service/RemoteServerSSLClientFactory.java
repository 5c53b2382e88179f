/*
 * Declares a factory that builds a RemoteServerSSLClient from the local ClusterServer, the remote
 * server's ServerInfo and a token supplier.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.webservices.rest.util.RemoteServerSSLClient;

import java.util.function.Supplier;

public interface RemoteServerSSLClientFactory {

    /**
     * The token comes as a Supplier, so an implementation can obtain it when it needs it.
     */
    public RemoteServerSSLClient get(final ClusterServer myClusterServer,
                                     final ServerInfo remoteServerInfo,
                                     final Supplier<String> tokenSupplier);

}
