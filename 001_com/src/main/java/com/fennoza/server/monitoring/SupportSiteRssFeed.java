/*
 * Fetches a support RSS feed over HTTP. The constructor builds one JAX-RS client, registers a
 * user-agent filter on it and gives it 10-second connect and read timeouts, and every retrieve
 * call reuses that client. retrieve sends a GET that asks for XML and returns the raw Response,
 * leaving the caller to read it. close releases the shared client.
 */
package com.fennoza.server.monitoring;

import com.fennoza.server.webservices.rest.util.UserAgentFilter;
import org.glassfish.jersey.client.ClientProperties;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class SupportSiteRssFeed {

    private Client httpClient;
    /**
     * The value is in milliseconds, as the Jersey timeout properties expect, so 10 * 1000 is 10
     * seconds.
     */
    private static final int TIMEOUT = 10 * 1000;

    public static final String URL = "https://support.vendor.example/support.rss";

    public SupportSiteRssFeed(){
        httpClient = ClientBuilder.newClient();
        httpClient.register(UserAgentFilter.class);
        httpClient.property(ClientProperties.CONNECT_TIMEOUT, TIMEOUT);
        httpClient.property(ClientProperties.READ_TIMEOUT, TIMEOUT);
    }

    public Response retrieve(){
        return httpClient.target(URL).request(MediaType.APPLICATION_XML_TYPE).get();
    }

    public void close(){
        httpClient.close();
    }
}
