/*
 * Creates a new RemoteServerSSLClient on every call from the calling cluster server, the remote
 * server's info and a keystore password supplier, keeping nothing between calls.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.webservices.rest.service.RemoteServerSSLClientFactory;
import com.fennoza.server.webservices.rest.util.RemoteServerSSLClient;

import java.util.function.Supplier;

public class RemoteServerSSLClientFactoryImpl implements RemoteServerSSLClientFactory {
    @Override
    public RemoteServerSSLClient get(final ClusterServer caller, final ServerInfo remoteServer, final Supplier<String> keystorePasswordSupplier) {
        return new RemoteServerSSLClient(caller, remoteServer, keystorePasswordSupplier);
    }
}
