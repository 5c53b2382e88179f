/*
 * Provides cluster endpoints that run only in test mode. Each handler first calls testModeCheck,
 * which rejects the request with 403 unless the test_mode property parses as true. After that
 * check, each handler sends messages synchronously to the database leader. One handler adds ACLs
 * for a given address, and the other sets the bind-all flag on every standby cluster and then on
 * the leader.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.bean.message.AddToAclClusterMessage;
import com.fennoza.postgres.bean.message.EditClusterMessage;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class TestingResource {

    @POST
    @RequiresPermission(value = Permission.PermissionType.MANAGE_CLUSTER, targetType = TargetedPrincipals.TargetType.SYSTEM)
    @Path("/database/management/acl")
    @Produces(MediaType.APPLICATION_JSON)
    public void addFlockManagementAddress(Map<String, String> entity) {
        // The check runs before the body is read, so no message is sent outside test mode.
        testModeCheck();
        String address = entity.get("address");

        AddToAclClusterMessage message = new AddToAclClusterMessage();
        message.setAcls(PgFlockFactory.getAclsFor(address));
        PgFlockFactory.getMessagingService().sendToLeaderSync(message);
        Slf4jLoggerManager.getSystemLogger().info("Testing :: Adding DB ACL for {}", address);
    }

    @POST
    @RequiresPermission(value = Permission.PermissionType.MANAGE_CLUSTER, targetType = TargetedPrincipals.TargetType.SYSTEM)
    @Path("/database/management/bind")
    @Produces(MediaType.APPLICATION_JSON)
    public void setFlockBindAll(Map<String, Boolean> body) {
        testModeCheck();
        // The body must contain the all key, because a missing key unboxes null and throws.
        boolean all = body.get("all");
        PgFlockConfig config = PgFlockFactory.getFlockManagementDao().getFlockConfig();

        for (PgClusterConfig cluster : config.getStandbys()) {
            setBindAll(cluster.getId(), all);
        }

        // The standbys are updated first and the leader last, with each message sent synchronously
        // in turn.
        setBindAll(config.getLeader().getId(), all);
        Slf4jLoggerManager.getSystemLogger().info("Testing :: Set postgres to bind all IPs {}", all);
    }

    private void setBindAll(String clusterId, boolean bindAll) {
        EditClusterMessage clusterMessage = new EditClusterMessage();
        clusterMessage.setClusterId(clusterId);
        clusterMessage.setBindAllIps(bindAll);

        // Every edit goes to the leader; the cluster id inside the message names the cluster being
        // changed.
        PgFlockFactory.getMessagingService().sendToLeaderSync(clusterMessage);
    }

    private void testModeCheck() {
        // Boolean.parseBoolean is true only for a case-insensitive "true", so a missing or
        // malformed property leaves the server refusing the request.
        boolean test = Boolean.parseBoolean(Configuration.getProperty("test_mode"));
        if (!test) {
            throw RestErrorException.build(Response.Status.FORBIDDEN, "server_not_in_test_mode");
        }
    }
}
