/*
 * Owns one started Process from construction on. While a reader thread per output stream fills the
 * shared log and status message, this thread waits for the exit, joins the readers, records the
 * outcome, clears running and then calls onDone. Other threads may poll the getters at any time,
 * which is why the shared fields are volatile or a StringBuffer.
 */
package com.fennoza.postgres.service.impl;

import com.fennoza.postgres.service.PgTaskMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches an external PostgreSQL tool until it exits. Both output streams are drained (the tools'
 * --progress lines arrive on stderr, separated by carriage returns, and the latest one is the
 * status message). When the process ends the outcome is recorded and onDone is called on the
 * watching thread.
 */
public class ExternalPgTaskMonitor extends Thread implements PgTaskMonitor {
    private static final Logger LOG = LoggerFactory.getLogger(ExternalPgTaskMonitor.class);

    private final Process process;
    private final String description;
    private final Consumer<PgTaskMonitor> onDone;
    private final StringBuffer log = new StringBuffer();
    private volatile String statusMessage = "";
    private volatile boolean running = true;
    private volatile boolean succeeded = false;

    public ExternalPgTaskMonitor(Process process, String description, Consumer<PgTaskMonitor> onDone) {
        super("PgTask " + description);
        this.process = process;
        this.description = description;
        this.onDone = onDone;
        // Daemon status must be set before start; start comes last so every final field is
        // assigned before run reads it.
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        // Both pipes are drained at once, because a tool blocked on a full unread pipe would never
        // let waitFor return.
        Thread stdOut = drain(process.getInputStream());
        Thread stdErr = drain(process.getErrorStream());
        try {
            int exitCode = process.waitFor();
            // Joining first puts the final output lines in the log ahead of the exit line.
            stdOut.join();
            stdErr.join();
            succeeded = exitCode == 0;
            log.append(String.format("%s exited with code %d%n", description, exitCode));
        } catch (InterruptedException e) {
            // Killed on interrupt; succeeded stays false and the readers are not joined.
            process.destroyForcibly();
            log.append(description).append(" was interrupted\n");
        } finally {
            running = false;
        }

        // A failing handler is logged rather than rethrown from this thread.
        try {
            onDone.accept(this);
        } catch (RuntimeException e) {
            LOG.error("PgFlock :: Completion handler for '{}' failed", description, e);
        }
    }

    private Thread drain(InputStream input) {
        Thread reader = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            try (Reader in = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                int c;
                while ((c = in.read()) != -1) {
                    // A carriage return ends a line too, so each --progress update becomes its own
                    // line; a CRLF pair leaves an empty line, which endLine skips.
                    if (c == '\r' || c == '\n') {
                        endLine(line);
                    } else {
                        line.append((char) c);
                    }
                }
            } catch (IOException e) {
                log.append("Error reading output: ").append(e.getMessage()).append('\n');
            }
            endLine(line);
        }, getName() + " output");
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    private void endLine(StringBuilder line) {
        if (line.length() > 0) {
            // Whichever stream finished a line last sets the status, trimmed, while the log keeps
            // the line untrimmed.
            statusMessage = line.toString().trim();
            log.append(line).append('\n');
            line.setLength(0);
        }
    }

    @Override
    public void terminate() {
        process.destroyForcibly();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    @Override
    public String getLog() {
        return log.toString();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }
}
