/*
 * Exposes the cluster management REST API under /cluster. It covers the join handshake data and
 * port checks, the shared tag list, the PostgreSQL database flock, cluster node listing, update,
 * removal and fencing, and load balancing settings. Database changes are sent as messages to the
 * flock leader through PgFlockFactory's messaging service, and flock membership is read from
 * PgManagementDao. Node and server changes go through the injected ClusterServer and
 * ClusterNodeDAO, and successful server changes are then broadcast by the Controller. Node updates
 * that target another node are forwarded to that node's own REST API over HTTPS, pinned to its web
 * API certificate.
 */
package com.fennoza.server.webservices.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE;

import com.codahale.metrics.Histogram;
import com.digitalbarriers.utils.rest.RestErrorException;
import com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider;
import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgClusterStatus;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.bean.flock.PgFlockInfo;
import com.fennoza.postgres.bean.message.AddStandbyClusterMessage;
import com.fennoza.postgres.bean.message.AddToAclClusterMessage;
import com.fennoza.postgres.bean.message.EditClusterFenceStateMessage;
import com.fennoza.postgres.bean.message.EditClusterMessage;
import com.fennoza.postgres.bean.message.EditFlockConfigMessage;
import com.fennoza.postgres.bean.message.RemoveStandbyClusterMessage;
import com.fennoza.postgres.constants.flock.PgFlockClusterStatus;
import com.fennoza.postgres.constants.flock.PgFlockStatus;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.error.cluster.PGFlockTimeoutException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.ConfigureServer;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.UUID;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.cluster.ClusterSyncService;
import com.fennoza.server.cluster.Port;
import com.fennoza.server.cluster.PortPurpose;
import com.fennoza.server.cluster.PortType;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.cluster.TviEndpoint;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.configuration.policy.definitions.PreferredServersPolicyDefinition;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.metrics.MetricsManager;
import com.fennoza.server.webservices.data.Threshold;
import com.fennoza.server.webservices.rest.filters.NoJWTAuth;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.CheckPort;
import com.fennoza.server.webservices.rest.model.ClusterNodeInfo;
import com.fennoza.server.webservices.rest.model.ClusterNodeStatus;
import com.fennoza.server.webservices.rest.model.ClusterStatus;
import com.fennoza.server.webservices.rest.model.ClusterStatusInfo;
import com.fennoza.server.webservices.rest.model.UpdatableAddressPortType;
import com.fennoza.server.webservices.rest.model.UpdatableServerInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.util.ClusterUtil;
import com.fennoza.server.webservices.rest.util.SelfSignedSSLClient;
import com.fennoza.utils.OSUtils;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.events.StatusMonitor;
import com.fennoza.utils.inet.InetAddressUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.querydsl.core.QueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the endpoints used to both join a cluster as well as the endpoints which allow a user to list nodes in a cluster and manage
 * the cluster's nodes and databases.
 */
@RequestScoped
@Path("/cluster")
public class ClusterResource
{
    /**
     * Timeout passed to every sendToLeaderSync call in this class and printed in the timeout
     * warnings.
     */
    private static final long FLOCK_MESSAGE_TIMEOUT = 10000L;

    /**
     * The injected fields are filled per request, since the resource is request scoped; the Jetty
     * server is kept only so that updateNode can schedule a shutdown after a change that needs a
     * restart.
     */
    @Context
    private Server server;

    @Context
    private ClusterNodeDAO clusterNodeDAO;

    @Context
    private Controller m_controller;

    @Context
    private ClusterServer m_cluster_server;

    @Context
    private ControlLookup m_control_lookup;

    @Context
    private StreamLookup m_stream_lookup;


    @Context
    private ServerSettingDAO serverSettingDAO;

    @Context
    private MetricsManager metricsManager;

    /**
     * Used in milliseconds for the check-port socket's connect and read timeouts and for the
     * Jersey client's connect and read timeouts when a node update is forwarded, so each of these
     * waits at most 5 seconds.
     */
    private static final int REST_CONNECT_TIMEOUT = 5000;

