/*
 * Each call builds a fresh request, so only the constructor arguments are shared between calls.
 * Responses are handed back unread, which leaves status checks and closing to the caller.
 */
package com.fennoza.server.webservices.rest.util;

import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Calls the REST API of another node of the cluster over HTTPS on its internal address, with a
 * bearer token from the supplier. Cluster nodes use their own certificates, so any is trusted.
 */
public class RemoteServerSSLClient
{
    /**
     * Port used for the remote node's REST API over HTTPS.
     */
    private static final int REST_HTTPS_PORT = 9443;

    private final ClusterServer caller;
    private final ServerInfo remoteServer;
    private final Supplier<String> tokenSupplier;

    public RemoteServerSSLClient(ClusterServer caller, ServerInfo remoteServer, Supplier<String> tokenSupplier)
    {
        this.caller = caller;
        this.remoteServer = remoteServer;
        this.tokenSupplier = tokenSupplier;
    }

    public Response post(String path, Map<String, String> body)
    {
        // The map is sent as a JSON object body.
        return request(path).post(Entity.entity(body, MediaType.APPLICATION_JSON_TYPE));
    }

    public Response delete(String path)
    {
        return request(path).delete();
    }

    private Invocation.Builder request(String path)
    {
        return SelfSignedSSLClient.getAllTrustingSSLClient()
                .target("https://" + remoteServer.getInternalIp() + ":" + REST_HTTPS_PORT + "/rest")
                .path(path)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + tokenSupplier.get());
    }
}
