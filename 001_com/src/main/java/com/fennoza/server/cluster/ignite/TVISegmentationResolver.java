/*
 * Decides, for Ignite's segmentation check, whether this node's segment should stay up or restart.
 * After a settle period, each isValidSegment call takes the known servers other than this one that
 * fail an Ignite ping and probes each over HTTPS through serverIsReachable. A reachable,
 * version-compatible peer means the cluster is split. This side yields if that peer has more
 * encoder sessions, then more nodes, then a greater UUID string, or on the third segmented check
 * in a row. When it yields, it stores the peer's internal IP as a hint that
 * getSegmentationResolutionHint exposes.
 */
package com.fennoza.server.cluster.ignite;

import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.webservices.rest.model.cluster.Reachable;
import com.fennoza.server.webservices.rest.util.SelfSignedSSLClient;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.plugin.segmentation.SegmentationResolver;

public class TVISegmentationResolver implements SegmentationResolver {

    private final ClusterServer m_cluster_server;
    private final ControlLookup m_control_lookup;
    /**
     * Cleared at the start of every check and set only when a check returns false, so it describes
     * the latest decision alone.
     */
    private String segmentationResolutionHint;
    private final Client httpClient;
    private final Supplier<Collection<ServerInfo>> m_server_info_supplier;
    /**
     * Both values are in milliseconds, because they are compared against
     * System.currentTimeMillis().
     */
    private final long SETTLE_PERIOD;
    private final long START_TIME;
    /**
     * Counts consecutive checks that found a reachable peer outside the cluster. It goes back to 0
     * on any check that finds none.
     */
    private int m_detected_segmentation_count = 0;
    /**
     * Local and minimum versions are turned into numbers once, so each probe can compare them with
     * the remote values.
     */
    private final int m_version;
    private final int m_minimum_version;

    public TVISegmentationResolver(final long startTime,
                                   final long settlePeriod,
                                   final ClusterServer cluster_server,
                                   final ControlLookup control_lookup,
                                   final Supplier<Collection<ServerInfo>> server_info_supplier,
                                   final String version,
                                   final String minimum_version) {
        SETTLE_PERIOD = settlePeriod;
        START_TIME = startTime;
        m_cluster_server = cluster_server;
        m_control_lookup = control_lookup;
        m_version = VersionCompare.versionToNumber(version);
        m_minimum_version = VersionCompare.versionToNumber(minimum_version);
        // A single client is built here and reused for every HTTPS probe made by this resolver.
        httpClient = SelfSignedSSLClient.getAllTrustingSSLClient();
        m_server_info_supplier = server_info_supplier;
    }