    /**
     * Returns the settings a joining node needs. It answers 503 unless cluster_capable or
     * test_mode is "true", and 400 when the caller's version fails
     * ClusterUtil.checkCompatibleVersion, so incompatible nodes get no configuration.
     */
    @GET
    @Produces(APPLICATION_JSON)
    @Path("/join-config/v2")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Map<String, Object> getJoinConfig(@QueryParam("version") String version_string)
    {
        if (!(Boolean.parseBoolean(Configuration.getProperty("cluster_capable"))
                || Boolean.parseBoolean(Configuration.getProperty("test_mode")))) {
            throw RestErrorException.build(SERVICE_UNAVAILABLE, "clustering_disabled");
        }
        //If the controller doesn't match the right version, no dice.
        if (!ClusterUtil.checkCompatibleVersion(version_string)) {
            throw RestErrorException.build(BAD_REQUEST, "incompatible_version");
        }

        Map<String, Object> configuration = new HashMap<>();

        configuration.put("server_uuid", UUID.getServerUUID().toString());
        // Boolean.valueOf yields false when allow_secure_tcp is unset or holds anything other than
        // "true".
        configuration.put("encryption", Boolean.valueOf(Configuration.getProperty("allow_secure_tcp")));
        configuration.put("join_internal_ip", Configuration.getProperty("internal_ip"));
        configuration.put("cluster_type", Boolean.parseBoolean(Configuration.getProperty("enterprise")) ? "enterprise" : "standard");
        // Each extra join parameter is copied as the raw property string, which is null when the
        // property is unset.
        ConfigureServer.JOIN_CLUSTER_PARAMS.forEach(p -> configuration.put(p, Configuration.getProperty(p)));
        return configuration;
    }

