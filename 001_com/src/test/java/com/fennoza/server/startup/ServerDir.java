/*
 * Owns one temporary server directory and every process started in it. The constructor creates the
 * directory with a logs folder and a logging.ini pointing there. start launches NetworkServer in
 * that directory with this JVM's Java, classpath and --add-opens options, passing the three free
 * ports as system properties. run waits for a switch to finish, call reaches the HTTP port and
 * retries while the server comes up, and read, write and config edit files in the directory. close
 * kills every process started and deletes the tree, so instances belong in try-with-resources.
 */
package com.fennoza.server.startup;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A server working directory: NetworkServer runs in it as its own process, as users start it, with
 * the web and database ports moved to free ones so runs never clash.
 */
final class ServerDir implements AutoCloseable {

    static final HttpClient HTTP = HttpClient.newHttpClient();

    final Path dir;
    /**
     * Ports are picked once per directory, so every process started from it uses the same three.
     */
    final int http = freePort(), https = freePort(), derby = freePort();
    private final List<Process> started = new ArrayList<>();

    ServerDir() throws IOException {
        dir = Files.createTempDirectory("server-dir");
        Files.createDirectories(dir.resolve("logs"));
        write("logging.ini", "directory= " + dir.resolve("logs") + "\n");
    }

    /** Starts NetworkServer with the switches given; its output goes to out.log. */
    Process start(String... switches) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
            .filter(a -> a.startsWith("--add-opens")).collect(Collectors.toList()));
        cmd.add("-Dcom.fennoza.server.web_manager_http_port=" + http);
        cmd.add("-Dcom.fennoza.server.web_manager_https_port=" + https);
        cmd.add("-Dcom.fennoza.server.derby_network_server_port=" + derby);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("com.fennoza.server.NetworkServer");
        cmd.addAll(List.of(switches));
        // stderr is merged into stdout and appended to out.log, so every process of this directory
        // writes to the same log.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("out.log").toFile())).start();
        started.add(p);
        return p;
    }

    /** Runs a switch to its end and returns the exit status. */
    int run(String... switches) throws Exception {
        Process p = start(switches);
        // A switch still running after 120 s fails the test; the process is left for close to
        // kill.
        if (!p.waitFor(120, TimeUnit.SECONDS))
            throw new AssertionError("still running: " + String.join(" ", switches));
        return p.exitValue();
    }

    /** GET or (with a body) POST on the server's HTTP port, retried until it answers. */
    HttpResponse<String> call(String path, String json) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + path));
        if (json != null)
            b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        // Only IOExceptions, such as a refused connection while the server starts, are retried:
        // 121 tries 500 ms apart, about a minute in all. Any HTTP status, error statuses included,
        // is returned at once.
        for (int i = 0; ; i++) {
            try {
                return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                if (i == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    boolean exists(String name) {
        return Files.exists(dir.resolve(name));
    }

    String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    void write(String name, String text) throws IOException {
        Files.writeString(dir.resolve(name), text);
    }

    /** One key of config.ini ("key = value" or "key= value" lines). */
    String config(String key) throws IOException {
        // The key goes into the pattern unescaped, and the first matching line wins; the result is
        // null when no line matches.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^" + key + " ?= ?(.*)$").matcher(read("config.ini"));
        return m.find() ? m.group(1).trim() : null;
    }

    /** Sets one key of config.ini. */
    void config(String key, String value) throws IOException {
        // Only existing lines for the key are rewritten, each in the "key= value" form; an absent
        // key leaves the file as it was.
        write("config.ini", read("config.ini").replaceAll("(?m)^" + key + " ?=.*$", key + "= " + value));
    }

    @Override
    public void close() throws IOException {
        started.forEach(Process::destroyForcibly);
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order visits children before their directories, so each directory is empty
            // by the time it is deleted; failed deletions are ignored.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed at once so the server
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
