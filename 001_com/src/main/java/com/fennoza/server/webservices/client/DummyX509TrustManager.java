/*
 * Trust manager whose check methods return without examining the certificate chain or the auth
 * type, and which reports no accepted issuers; AbstractRestClient installs it in its SSL context.
 */
package com.fennoza.server.webservices.client;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class DummyX509TrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(final X509Certificate[] cert, final String s) {
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] cert, final String s) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
