package com.fennoza.server.webservices.rest.rescueconsole;

import com.fennoza.server.Bootstrap;
import com.fennoza.server.NetworkUtils;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Polls the internal IP address configured for this appliance while the Rescue Console is running.
 * Once the address becomes available again, takes the rescue lock and shuts the @Bootstrap down so
 * that the server restarts normally.
 */
public class PollingIpAddressChecker {
    /**
     * A single worker thread keeps polls from overlapping. A poll that blocks on the lock delays
     * the later runs instead of running alongside them.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Two seconds, held as 2000 so that it matches the MILLISECONDS unit passed to
     * scheduleAtFixedRate.
     */
    private static final long POLL_PERIOD = TimeUnit.SECONDS.toMillis(2);
    private final Semaphore rescueInProgress;

    public PollingIpAddressChecker(Semaphore rescueInProgressLock) {
        executorService.scheduleAtFixedRate(this::poll, 0, POLL_PERIOD, TimeUnit.MILLISECONDS);
        this.rescueInProgress = rescueInProgressLock;
    }

    /**
     * The address counts as back when it is a local-host address or appears among the current
     * interface addresses. Taking the lock before shutdown waits until no other holder has it.
     */
    private void poll() {
        final String internalIp = Configuration.getProperty("internal_ip");
        try {
            if (NetworkUtils.isLocalHost(internalIp) || NetworkUtils.ips().contains(internalIp)) {
                rescueInProgress.acquire();
                Slf4jLoggerManager.getSystemLogger().warn("PollingIpAddressChecker:: Internal ip {} is now available. restarting  ", internalIp);
                Bootstrap.shutdown(0);

            } else {
                Slf4jLoggerManager.getSystemLogger().info("PollingIpAddressChecker:: Internal ip {} is not available  ", internalIp);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed. An exception escaping the task would cancel every
            // later scheduled run.
            Slf4jLoggerManager.getSystemLogger().info("PollingIpAddressChecker:: Exception while checking for internal ip {} ", internalIp, e );
        }
    }
}
