/*
 * Builds a new JAX-RS client on every call to client(), with Jackson JSON support, a custom SSL
 * context and a hostname verifier. Subclasses call client() once per request and use jwtCookie to
 * wrap a token. No client or SSL state is kept between calls, so every request repeats the SSL
 * setup.
 */
package com.fennoza.server.webservices.client;

import com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;

public abstract class AbstractRestClient {

    protected Client client() {
        ClientConfig config = new ClientConfig();
        config.register(new JacksonFeature());
        config.register(JacksonObjectMapperProvider.class);

        return ClientBuilder.newBuilder()
                .withConfig(config)
                .sslContext(sslContext())
                .hostnameVerifier(hostnameVerifier())
                .build();
    }

    protected Cookie jwtCookie(final String token) {
        // The cookie name is fixed, and the token is stored as given.
        return new NewCookie("Current-JWT", token);
    }

    private SSLContext sslContext() {
        try {
            final SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(new KeyManager[0], new TrustManager[] {new DummyX509TrustManager()}, new SecureRandom());
            return ctx;
        } catch (final Exception e) {
            // A failure in getInstance or init is rethrown unchecked, so client() throws a
            // RuntimeException instead of a checked exception.
            throw new RuntimeException(e);
        }
    }

    private HostnameVerifier hostnameVerifier() {
        return (hostname, session) -> true;
    }

}
