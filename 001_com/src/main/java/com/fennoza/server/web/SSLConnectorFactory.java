package com.fennoza.server.web;

import com.fennoza.server.configuration.Configuration;

import java.security.KeyStore;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Builds an SSL connector for the WebServer
 */
public class SSLConnectorFactory
{
    /**
     * Build an SSL connector to hook to the web server. A new SSL context factory is created to apply the keystore
     *
     * @param webServer the underlying web server
     * @param keyStore the webserver key store
     * @param selectorCount the number of selector threads used to select what Connections needs to be serviced
     * @param alias the certificate alias in the keystore
     * @param host the web server's host alias
     * @param enableSTS whether STS is enabled
     * @return ServerConnector that will integrate with the web server
     */
    public static ServerConnector buildSSLConnector(Server webServer,
                                                    KeyStore keyStore,
                                                    int selectorCount,
                                                    String alias,
                                                    String host,
                                                    boolean enableSTS)
    {
        // Restrict the named groups (curves) offered for TLS key exchange
        System.setProperty("jdk.tls.namedGroups", "secp521r1, secp256r1, secp256k1");

        // HTTPS configuration
        SslContextFactory sslContextFactory = new SslContextFactory.Server();

        // Exclude TLS 1.1 protocol
        sslContextFactory.addExcludeProtocols(new String[]{"TLSv1.1"});

        // Disable TLS renegotiation
        sslContextFactory.setRenegotiationAllowed(false);

        sslContextFactory.setKeyStore(keyStore);
        // The keystore password comes from configuration; a wrong value fails when the SSL context
        // starts.
        sslContextFactory.setKeyStorePassword(Configuration.getProperty("cert_keystore_password"));
        // Turns on HTTPS-style host name checking in the SSL engine.
        sslContextFactory.setEndpointIdentificationAlgorithm("HTTPS");

        // HTTP Configuration
        HttpConfiguration httpsConfig = new HttpConfiguration();
        httpsConfig.setSecureScheme("https");
        // Integer.parseInt throws NumberFormatException if the property is missing or not numeric.
        // The connector port below reads the same property, so both stay in step.
        httpsConfig.setSecurePort(Integer.parseInt(Configuration.getProperty("web_manager_https_port")));
        // 32768 bytes is a 32 KiB response buffer. Requests with headers over 8192 bytes (8 KiB)
        // are rejected.
        httpsConfig.setOutputBufferSize(32768);
        httpsConfig.setRequestHeaderSize(8192);

        // SSL HTTP Configuration
        SecureRequestCustomizer src = new SecureRequestCustomizer();
        if(enableSTS)
        {
            src.setStsIncludeSubDomains(true);
            // 16070400 seconds is 186 days. The Strict-Transport-Security header is only set when
            // enableSTS is true.
            src.setStsMaxAge(16070400L);
        }
        httpsConfig.addCustomizer(src);

        //Remove the server's version information
        httpsConfig.setSendServerVersion(false);

        // SSL Connector
        ServerConnector sslConnector = new ServerConnector( webServer, null, null, null, -1, selectorCount,
                                                            new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, "http/1.1"),
                                                            new HttpConnectionFactory(httpsConfig)});

        sslConnector.setHost(host);
        sslConnector.setPort(Integer.parseInt(Configuration.getProperty("web_manager_https_port")));
        // A connection idle for 30000 ms (30 s) is closed.
        sslConnector.setIdleTimeout(30000L);

        return(sslConnector);
    }
}
