// Stand-in for the Messaging Server library's com.digitalbarriers.ms.webhook.WebhookService: posts a
// web hook message to its URL over HTTP(S).
package com.digitalbarriers.ms.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WebhookService {

    public static class Config {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * The body of POST /ms/webhook.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WebhookMessage {
        @JsonProperty("url")
        public String url;
        @JsonProperty("content")
        public String content;
        @JsonProperty("content_type")
        public String contentType;
        @JsonProperty("certificate_check")
        public Boolean certificateCheck;
    }

    private volatile Config config = new Config();

    public void setConfig(Config config) {
        this.config = config;
    }

    public boolean isEnabled() {
        return config.isEnabled();
    }

    /**
     * Returns the HTTP status the web hook answered with.
     */
    public int post(WebhookMessage message) throws IOException, GeneralSecurityException {
        HttpURLConnection connection = (HttpURLConnection) new URL(message.url).openConnection();
        if (connection instanceof HttpsURLConnection && Boolean.FALSE.equals(message.certificateCheck)) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", message.contentType == null ? "text/plain" : message.contentType);
        byte[] body = (message.content == null ? "" : message.content).getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
