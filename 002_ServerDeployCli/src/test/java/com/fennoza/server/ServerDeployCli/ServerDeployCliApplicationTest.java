/*
 * Each test gets its own HttpServer on loopback port 9080, started before the test and stopped
 * after it. The server logs "METHOD URI" into requests, parses each POST body into posted and
 * answers GETs with fetched. Before any of that it answers 503 with no body as many times as
 * unavailable says. Most tests run the Spring Boot application in this JVM through cli and check
 * its captured output and what the server received. The bad-input test starts a child JVM instead,
 * because it must see the process's exit code.
 */
package com.fennoza.server.ServerDeployCli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command line run as users run it, against a stand-in for the server's install wizard on
 * localhost:9080 that answers each request and keeps what it was sent.
 */
class ServerDeployCliApplicationTest {

    private HttpServer wizard;
    private final List<String> requests = new ArrayList<>();
    private final List<Map<?, ?>> posted = new ArrayList<>();
    private String fetched = "{}";
    /**
     * Counts the 503 replies still to send; the check reads the value before decrementing it, so
     * with 1 the first request gets 503 and the second goes through.
     */
    private int unavailable;

    @BeforeEach
    void startWizard() throws Exception {
        // The port is fixed, so it must be free and no two tests may run at once; backlog 0 takes
        // the system default.
        wizard = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9080), 0);
        wizard.createContext("/rest/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (unavailable-- > 0) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod()))
                posted.add(new ObjectMapper().readValue(exchange.getRequestBody(), Map.class));
            else
                reply = fetched.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        wizard.start();
    }

    @AfterEach
    void stopWizard() {
        // A delay of 0 frees the port at once for the next test's server.
        wizard.stop(0);
    }

    /**
     * Captures everything the CLI prints, and restores System.out in finally even when the run
     * throws.
     */
    private static String cli(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            // Closing the returned context shuts the application down before the captured output
            // is read.
            SpringApplication.run(ServerDeployCliApplication.class, args).close();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    @Test
    void standaloneInitPostsALoopbackConfiguration() throws Exception {
        assertTrue(cli("-a", "init", "-n", "node1", "-t", "standalone", "-ep", "9400").contains("Server deployed successfully"));
        assertEquals(List.of("POST /rest/config"), requests);
        Map<?, ?> body = posted.get(0);
        assertEquals("127.0.0.1", body.get("internal_ip"));
        assertEquals("127.0.0.1", body.get("remote_ip"));
        assertEquals("node1", body.get("server_name"));
        assertEquals(true, body.get("cluster_capable_locked"));
        assertEquals(9400, body.get("encoder_port"));
    }

    @Test
    void initRetriesWhileTheWizardAnswersUnavailableWithNoBody() throws Exception {
        // The first POST gets 503, and the CLI sends the same POST again, which succeeds.
        unavailable = 1;
        assertTrue(cli("-a", "init", "-n", "node1", "-t", "standalone").contains("Server deployed successfully"));
        assertEquals(List.of("POST /rest/config", "POST /rest/config"), requests);
    }

    @Test
    void joinPostsTheFetchedJoinConfigurationOverItsOwn() throws Exception {
        fetched = "{\"db_choice\":\"DERBY\",\"app_db_url\":\"jdbc:derby://127.0.0.1:1527/EVDATA\"}";
        assertTrue(cli("-a", "join", "-n", "node2", "-c", "127.0.0.1", "-u", "admin", "-p", "p&w", "-i", "127.0.0.1", "-e", "127.0.0.1")
            .contains("Server deployed successfully"));
        // The password p&w arrives encoded as p%26w, and the node's configuration is fetched
        // before the POST.
        assertEquals(List.of("GET /rest/node/127.0.0.1?userName=admin&password=p%26w", "POST /rest/config"), requests);
        Map<?, ?> body = posted.get(0);
        assertEquals("127.0.0.1", body.get("join_ip"));
        // The fetched db_choice and app_db_url are carried into the posted body.
        assertEquals("DERBY", body.get("db_choice"));
        assertEquals("jdbc:derby://127.0.0.1:1527/EVDATA", body.get("app_db_url"));
    }

    @Test
    void initExternalDbPostsTheDatabaseSettings() throws Exception {
        cli("-a", "init-external-db", "-t", "enterprise", "-n", "node4", "-eda", "jdbc:postgresql://127.0.0.1:5432/postgres",
            "-edu", "pgadmin", "-edp", "pw", "-i", "127.0.0.1", "-e", "127.0.0.1");
        Map<?, ?> body = posted.get(0);
        assertEquals("POSTGRESQL_EX", body.get("db_choice"));
        assertEquals("jdbc:postgresql://127.0.0.1:5432/postgres", body.get("external_database_url"));
        assertEquals("pgadmin", body.get("external_database_username"));
        assertEquals("node4", body.get("server_name"));
        assertEquals("NETWORK_SERVER", body.get("cluster_node_roles"));
    }

    @Test
    void badInputPrintsUsageAndExitsWithOne() throws Exception {
        // Only the last case has six arguments, which selects the Invalid port message for 65536,
        // one above the highest TCP port; the others must print usage.
        for (String[] args : new String[][] {{"-a", "init"}, {"-a", "deploy", "-n", "x"}, {"-a", "pair", "-n", "x"}, {"-a", "init", "-n", "x", "-ep", "65536"}}) {
            List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ServerDeployCliApplication.class.getName()));
            cmd.addAll(List.of(args));
            // Stderr is merged in, so a message on either stream is read; reading all output
            // before waitFor keeps the child from blocking on a full pipe.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, p.exitValue(), out);
            assertTrue(out.contains(args.length == 6 ? "Invalid port" : "usage: java -jar ServerDeployCli"), out);
        }
        // None of the bad inputs reached the server.
        assertEquals(List.of(), requests);
    }
}