    @Override
    public boolean isValidSegment() {

        // Clearing first stops an address recorded by an earlier restart decision from still
        // showing after a valid result.
        segmentationResolutionHint = null;

        long now = System.currentTimeMillis();
        // Inside the settle window the segment is always valid and nothing is probed. For example,
        // with start 1000, settle 60000 and now 30000, the gap is 29000, which is below 60000, so
        // it returns true.
        if (now - START_TIME < SETTLE_PERIOD) {
            return true;
        }

        // This server is dropped by matching internal IP, so it never probes itself.
        Collection<ServerInfo> other_servers = m_server_info_supplier.get()
                                                                     .stream()
                                                                     .filter(v -> !v.getInternalIp()
                                                                                    .equals(m_cluster_server.getServerInfo()
                                                                                                            .getInternalIp()))
                                                                     .collect(Collectors.toList());

        Slf4jLoggerManager.getSystemLogger().info("Segmentation check: -- other_servers size - {} ", other_servers.size());

        long sessions = m_control_lookup.getNumLocalEncoderSessions();
        int nodes = m_cluster_server.getClusterNodeCount();

        boolean isSegmentedCluster = false;
        boolean recoverableSegment = false;
        ServerInfo segmentToRecover = null;

        // Look for nodes that are not in the cluster but are still reachable over https.
        for (ServerInfo info : other_servers) {
            // A node that answers the Ignite ping is still in the cluster, so it is no evidence of
            // a split.
            if (m_cluster_server.pingNode(info.uuid)) {
                continue;
            }

            Reachable reachable = serverIsReachable(info.getInternalIp());
            if (!reachable.isReachable()) {
                continue;
            }

            // If no peer meets the recoverable test, the loop runs to the end and this keeps the
            // last reachable peer found.
            segmentToRecover = info;
            isSegmentedCluster = true;

            // The segment is recoverable if the other side has more sessions, or as many sessions
            //      and more nodes, or as many of both and a greater id.
            Slf4jLoggerManager.getSystemLogger().info("Segmentation check: -- we are segmented ");
            Slf4jLoggerManager.getSystemLogger().info("Segmentation check: -- address - {} is reachable but not in the cluster ", info.getFriendlyName());
            Slf4jLoggerManager.getSystemLogger().info("Segmentation check:  -- remote sessions - {}, local sessions() - {}  ", reachable.getSessions(), m_control_lookup.getNumLocalViewerSessions());
            Slf4jLoggerManager.getSystemLogger().info("Segmentation check -- remote nodes - {},  local nodes  - {}  ", reachable.getNodes(), m_cluster_server.getClusterNodeCount());
            Slf4jLoggerManager.getSystemLogger().info("Segmentation check -- is my id greater than the other nodes?  {}  ", reachable.getUuid().compareTo(m_cluster_server.getUUID().toString()) > 0);

            // Ties fall through in order. With remote and local both at 5 sessions and 3 nodes,
            // the result depends only on whether the remote UUID string sorts after the local one.
            if ((reachable.getSessions() > sessions) ||
                    (reachable.getSessions() == sessions && reachable.getNodes() > nodes) ||
                    (reachable.getSessions() == sessions
                     && reachable.getNodes() == nodes
                     && reachable.getUuid().compareTo(m_cluster_server.getUUID().toString()) > 0)) {

                recoverableSegment = true;
                Slf4jLoggerManager.getSystemLogger().info("recoverable segmentation detected, {} is reachable but not currently in the cluster", info.getFriendlyName());
                break;
            }
        }

        if (isSegmentedCluster) {
            m_detected_segmentation_count++;

            // For a peer that never meets the recoverable test, the first two checks in a row keep
            // the segment (count 1 and 2). The third raises the count to 3, which is above 2, so
            // it restarts.
            if (recoverableSegment || m_detected_segmentation_count > 2) {
                Slf4jLoggerManager.getSystemLogger().info("Segmentation check: -- decided this segment should restart ");

                // I can now be recovered, restart
                segmentationResolutionHint = segmentToRecover.getInternalIp();
                return false;
            } else {
                Slf4jLoggerManager.getSystemLogger().info("Segmentation check: -- decided this segment should stay connected ");
            }
        } else {
            m_detected_segmentation_count = 0;
            Slf4jLoggerManager.getSystemLogger().info("Segmentation check: -- not segmented");
        }

        return true;
    }


    /**
     * Sends a GET to /rest/cluster/alive on port 9443, passing the local version. The reachable
     * flag is set only on a 200 reply, and depends on the fields and version checks below. On any
     * other status or an exception, it returns the freshly constructed Reachable unchanged.
     */
    public Reachable serverIsReachable(final String internalIp) {
        Response response = null;
        Reachable reachable = new Reachable();

        try {
            response = httpClient
                    .target("https://" + internalIp + ":9443" + "/rest/cluster/alive")
                    .queryParam("version", VersionInfo.getVersion())
                    .request(MediaType.APPLICATION_JSON_TYPE).get();

            if (response.getStatus() == Status.OK.getStatusCode()) {
                reachable = response.readEntity(Reachable.class);

                // A reply without a version, a minimum version or a required-features value is
                // treated as unreachable.
                if (StringUtils.isEmpty(reachable.getVersion()) ||
                        StringUtils.isEmpty(reachable.getMinimumVersion()) ||
                        reachable.getRequiredFeatures() == null) {
                    reachable.setReachable(false);
                } else {

                    int remoteVersion = VersionCompare.versionToNumber(reachable.getVersion());
                    int remoteMinVersion = VersionCompare.versionToNumber(reachable.getMinimumVersion());

                    // Compatibility must hold both ways: the remote version is at least our
                    // minimum, and our version is at least the remote minimum.
                    reachable.setReachable(remoteVersion >= m_minimum_version &&
                            m_version >= remoteMinVersion &&
                            // the remote server must not require any features
                            StringUtils.isEmpty(reachable.getRequiredFeatures()));
                }
            }

        } catch (final Exception e) {
            // Failures are logged and swallowed, so a dead peer only lowers the count of evidence
            // and never aborts the check.
            Slf4jLoggerManager.getSystemLogger().info("Segmentation check: Couldn't reach node on {} https interface: {}", internalIp, e.getMessage());
        } finally {
            // The response is closed on every path, including after a failed read, so the
            // connection is released.
            if (response != null) {
                response.close();
            }
        }
        Slf4jLoggerManager.getSystemLogger().info("Segmentation check: node with address {} is {}reachable on https interface.",
                internalIp, reachable.isReachable() ? "" : "not ");

        return reachable;
    }

    /**
     * Empty while in the settle window and after any check that returned true.
     */
    public Optional<String> getSegmentationResolutionHint() {
        return Optional.ofNullable(segmentationResolutionHint);
    }
}
