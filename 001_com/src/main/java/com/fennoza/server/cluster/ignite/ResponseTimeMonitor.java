/*
 * Timer task that measures how long each other cluster node takes to answer, by two routes, and
 * feeds the results to the metrics manager. On each run it takes the current server list and drops
 * the entry whose internal IP matches this node. For every remaining node it times an HTTPS GET
 * against the node's ping endpoint and, separately, a MessagePing sent through the injected
 * message sender. HTTP timings go to updateNodeResponseTime and messaging timings to
 * updateMessagingNodeResponseTime, with Long.MAX_VALUE recorded when a node could not be timed.
 * Each node is awaited before the next is probed, so a single run can spend up to five seconds per
 * silent node on the messaging check.
 */
package com.fennoza.server.cluster.ignite;

import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.MessagePing;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.metrics.MetricsManager;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collection;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;

public class ResponseTimeMonitor extends TimerTask {
    /**
     * Replies slower than this many milliseconds are logged at warn instead of info, in both the
     * HTTP and the messaging check.
     */
    public static final long HIGH_RESPONSE_THRESHOLD = 500L;
    /**
     * Longest wait, in milliseconds, for a messaging reply before the node is recorded as timed
     * out.
     */
    private static final long MESSAGE_RESPONSE_TIME_OUT = 5000L;
    Logger log;
    {
        // Assigned in an instance initializer, so it is set before the constructor body runs.
        log = Slf4jLoggerManager.getSystemLogger();
    }

    private final Client httpClient;
    private final Supplier<Collection<ServerInfo>> serverInfoSupplier;
    private final ClusterServer clusterServer;
    private final MetricsManager metricsManager;
    private final BiFunction<UUID, MessagePing, Future<MessagePing>> messageSender;

    public ResponseTimeMonitor(
            final Client httpClient,
            final Supplier<Collection<ServerInfo>> serverInfoSupplier,
            final ClusterServer clusterServer,
            final MetricsManager metricsManager,
            final BiFunction<UUID, MessagePing, Future<MessagePing>> messageSender) {

        this.httpClient = httpClient;
        this.serverInfoSupplier = serverInfoSupplier;
        this.metricsManager = metricsManager;
        this.clusterServer = clusterServer;
        this.messageSender = messageSender;
    }

    @Override
    public void run() {

        List<ServerInfo> other_servers = serverInfoSupplier.get()
                .stream()
                .filter(v -> !v.getInternalIp().equals(clusterServer.getServerInfo().getInternalIp()))
                .collect(Collectors.toList());

        // The stream is lazy and handles one element at a time, so each async HTTP check is
        // started and then immediately awaited by recordResponseTime before the next node's check
        // begins.
        other_servers.stream()
                .map(v -> CompletableFuture.supplyAsync(() -> this.getResponseTime(v)))
                .forEach(this::recordResponseTime);

        other_servers.stream()
                .map(v -> {
                    // The ping carries this node's UUID as sender, the target's UUID, a fresh
                    // random id and the send time; latency is later computed from the send and
                    // receive times carried back on the reply.
                    MessagePing ping = new MessagePing(clusterServer.getUUID(), v.getUuid(),
                            UUID.randomUUID(), System.currentTimeMillis());
                    return new MessagingResponseTime(ping,
                            messageSender.apply(ping.getTo(), ping),
                            v.getFriendlyName());
                })
                .forEach(this::recordMessagingResponseTime);
    }

    /**
     * Blocks without a timeout until the HTTP check finishes; getResponseTime catches exceptions
     * inside its own try block, so failures reaching this catch come from outside it, such as
     * interruption or the metrics update.
     */
    private void recordResponseTime(CompletableFuture<ResponseTime> futureResponseTime) {
        try {
            ResponseTime responseTime = futureResponseTime.get();
            this.metricsManager.updateNodeResponseTime(responseTime.nodeId,
                    responseTime.nodeName,
                    responseTime.responseTime);
        }catch(Exception e) {
            log.warn("Exception while processing response time check", e);
        }
    }

    private void recordMessagingResponseTime(MessagingResponseTime  messagingResponseTime) {
        try {

            // Waits at most MESSAGE_RESPONSE_TIME_OUT ms; a timeout is handled below by recording
            // Long.MAX_VALUE.
            MessagePing pong = messagingResponseTime.response.get(MESSAGE_RESPONSE_TIME_OUT, TimeUnit.MILLISECONDS);
            // Latency is receive time minus send time as carried on the reply, e.g. sent at 1000
            // and received at 1700 gives 700, which exceeds 500 and logs at warn.
            long responseTime = pong.getResponseReceivedTime() - pong.getSendTime();

            if(responseTime > HIGH_RESPONSE_THRESHOLD) {
                log.warn("ResponseTimeMonitor: high response time of {}ms detected on {} ", responseTime, pong.getTo());
            } else {
                log.info("ResponseTimeMonitor: response time for {} was {}ms ", pong.getTo(), responseTime);
            }

            this.metricsManager.updateMessagingNodeResponseTime(pong.getTo().toString(),
                    messagingResponseTime.nodeName, responseTime);

        }catch(TimeoutException e) {
            log.warn("Timeout while processing messaging response time check to {} - {} ",
                    messagingResponseTime.ping.getTo(), e.getMessage());
            // Long.MAX_VALUE marks the node as unanswered over messaging, the same value the HTTP
            // check reports when a node fails.
            this.metricsManager.updateMessagingNodeResponseTime(messagingResponseTime.ping.getTo().toString(),
                    messagingResponseTime.nodeName, Long.MAX_VALUE);
        }catch(InterruptedException | ExecutionException e) {
           // Interruption or a failed send is only logged; no metric is updated for this node on
           // this run.
           log.warn("Exception while processing messaging response time check for {} ",
                   messagingResponseTime.ping.getTo(), e);
        }
    }

    /**
     * Times one GET to the node's ping endpoint and returns the elapsed milliseconds, or
     * Long.MAX_VALUE if the call throws or answers with anything other than 200; non-200 replies
     * are not logged.
     */
    private ResponseTime getResponseTime(ServerInfo serverInfo) {
        long resp_time = Long.MAX_VALUE;
        ResponseTime responseTime = new ResponseTime(resp_time, serverInfo.getUuid().toString(), serverInfo.getFriendlyName());

        Response response = null;
        try {

                // The start and end stamps bracket only the blocking get call.
                final long start = System.currentTimeMillis();
                response = httpClient
                        .target("https://" + serverInfo.getInternalIp() + ":9443/rest/server/ping")
                        .request(MediaType.APPLICATION_JSON_TYPE)
                        .get();
                final long end = System.currentTimeMillis();

                if (response.getStatus() == Response.Status.OK.getStatusCode()) {

                    responseTime = new ResponseTime(end - start, serverInfo.getUuid().toString(), serverInfo.getFriendlyName());
                    if(responseTime.responseTime > HIGH_RESPONSE_THRESHOLD) {
                        log.warn("ResponseTimeMonitor: high response time of {}ms detected on {} ", responseTime.responseTime, serverInfo.getUuid());
                    } else {
                        log.info("ResponseTimeMonitor: response time for {} was {}ms ", serverInfo.getUuid(), responseTime.responseTime);
                    }
                }

        } catch (final Exception e) {
            Slf4jLoggerManager.getSystemLogger()
                    .info("Segmentation check: Couldn't reach node on {} https interface: {}", serverInfo.getInternalIp(), e.getMessage());
        } finally {
            // Closing the response releases its resources whether or not the status was 200.
            if (response != null) {
                response.close();
            }
        }

        return responseTime;
    }
}
