package com.fennoza.server.webservices.rest.util;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.webservices.rest.SSLUtils;
import lombok.SneakyThrows;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Calls the REST API of another node of the cluster over HTTPS on its internal address, with a
 * bearer token from the supplier. Only the web API certificate the node published to the cluster is
 * trusted; without one the request fails before anything is sent.
 */
public class RemoteServerSSLClient
{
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
        return request(path).post(Entity.entity(body, MediaType.APPLICATION_JSON_TYPE));
    }

    public Response delete(String path)
    {
        return request(path).delete();
    }

    @SneakyThrows
    private Invocation.Builder request(String path)
    {
        X509Certificate certificate = caller.getWebAPICertificate(remoteServer)
                .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "certificate_not_found"));
        return SelfSignedSSLClient.getSSLClient(SSLUtils.buildTrustManagers(certificate))
                .target("https://" + remoteServer.getInternalIp() + ":" + REST_HTTPS_PORT + "/rest")
                .path(path)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + tokenSupplier.get());
    }
}
