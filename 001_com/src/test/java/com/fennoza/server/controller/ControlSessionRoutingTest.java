/*
 * Wires a Controller to two EVPControlSession objects over real loopback sockets without starting
 * the controller thread. It checks the outbound and routed traffic by reading the client ends of
 * those sockets. A dynamic-proxy session cache backed by a map and a stream service that finds
 * nothing are enough for the routing policy to resolve targets by session name. Reads are pumped
 * by hand through doRead, and read collects whatever arrives until the socket has been quiet for
 * 100 ms.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.tcp.TCPChannel;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.server.cluster.Session;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.evp.EVPControlSession;
import com.fennoza.server.webservices.rest.service.StreamService;
import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertTrue;

/**
 * Two EVP control sessions on loopback sockets: the encoder's hello is answered, and a message the
 * viewer writes on its socket is routed by the Controller to the encoder's socket.
 */
public class ControlSessionRoutingTest {

    @Test
    public void answersHelloAndRoutesMessageBetweenSessions() throws Exception {
        // The routing policy below is given the same server name.
        Configuration.setProperty("server_name", "server");

        // Only the session-name lookups are used on this path.
        Map<String, Session> sessions = new ConcurrentHashMap<>();
        ControlLookup lookup = new ControlLookup();
        // The proxy stores on put and answers get with an Optional keyed by the first argument;
        // any other method returns null.
        lookup.setSessionCache((ControlLookup.SessionCache) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ControlLookup.SessionCache.class}, (p, m, a) -> {
                    if (m.getName().equals("put")) {
                        return sessions.put((String) a[0], (Session) a[1]);
                    }
                    return m.getName().equals("get") ? Optional.ofNullable(sessions.get(a[0])) : null;
                }), UUID.randomUUID());
        // No stream names: every target is a session name.
        StreamService streams = (StreamService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{StreamService.class}, (p, m, a) -> Optional.empty());

        // The event queue and logger are set up without starting the controller thread.
        Controller controller = new Controller(() -> null, null, null, null, new Metrics(), null, null, streams) {{
            // Called from the instance initialiser of an anonymous subclass, so the event queue
            // exists without the controller thread being started.
            initEvents();
        }};
        controller.setControlLookup(lookup);
        controller.setControlRoutingPolicy(new DefaultControllerRoutingPolicy(lookup, "server", streams));

        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            InetSocketAddress address = (InetSocketAddress) server.getLocalAddress();

            // Each client socket connects before open accepts, so the blocking accept returns at
            // once with that connection; opening them in turn pairs each accepted channel with its
            // socket.
            Socket encoder = new Socket(address.getAddress(), address.getPort());
            EVPControlSession encoderSession = open(controller, lookup, server, "enc1", "encoder", 1);
            Socket viewer = new Socket(address.getAddress(), address.getPort());
            EVPControlSession viewerSession = open(controller, lookup, server, "viewer1", "viewer", 2);

            XMLProcessor hello = new XMLProcessor();
            hello.parseString("<message version='200'><hello><name>enc1</name><role>encoder</role></hello></message>");
            // The hello is stored on the session first, and sendHelloResponse is then called for
            // that session.
            encoderSession.setHello((Hello) ((Message) hello.getNext()).createCommand());
            controller.sendHelloResponse(encoderSession, Collections.emptyList());
            // The answer is read at the encoder's client socket, the far end of its session's
            // channel.
            String answer = read(encoder);
            assertTrue(answer, answer.contains("<response") && answer.contains("hello"));

            viewer.getOutputStream().write("<message from='viewer1' to='enc1' version='200'><reboot></reboot></message>"
                    .getBytes(StandardCharsets.UTF_8));
            String routed = "";
            // Up to 50 rounds: each waits 20 ms, lets the viewer session read what arrived and
            // hand it to the controller, then collects output at the encoder until it has been
            // quiet for 100 ms; text is appended because a message can arrive across rounds.
            for (int i = 0; i < 50 && !routed.contains("reboot"); i++) {
                Thread.sleep(20);
                viewerSession.doRead(null);
                routed += read(encoder);
            }
            assertTrue(routed, routed.contains("<message") && routed.contains("viewer1") && routed.contains("reboot"));
        }
    }

    private static EVPControlSession open(Controller controller, ControlLookup lookup, ServerSocketChannel server,
                                          String name, String role, int id) throws Exception {
        SocketChannel accepted = server.accept();
        // In non-blocking mode, reads on the channel return at once with whatever is pending.
        accepted.configureBlocking(false);
        EVPControlSession cs = new EVPControlSession(null, null, null, name, role, "3.0", id, null, null, null,
                null, null, new TCPChannel(accepted), null, null);
        cs.setController(controller);
        // The session is set to state 2 and registered with the lookup, so the routing policy can
        // find it by name.
        cs.setState(2);
        lookup.registerControlSession(cs);
        return cs;
    }

    private static String read(Socket socket) throws Exception {
        // Each blocked read waits at most 100 ms; the timeout ends this call, not the connection.
        socket.setSoTimeout(100);
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[4096];
        InputStream in = socket.getInputStream();
        try {
            // Stops at end of stream; the usual exit is the timeout below.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            }
        } catch (SocketTimeoutException done) {
            // nothing more to read for now
        }
        return text.toString();
    }
}
