/*
 * Background daemon thread that regularly probes a REST URL and logs a full thread dump when the
 * API stays unavailable. run calls check repeatedly until terminate clears the running flag. Each
 * check makes up to three probes, a minute apart, and stops at the first success. A probe succeeds
 * only on HTTP 200 with a body exactly equal to the expected response.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.server.webservices.rest.util.SelfSignedSSLClient;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.stack.ThreadDumpUtil;

import java.util.function.IntConsumer;

import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;
import org.slf4j.Logger;

public class RestApiWatchdog extends Thread {
    /**
     * Milliseconds to sleep before each probe.
     */
    private static final int POOL_INTERVAL =  60000;

    private final Logger logger = Slf4jLoggerManager.getSystemLogger();
    private final IntConsumer exitFunction;
    private final String testUrl;
    private final String expResponse;
    private final TrustManager[] trustManagers;
    /**
     * volatile so that a terminate call from another thread is seen by the loop in run.
     */
    private volatile boolean running;

    public RestApiWatchdog(IntConsumer exitFunction, TrustManager[] trustManagers, String testUrl, String expResponse) {
        this.exitFunction = exitFunction;
        this.testUrl = testUrl;
        this.expResponse = expResponse;
        this.trustManagers = trustManagers;
        // As a daemon, this thread does not keep the JVM alive at shutdown.
        this.setDaemon(true);
    }

    @Override
    public void run() {
        running = true;
        while(running) {
            try {
                check();
            } catch (Exception e) {
                logger.error("Failed to check Rest API availability", e);
            }
        }
    }

    public void terminate() {
        running = false;
    }

    @SneakyThrows
    private void check() throws InterruptedException {
        for(int testNum = 0; testNum < 3; testNum++) {
            sleep(POOL_INTERVAL);

            // Checked after each sleep, so terminate takes effect within one interval and no
            // further probe is made.
            if(!running) return;

            if(isAPIAvailable()) {
                return;
            }
        }

        // Reached only after three failed probes, about three minutes. run then starts a fresh
        // cycle, so a lasting outage logs a dump about every three minutes.
        logger.error("Reset API is not available on local IP");

        logger.error("SYSTEM STACK TRACE:\n");
        logger.error(ThreadDumpUtil.getSystemStackTrace());
    }


    private boolean isAPIAvailable() {
        try {
            // A new client is built for each probe from the given trust managers.
            Client client = SelfSignedSSLClient.getSSLClient(trustManagers);

            WebTarget webTarget = client.target(testUrl);

            Invocation.Builder invocationBuilder = webTarget.request();

            Response response = invocationBuilder.get();

            if(response.getStatus() == Response.Status.OK.getStatusCode() && response.readEntity(String.class).equals(expResponse)) {
                return true;
            }

        } catch(Exception e) {
            logger.error("Failed to check Rest API availability", e);
        }
        return false;
    }
}