    /**
     * Probes a host and port by sending a fresh salt, prefixed by its length, and requiring the
     * remote end to echo exactly the same bytes back. Any IOException, including a connect or read
     * timeout, is answered with 503 failed_read, and a matching echo gives 204.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("/check-port")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response checkPort(final CheckPort check_port_msg)
    {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(check_port_msg.getIp(), check_port_msg.getPort()), REST_CONNECT_TIMEOUT);
            // Sets a read timeout so a peer that accepts the connection but never replies cannot
            // block the request thread.
            socket.setSoTimeout(REST_CONNECT_TIMEOUT);
            OutputStream outputStream = socket.getOutputStream();
            byte[] random = PasswordUtils.generateSalt();

            InputStream inputStream = socket.getInputStream();

            // write(int) sends only the low 8 bits, so the length prefix is a single byte.
            outputStream.write(random.length);
            outputStream.write(random);
            outputStream.flush();

            byte[] check = new byte[random.length];
            // Reads until the buffer is full, because one read may return fewer bytes than asked;
            // a negative count ends the request with read_failed.
            for (int offset = 0; offset < check.length;) {
                int read;
                if ((read = IOUtils.read(inputStream, check, offset, check.length - offset)) < 0) {
                    throw RestErrorException.build(BAD_REQUEST, "read_failed");
                }
                offset += read;
            }
            if (!Arrays.equals(random, check)) {
                throw RestErrorException.build(BAD_REQUEST, "bad_remote");
            }
        } catch (IOException ignored) {
            throw RestErrorException.build(SERVICE_UNAVAILABLE, "failed_read");
        }

        return Response.noContent().build();
    }

    /**
     * Returns the tag list stored in server settings; addTag, deleteTag and updateNode all build
     * on this method, so a SQLException here surfaces to them as a db_error RestErrorException.
     */
    @GET
    @Path("/tags")
    @Produces(APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MONITOR_ENCODERS, targetType = TargetType.SYSTEM)
    public List<String> getTags()
    {
        try {
            return serverSettingDAO.getTags();
        } catch (SQLException ex) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to load available tags", ex);
            throw RestErrorException.build(INTERNAL_SERVER_ERROR, "db_error");
        }
    }

    /**
     * Adds a tag to the stored list and returns the list as saved. Tags longer than MAX_TAG_LENGTH
     * are refused with 400 before any database access.
     */
    @POST
    @Path("/tags/{tag}")
    @Produces(APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public List<String> addTag(@PathParam("tag") String tag)
    {
        if (tag.length() > PreferredServersPolicyDefinition.MAX_TAG_LENGTH) {
            throw RestErrorException.build(BAD_REQUEST, "Tags can be at most " + PreferredServersPolicyDefinition.MAX_TAG_LENGTH + " characters long");
        }
        try {
            List<String> tags = getTags();
            // Adding an existing tag leaves the list unchanged, so the call is idempotent and the
            // stored list gets no duplicates.
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
            return serverSettingDAO.setTags(tags);
        } catch (Exception ex) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to set available tags", ex);
            throw RestErrorException.build(INTERNAL_SERVER_ERROR, "db_error");
        }
    }

    /**
     * Removes a tag from the stored list and from every server that carries it, then returns the
     * saved list. A tag that is not present leaves the list unchanged.
     */
    @DELETE
    @Path("/tags/{tag}")
    @Produces(APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public List<String> deleteTag(@PathParam("tag") String tag)
    {
        try {
            List<String> tags = getTags();
            tags.remove(tag);
            m_cluster_server.getServers().forEach(si -> {
                Set<String> serverTags = si.getTags();
                // Set.remove returns true only when the tag was there, so updateServerInfo is
                // called only for servers whose tags actually changed.
                if (serverTags.remove(tag)) {
                    si.setTags(serverTags);
                    m_cluster_server.updateServerInfo(si);
                }
            });
            return serverSettingDAO.setTags(tags);
        } catch (Exception ex) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to set available tags", ex);
            throw RestErrorException.build(INTERNAL_SERVER_ERROR, "db_error");
        }
    }

    /**
     * Asks the flock leader to add a standby database. The message carries the cluster config and
     * the ACL entries for its IP, and the method answers 200 once sendToLeader returns.
     */
    @POST
    @Path("/database")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response addDatabase(final PgClusterConfig config)
    {
        // Only the exact string "localhost" is refused here, with a PgFlockConfigException.
        if ("localhost".equals(config.getIp())) {
            throw new PgFlockConfigException("Invalid IP Address");
        }
        AddStandbyClusterMessage addStandbyClusterMessage = new AddStandbyClusterMessage();
        addStandbyClusterMessage.setCluster(config);
        addStandbyClusterMessage.setAcls(PgFlockFactory.getAclsFor(config.getIp()));
        PgFlockFactory.getMessagingService().sendToLeader(addStandbyClusterMessage);
        return Response.ok().build();
    }

    /**
     * Applies an edit to a database that is the leader or one of the standbys. The edit is sent
     * synchronously and gives 204 on success, 500 on timeout and 404 for an unknown id.
     */
    @PUT
    @Path("/database/{id}")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response updateDatabase(@PathParam("id") String id, final EditClusterMessage editClusterMessage)
    {
        // isFlockMember throws PgFlockConfigException if closing the DAO fails; this method does
        // not catch it.
        if (isFlockMember(id)) {
            editClusterMessage.setClusterId(id);
            try {
                PgFlockFactory.getMessagingService().sendToLeaderSync(editClusterMessage, FLOCK_MESSAGE_TIMEOUT);
                return Response.noContent().build();
            } catch (PGFlockTimeoutException ignored) {
            }
            Slf4jLoggerManager.getSystemLogger().warn("FlockConfig message timed out. timeout={}", FLOCK_MESSAGE_TIMEOUT);
            return Response.serverError().build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Removes a standby database from the flock and deletes its stored status. Only standbys are
     * searched, so the leader's id gets a 404.
     */
    @DELETE
    @Path("/database/{id}")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response deleteDatabase(@PathParam("id") String serverId)
    {
        PgManagementDao flockManagementDao = PgFlockFactory.getFlockManagementDao();
        PgFlockConfig flockConfig = flockManagementDao.getFlockConfig();
        //find the standby config with the given id
        Optional<PgClusterConfig> pgClusterConfig = flockConfig.getStandbys().stream()
                .filter(standby -> standby.getId().equals(serverId))
                .findFirst();

        if (pgClusterConfig.isPresent()) {
            PgClusterConfig clusterConfig = pgClusterConfig.get();
            // Other databases that share the IP of the one being removed
            List<PgClusterConfig> standbys = flockConfig.getStandbys().stream()
                    .filter(c -> !c.getId().equals(clusterConfig.getId()))
                    .filter(c -> c.getIp().equals(clusterConfig.getIp()))
                    .collect(Collectors.toList());
            // The leader is not in getStandbys, so it is checked on its own and counted when it
            // shares the IP with the standby being removed.
            if (!flockConfig.getLeader().getId().equals(clusterConfig.getId()) && flockConfig.getLeader().getIp().equals(clusterConfig.getIp())) {
                standbys.add(flockConfig.getLeader());
            }

            RemoveStandbyClusterMessage removeStandbyClusterMessage = new RemoveStandbyClusterMessage();
            removeStandbyClusterMessage.setClusterId(clusterConfig.getId());
            if (standbys.isEmpty()) {
                removeStandbyClusterMessage.setAcls(PgFlockFactory.getAclsFor(clusterConfig.getIp()));
            }
            PgFlockFactory.getMessagingService().sendToLeader(removeStandbyClusterMessage);
            flockManagementDao.deleteStatus(serverId);
            return Response.noContent().build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Changes the fenced state of a flock database, refusing with 400 when no other database would
     * stay online. A timeout is logged and still answered with 204, an unknown id gives 404, and a
     * PgFlockConfigException gives 500.
     */
    @POST
    @Path("/database/{id}/fenced")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response fenceDatabase(@PathParam("id") String id, final EditClusterFenceStateMessage message)
    {
        try {
            if (isFlockMember(id)) {
                PgFlockInfo flockInfo = PgFlockFactory.getFlockInfo();
                if (!isOtherDBOnline(flockInfo.getClusters(), id)) {
                    throw RestErrorException.build(BAD_REQUEST, "cannot_fence_the_last_node");
                }
                Slf4jLoggerManager.getSystemLogger().info("Setting database {} to fenced={}", id, message.isFenced());

                message.setClusterId(id);
                try {
                    PgFlockFactory.getMessagingService().sendToLeaderSync(message, FLOCK_MESSAGE_TIMEOUT);
                } catch (PGFlockTimeoutException ignored) {
                    Slf4jLoggerManager.getSystemLogger().warn("EditClusterFenceStateMessage timed out. timeout={}", FLOCK_MESSAGE_TIMEOUT);
                }

                return Response.noContent().build();
            }
            Slf4jLoggerManager.getSystemLogger().error("Bad database ID in fence request: {}", id);
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (PgFlockConfigException ex) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Sends a flock configuration edit to the leader and waits up to FLOCK_MESSAGE_TIMEOUT. A
     * timeout is only logged, so the caller gets 204 either way.
     */
    @POST
    @Path("/flock")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response configureFlock(final EditFlockConfigMessage editFlockConfigMessage)
    {
        try {
            PgFlockFactory.getMessagingService().sendToLeaderSync(editFlockConfigMessage, FLOCK_MESSAGE_TIMEOUT);
        } catch (PGFlockTimeoutException ignored) {
            Slf4jLoggerManager.getSystemLogger().warn("EditFlockConfigMessage timed out. timeout={}", FLOCK_MESSAGE_TIMEOUT);
        }
        return Response.noContent().build();
    }

    /**
     * Returns the server set held by ClusterServerProvider.get().
     */
    @GET
    @Produces(APPLICATION_JSON)
    @Path("/server-list")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Set<ServerInfo> listServers()
    {
        return ClusterServerProvider.get().getServers();
    }

    /**
     * Updates the stored addresses of a server's control ports. It returns 202 after the change is
     * saved and broadcast, 404 for an unknown UUID, and 500 on a QueryException.
     */
    @PUT
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    @Path("/server-list/{serverUUID}")
    public Response updateServer(@PathParam("serverUUID") String serverUUID, UpdatableServerInfo updatableServerInfo)
    {
        try {
            // Validation runs before the database lookup, so a bad address is rejected even when
            // the UUID is unknown.
            validateUpdateRequest(updatableServerInfo);

            // Attempt to load a server with the given UUID
            ServerInfo serverInfo = clusterNodeDAO.get(java.util.UUID.fromString(serverUUID))
                    .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "server_not_found"));


            // Only the addresses of the matching control ports are updated
            if (updatableServerInfo.getControlPorts() != null) {
                // For each requested port, only the first existing control port with the same type
                // gets the new address; a type the server lacks is ignored, so no ports are added
                // or removed.
                updatableServerInfo.getControlPorts()
                        .forEach(updatablePort -> serverInfo.getControlPorts().stream()
                                .filter(port -> Objects.equals(port.getType(), updatablePort.getType()))
                                .findFirst()
                                .ifPresent(port -> port.setAddress(updatablePort.getAddress())));
            }

            m_cluster_server.updateServerInfo(serverInfo);
        } catch (QueryException e) {
            return Response.serverError().build();
        }


        // The broadcast runs only after updateServerInfo succeeded, because a QueryException has
        // already returned 500.
        m_controller.broadcastServerUpdate();

        return Response.accepted().build();
    }

    /**
     * Requires every given control port address to be an IPv4 literal. IPv6 is checked first so it
     * gets its own ipv6_not_supported error, and anything else that is not IPv4, such as a
     * hostname, gives invalid_ip.
     */
    private void validateUpdateRequest(UpdatableServerInfo updatableServerInfo)
    {
        if (updatableServerInfo.getControlPorts() != null) {
            for (UpdatableAddressPortType controlPort : updatableServerInfo.getControlPorts()) {
                if (InetAddressUtils.isIPv6Address(controlPort.getAddress())) {
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "ipv6_not_supported");
                }
                if (!InetAddressUtils.isIPv4Address(controlPort.getAddress())) {
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_ip");
                }
            }
        }
    }

    /**
     * Liveness probe that needs no JWT. It fails with 500 deadlock when StatusMonitor reports a
     * problem and with 400 when the caller's version is empty or older than 8.0.0 as ranked by
     * VersionCompare.versionToNumber, so a caller at 7.9.1 is refused. Otherwise it reports
     * cluster uptime, UUID, node count, local encoder session count and this server's version.
     */
    @NoJWTAuth
    @GET
    @Produces(APPLICATION_JSON)
    @Path("/alive")
    public Map<String, Object> alive(@QueryParam("version") String ctrl_version) throws InterruptedException
    {
        if (!StatusMonitor.getInstance().checkAlive()) {
            throw RestErrorException.build(INTERNAL_SERVER_ERROR, "deadlock");
        }

        if (StringUtils.isEmpty(ctrl_version) || VersionCompare.versionToNumber(ctrl_version) < VersionCompare.versionToNumber("8.0.0")) {
            throw RestErrorException.build(BAD_REQUEST, "bad_version_supplied");
        }

        Map<String, Object> json = new HashMap<>();
        json.put("alive", m_cluster_server.getClusterUptime());
        json.put("uuid", m_cluster_server.getUUID());
        json.put("nodes", m_cluster_server.getClusterNodeCount());
        json.put("sessions", m_control_lookup.getNumLocalEncoderSessions());
        json.put("version", VersionInfo.getVersion());
        json.put("minimumVersion", "8.0.0");
        json.put("requiredFeatures", "");

        return json;
    }

    /**
     * Builds the cluster status report. Clustering is supported only on a 64-bit OS, a database
     * other than DERBY and no standalone lock; otherwise every failing condition adds its own
     * reason, so a 32-bit DERBY install lists both BITNESS and DATABASE.
     */
    @GET
    @Produces(APPLICATION_JSON)
    @Path("/status")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public ClusterStatusInfo getStatus()
    {
        ClusterStatusInfo statusInfo = new ClusterStatusInfo();

        boolean x64 = OSUtils.is64Bit();
        boolean postgres = !Configuration.getProperty("db_choice").equals("DERBY");
        boolean standaloneLocked = Boolean.valueOf(Configuration.getProperty("cluster_capable_locked"));

        if (x64 && postgres && !standaloneLocked) {
            statusInfo.setSupported(true);
            statusInfo.setEnabled(Boolean.valueOf(Configuration.getProperty("cluster_capable")));
            statusInfo.setLocalNodeRoles(Configuration.getProperty("cluster_node_roles"));
            try {
                List<ClusterNodeInfo> node_info_list = m_cluster_server.getClusterNodeInfo();
                statusInfo.setNodes(node_info_list);

                // A single node that is not ONLINE makes the cluster DEGRADED; an empty node list
                // matches nothing and is reported HEALTHY.
                if (node_info_list.stream().anyMatch(node -> node.getStatus() != ClusterNodeStatus.ONLINE)) {
                    statusInfo.setStatus(ClusterStatus.DEGRADED);
                } else {
                    statusInfo.setStatus(ClusterStatus.HEALTHY);
                }

                ClusterSyncService clusterSyncService = ClusterSyncService.get();
                clusterSyncService.calculateSyncInfos(node_info_list);

                // Response time figures come from the metrics histograms; a node with no histogram
                // keeps those fields unset rather than getting zeros.
                for (ClusterNodeInfo nodeInfo : node_info_list) {
                    Histogram histogram = metricsManager.getNodeResponseTimeMetric(nodeInfo.getUuid(), nodeInfo.getName());
                    if (histogram != null) {
                        nodeInfo.setResponseTimeMedian(histogram.getSnapshot().getMedian());
                        nodeInfo.setResponseTime95thPercentile(histogram.getSnapshot().get95thPercentile());
                    }
                    histogram = metricsManager.getMessagingNodeResponseTimeMetric(nodeInfo.getUuid(), nodeInfo.getName());
                    if (histogram != null) {
                        nodeInfo.setMessagingResponseTimeMedian(histogram.getSnapshot().getMedian());
                        nodeInfo.setMessagingResponseTime95thPercentile(histogram.getSnapshot().get95thPercentile());
                    }
                }
            } catch (SQLException ex) {
                // On a SQLException the status becomes UNAVAILABLE, though whatever was already
                // set on statusInfo stays in the report.
                Slf4jLoggerManager.getSystemLogger().warn("Caught exception building cluster status.", ex);
                statusInfo.setStatus(ClusterStatus.UNAVAILABLE);
            }
            // The supported check only excludes DERBY, but flock details are added only when
            // db_choice is exactly POSTGRESQL.
            if (Configuration.getProperty("db_choice").equals("POSTGRESQL")) {
                statusInfo.setDatabaseFlock(getPgFlockInfo());
            }
        } else {
            statusInfo.setSupported(false);
            if (!x64) {
                statusInfo.addUnsupportedReason("BITNESS");
            }
            if (!postgres) {
                statusInfo.addUnsupportedReason("DATABASE");
            }
            if (standaloneLocked) {
                statusInfo.addUnsupportedReason("STANDALONE");
            }
        }
        return statusInfo;
    }

    /**
     * Reads the live flock status and adds each cluster's name and max sync rate from the stored
     * flock config, matched by id; clusters with no matching config are left as they are. On a
     * config error or a failure closing the DAO, it logs and returns a fresh PgFlockInfo marked
     * UNAVAILABLE.
     */
    private PgFlockInfo getPgFlockInfo()
    {
        try (PgManagementDao managementDao = PgFlockFactory.getFlockManagementDao()) {
            PgFlockConfig flockConfig = managementDao.getFlockConfig();
            PgFlockInfo flockInfo = PgFlockFactory.getFlockInfo();
            // The FIPS flag set on each entry comes from this node's own server info, so every
            // entry gets the same value.
            flockInfo.getClusters().forEach(
                    cstatus -> getConfigForCluster(flockConfig, cstatus.getId()).ifPresent(
                            config -> {
                                cstatus.setName(config.getName());
                                cstatus.setMaxSyncRate(config.getMaxSyncRate());
                                ((EnhancedPgClusterStatus) cstatus).setFipsSupported(m_cluster_server.getServerInfo().isFipsSupported());
                            }));
            return flockInfo;
        } catch (PgFlockConfigException | IOException ex) {
            Slf4jLoggerManager.getSystemLogger().error("Unable to read Flock status", ex);
        }
        PgFlockInfo flockInfo = new PgFlockInfo();
        flockInfo.setStatus(PgFlockStatus.UNAVAILABLE);
        return flockInfo;
    }

    /**
     * Looks up a database config by id, checking the leader first and then the standbys. Returns
     * empty when the id matches neither.
     */
    private Optional<PgClusterConfig> getConfigForCluster(PgFlockConfig flockConfig, String id)
    {
        if (id.equals(flockConfig.getLeader().getId())) {
            return Optional.of(flockConfig.getLeader());
        } else {
            return flockConfig.getStandbys().stream().filter(config -> config.getId().equals(id)).findFirst();
        }
    }

    /**
     * Removes a node from the cluster and broadcasts the removal, but only when pingNode reports
     * it unreachable; a reachable node gets 406 and a QueryException gives 500.
     */
    @DELETE
    @Produces(APPLICATION_JSON)
    @Path("/node/{nodeUUID}")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response deleteNode(@PathParam("nodeUUID") String nodeUUIDStr)
    {
        try {
            if (!ClusterServerProvider.get().pingNode(java.util.UUID.fromString(nodeUUIDStr))) {
                java.util.UUID nodeUUID = java.util.UUID.fromString(nodeUUIDStr);
                m_cluster_server.removeNode(nodeUUID);

                m_controller.broadcastServerRemove();
            } else {
                return Response.status(Response.Status.NOT_ACCEPTABLE).build();
            }
        } catch (QueryException e) {
            return Response.serverError().build();
        }

        return Response.ok().build();
    }

    /**
     * Updates a node. When the UUID is this node, it applies the name, tags, external addresses
     * and ports locally and returns 202 with the refreshed node. Any other UUID is forwarded to
     * that node's REST API. A QueryException or IOException is logged and ends in 500
     * update_failed.
     */
    @PUT
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Path("/node/{nodeUUID}")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response updateNode(@Context ResourceInfo info, @PathParam("nodeUUID") java.util.UUID nodeUUID, ClusterNodeInfo nodeInfo) throws SQLException
    {
        try {
            ServerInfo serverInfo = clusterNodeDAO.get(nodeUUID)
                    .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "not_found"));

            // The path UUID is compared with this process's node UUID, so only the target node
            // itself writes its local Configuration.
            if (UUID.getNodeUUID().equals(nodeUUID)) {
                // we're targeting ourselves
                if (nodeInfo.getName() != null) {
                    serverInfo.setFriendlyName(nodeInfo.getName());
                    m_cluster_server.updateServerInfo(serverInfo);
                }

                if (nodeInfo.getTags() != null) {
                    List<String> tags = getTags();
                    // Each tag must already be in the stored list; one unknown tag rejects the
                    // whole request before any tag is saved.
                    if (!tags.containsAll(nodeInfo.getTags())) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_tag");
                    }
                    Set<String> validTags = new HashSet<>(serverSettingDAO.getTags());
                    // The tags are filtered against a fresh read of the stored list, and each step
                    // saves separately, so a name change is already saved if the tag check fails.
                    serverInfo.setTags(nodeInfo.getTags().stream().filter(validTags::contains).collect(Collectors.toSet()));
                    m_cluster_server.updateServerInfo(serverInfo);
                }

                boolean restartRequired = false;

                if (nodeInfo.getExternalAddresses() != null && nodeInfo.getExternalAddresses().size() > 0) {
                    Configuration.setProperty("remote_ip", StringUtils.join(nodeInfo.getExternalAddresses(), ","));
                    Configuration.persist();
                    restartRequired = true;
                }


                if (nodeInfo.getPorts() != null) {
                    // Existing control ports are keyed by type and request ports replace entries
                    // of the same type, so types not in the request keep their current settings in
                    // the JSON written to control_ports.
                    Map<PortType, Port> ports = ClusterServer.extractPorts(serverInfo.getControlPorts());
                    nodeInfo.getPorts().forEach(nodeInfoPort -> ports.put(nodeInfoPort.getPortTypeObject(), nodeInfoPort));
                    String conf_ports = new ObjectMapper().writeValueAsString(ports.values());
                    Configuration.setProperty("control_ports", conf_ports);
                    Configuration.persist();
                    restartRequired = true;
                }

                if (restartRequired) {
                    // Property changes are persisted first and the shutdown is scheduled only
                    // afterwards, so the new values are on disk before the server goes down.
                    ClusterUtil.scheduleShutdown(server);
                }

                return Response.accepted(getNode(nodeUUID)).build();
            } else {
                // we're targeting a remote node. send our request to that node.
                return updateNodeRemote(nodeUUID, nodeInfo);
            }
        } catch (QueryException | IOException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while updating port configuration", e);
        }
        throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "update_failed");
    }

    /**
     * Returns the cluster info for one node, or 404 node_not_found if it is unknown.
     */
    @GET
    @Produces(APPLICATION_JSON)
    @Path("/node/{nodeUUID}")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public ClusterNodeInfo getNode(@PathParam("nodeUUID") java.util.UUID nodeUUID) throws SQLException
    {
        return m_cluster_server.getClusterNodeInfo(nodeUUID)
                .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "node_not_found"));
    }

    /**
     * Forwards a node update to that node over HTTPS and returns its response unchanged. The
     * client trusts only the certificate recorded for that server, and the call authenticates with
     * this controller's system JWT. Any exception in the block is logged and answered with 500
     * exception.
     */
    private Response updateNodeRemote(final java.util.UUID nodeUUID, final ClusterNodeInfo nodeInfo)
    {

        try {
            Optional<ServerInfo> optServerInfo = m_cluster_server.getServer(nodeUUID);
            if (!optServerInfo.isPresent()) {
                throw RestErrorException.build(Response.Status.NOT_FOUND, "remote_node_not_found");
            }

            String remoteRestUrl = getServerRestUrl(optServerInfo.get());

            X509Certificate certificate = m_cluster_server.getWebAPICertificate(optServerInfo.get())
                    .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "certificate_not_found"));

            Client client = SelfSignedSSLClient.getSSLClient(SSLUtils.buildTrustManagers(certificate));
            client.register(JacksonObjectMapperProvider.class);

            // The target node runs the same resource, so the request reaches its updateNode, where
            // the UUID matches and the change is applied locally there.
            WebTarget target = client.target(remoteRestUrl)
                    .path("/cluster/node/" + nodeUUID);


            target.property("jersey.config.client.connectTimeout", REST_CONNECT_TIMEOUT);
            target.property("jersey.config.client.readTimeout", REST_CONNECT_TIMEOUT);


            return target.request(APPLICATION_JSON_TYPE)
                    .header(HttpHeaders.AUTHORIZATION, "Bearer " + m_controller.getSystemJWT())
                    .put(Entity.entity(nodeInfo, APPLICATION_JSON_TYPE));
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while updating external address/port configuration", e);
        }
        throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
    }

    private String getServerRestUrl(ServerInfo serverInfo)
    {
        return "https://" + serverInfo.getInternalIp() + ":9443" + "/rest";
    }

    /**
     * Asks the flock leader to add ACL entries for the given address, so a node without its own
     * database can reach the flock. Answers 200 once sendToLeader returns.
     */
    @POST
    @Path("/node")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response pairNonDbNode(final Map<String, String> addressMap)
    {
        String address = addressMap.get("address");
        AddToAclClusterMessage addToAclClusterMessage = new AddToAclClusterMessage();
        addToAclClusterMessage.setAcls(PgFlockFactory.getAclsFor(address));
        PgFlockFactory.getMessagingService().sendToLeader(addToAclClusterMessage);
        return Response.ok().build();
    }

    /**
     * Fences or unfences a node according to the boolean "fence" field; a missing or non-boolean
     * value throws JSONException and gives 400.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("/node/{nodeUUID}/fence")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response fenceNode(@PathParam("nodeUUID") java.util.UUID nodeUUID, JSONObject fenced)
    {
        try {
            if (fenced.getBoolean("fence")) {
                // The last-node guard applies only when this node fences itself and no other
                // servers are reachable; fencing a remote node and unfencing run no check.
                if (nodeUUID.equals(m_cluster_server.getUUID()) && !m_cluster_server.otherServersReachable()) {
                    throw RestErrorException.build(BAD_REQUEST, "cannot_fence_the_last_node");
                }
                m_cluster_server.fence(nodeUUID);
            } else {
                m_cluster_server.unfence(nodeUUID);
            }
        } catch (JSONException ex) {
            throw RestErrorException.build(BAD_REQUEST, "invalid_parameter");
        }

        return Response.noContent().build();
    }

    /**
     * Stores the "enabled" flag as cluster_capable, which getJoinConfig reads. A missing or
     * non-boolean flag and a failed persist are both reported as 500 exception_thrown.
     */
    @PUT
    @Consumes(APPLICATION_JSON)
    @Path("/enable")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Response enableClustering(JSONObject enable)
    {
        try {
            Configuration.setProperty("cluster_capable", String.valueOf(enable.getBoolean("enabled")));
            Configuration.persist();
        } catch (IOException | JSONException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to enable clustering.", ex);
            throw RestErrorException.build(INTERNAL_SERVER_ERROR, "exception_thrown");
        }

        return Response.ok().build();
    }

    /**
     * Stores the balancing threshold; zero and negative values are refused with 400. As a void
     * JAX-RS method it answers 204 on success.
     */
    @PUT
    @Consumes(APPLICATION_JSON)
    @Path("/balancing/threshold")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public void setBalancingThreshold(final Threshold threshold)
    {
        if (threshold.getThreshold() <= 0) {
            throw RestErrorException.build(BAD_REQUEST, "invalid_parameter");
        }
        serverSettingDAO.setBalancingPolicyThreshold(threshold.getThreshold());
    }

    /**
     * Returns the stored balancing threshold wrapped in a Threshold.
     */
    @GET
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Path("/balancing/threshold")
    @RequiresPermission(value = PermissionType.MANAGE_CLUSTER, targetType = TargetType.SYSTEM)
    public Threshold getBalancingThreshold()
    {
        return new Threshold(serverSettingDAO.getBalancingPolicyThreshold());
    }

    /**
     * Internal API used by the TMS.
     *
     * @return List of Web API endpoints
     */
    @GET
    @Produces(APPLICATION_JSON)
    @Path("/server-list-webapi")
    @RequiresPermission(value = PermissionType.TMS, targetType = TargetType.SYSTEM)
    public List<TviEndpoint> listServersWebApi()
    {
        // Goes through the control ports of every known server and keeps those whose purpose is
        // SECURE_WEBAPI, so a server can add none, one or several endpoints.
        List<TviEndpoint> endpoints = new LinkedList<>();

        for (ServerInfo si : ClusterServerProvider.get().getServers()) {
            for (TviEndpoint ep : si.getControlPorts()) {
                if (ep.getPortObject().getType().equals(PortPurpose.SECURE_WEBAPI)) {
                    endpoints.add(ep);
                }
            }
        }

        return endpoints;
    }

    /**
     * Returns true when the id belongs to the flock leader or any standby. The DAO is closed on
     * return, and a failure to close is rethrown as PgFlockConfigException.
     */
    private static boolean isFlockMember(String id)
    {
        try (PgManagementDao flockManagementDao = PgFlockFactory.getFlockManagementDao()) {
            PgFlockConfig flockConfig = flockManagementDao.getFlockConfig();
            return flockConfig.getLeader().getId().equals(id) ||
                    flockConfig.getStandbys().stream().filter(stby -> stby.getId().equals(id)).findFirst().isPresent();
        } catch (IOException e) {
            throw new PgFlockConfigException("Failed to close connection", e);
        }
    }

    /**
     * Returns true when fencing thisDbId leaves at least one ONLINE database.
     */
    private boolean isOtherDBOnline(List<PgClusterStatus> clusters, String thisDbId)
    {
        Set<String> onlineDBs = clusters.stream()
                .filter(cStatus -> cStatus.getFlockStatus().equals(PgFlockClusterStatus.ONLINE))
                .map(PgClusterStatus::getId)
                .collect(Collectors.toSet());

        // Examples: with online {a, b}, fencing a is allowed because the size is 2; with only a
        // online, fencing a is refused, while fencing b is allowed because b is not online; with
        // none online, it is allowed.
        return onlineDBs.size() > 1 || !onlineDBs.contains(thisDbId);
    }
}
