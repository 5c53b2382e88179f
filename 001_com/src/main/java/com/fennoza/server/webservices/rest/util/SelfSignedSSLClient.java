/*
 * Builds Jersey REST clients over TLS. Each client registers the JSON module and the user-agent
 * filter and sets connect and read timeouts. One variant takes caller-supplied trust managers. The
 * other uses a shared trust manager whose checks accept every certificate chain. Both install a
 * hostname verifier that returns true for every host, and both fall back to a plain default client
 * if setup fails.
 */
package com.fennoza.server.webservices.rest.util;

import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import java.security.cert.X509Certificate;

import org.glassfish.jersey.client.ClientProperties;

public class SelfSignedSSLClient {

    /**
     * Timeout in milliseconds, applied to both the connect and the read timeout of every client
     * built here.
     */
    private static int TIMEOUT = 5000;

    /**
     * A single shared instance, reused by every getAllTrustingSSLClient call.
     */
    private static TrustManager[] SELFSIGNED_TRUSTMANAGERS = new TrustManager[]{new TrustAllX509TrustManager()};

    /**
     * Both check methods return without throwing, so every chain and auth type is accepted; the
     * empty issuer array names no particular issuer.
     */
    static class TrustAllX509TrustManager implements X509TrustManager {
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        }

        public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Construct client for accessing REST API which uses the given trust managers.
     */
    public static Client getSSLClient(final TrustManager[] trustStore) {
        final SSLContext sslcontext;
        try {
            sslcontext = SSLContext.getInstance("TLS");
            // A null trustStore makes init fall back to the provider's default trust managers.
            sslcontext.init(null, trustStore, new SecureRandom());
            Client client = ClientBuilder.newBuilder().register(JsonOrgModule.class).register(UserAgentFilter.class).sslContext(sslcontext).hostnameVerifier((hostname, session) -> true ) // disabling hostname validator
                    .build();
            client.property(ClientProperties.CONNECT_TIMEOUT, TIMEOUT);
            client.property(ClientProperties.READ_TIMEOUT, TIMEOUT);

            return client;
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().info("SelfSignedSSLClient: exception while creating ssl client ", e);
            return ClientBuilder.newBuilder().build();
        }

    }

    public static Client getAllTrustingSSLClient() {

        try {

            // The SunJSSE provider is requested explicitly; if it is missing, getInstance throws
            // and the fallback client below is returned.
            SSLContext sslcontext = SSLContext.getInstance("TLS", "SunJSSE");
            sslcontext.init(null, SELFSIGNED_TRUSTMANAGERS, new SecureRandom());
            Client client = ClientBuilder.newBuilder().register(JsonOrgModule.class).register(UserAgentFilter.class).sslContext(sslcontext).hostnameVerifier((hostname, session) -> true) // disabling hostname validator
                    .build();
            client.property(ClientProperties.CONNECT_TIMEOUT, TIMEOUT);
            client.property(ClientProperties.READ_TIMEOUT, TIMEOUT);

            return client;
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().info("SelfSignedSSLClient: exception while creating ssl client ", e);
            return ClientBuilder.newBuilder().build();
        }
    }


}
