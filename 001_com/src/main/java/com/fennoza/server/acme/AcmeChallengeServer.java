/*
 * Runs a JDK HttpServer only while HTTP-01 tokens are pending. addChallenge records a token and
 * starts the server on first use. The request handler looks each requested token up in the shared
 * map. removeChallenge drops the token and stops the server once the map is empty. Both methods
 * synchronize on the single instance, so a start and a stop never overlap.
 */
package com.fennoza.server.acme;

import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers ACME HTTP-01 challenges: while a challenge is pending it serves
 * http://&lt;domain&gt;/.well-known/acme-challenge/&lt;token&gt; on port 80 with the key
 * authorization, and it stops listening when no challenge is left.
 */
public class AcmeChallengeServer
{
    public static final int HTTP_PORT = 80;
    private static final String CHALLENGE_PATH = "/.well-known/acme-challenge/";
    /**
     * Single shared instance, so every pending challenge goes through one listener on port 80.
     */
    private static final AcmeChallengeServer INSTANCE = new AcmeChallengeServer();

    /**
     * Concurrent map because the server's handler threads read tokens while add and remove change
     * the map.
     */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    /**
     * Null while no challenge is pending; read and written only inside the synchronized methods.
     */
    private HttpServer server;

    private AcmeChallengeServer()
    {
    }

    public static AcmeChallengeServer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Only the first pending token creates and starts the server; later tokens only join the map.
     * If port 80 cannot be bound, HttpServer.create throws IOException.
     */
    public synchronized void addChallenge(String token, String authorization) throws IOException
    {
        challenges.put(token, authorization);
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
            server.createContext(CHALLENGE_PATH, exchange -> {
                // The token is the path after the context prefix:
                // "/.well-known/acme-challenge/abc" gives "abc".
                String requested = exchange.getRequestURI().getPath().substring(CHALLENGE_PATH.length());
                String content = challenges.get(requested);
                byte[] body = (content == null ? "" : content).getBytes(StandardCharsets.US_ASCII);
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                // An unknown token gets 404 with length -1, which means no response body; a known
                // token gets 200 with the exact byte count.
                exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : body.length);
                if (content != null)
                {
                    try (OutputStream out = exchange.getResponseBody())
                    {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
            Slf4jLoggerManager.getSystemLogger().info("ACME challenge server listening on port {}", HTTP_PORT);
        }
    }

    public synchronized void removeChallenge(String token)
    {
        challenges.remove(token);
        if (challenges.isEmpty() && server != null)
        {
            // stop(0) closes without waiting for open exchanges. Clearing the field lets the next
            // addChallenge create a fresh server.
            server.stop(0);
            server = null;
        }
    }
}
