/*
 * Serves REST endpoints for maintenance event receivers, which are stored as rules in CAMS. Every
 * CAMS call goes through Controller.sendRequestToCams under the SYSTEM principal's name. Reads
 * fetch all rules tagged maintenance, filter them by scope and by what the caller may see, and
 * convert them into receivers with MaintenanceRuleFactory. Writes need MANAGE_MAINTENANCE_RULES on
 * the target. They build a rule per receiver, tied to the target when it is a Domain, send a PUT
 * for each, and then call cluster.notifyCAMSUpdate. A separate endpoint lists the static
 * MaintenanceEvents catalogue.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.maintenance.events.MaintenanceEventDescription;
import com.fennoza.server.maintenance.events.MaintenanceEvents;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.maintenance.MaintenanceEventReceiver;
import com.fennoza.server.webservices.rest.model.maintenance.MaintenanceRule;
import com.fennoza.server.webservices.rest.model.maintenance.helpers.MaintenanceRuleFactory;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.SneakyThrows;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.slf4j.Logger;

/**
 * Jersey builds one instance per request, so the security context and targeted principals describe
 * the current caller only.
 */
@RequestScoped
public class MaintenanceResource {


    private final AccessControlProvider acp;
    private final PrincipalManagementProvider pmp;
    private Controller controller;
    private SecurityContext securityContext;
    private TargetedPrincipals targetedPrincipals;
    private Logger logger = Slf4jLoggerManager.getSystemLogger();
    private ClusterServer cluster;

    public MaintenanceResource(@Context Controller controller, @Context SecurityContext securityContext,
                               @Context TargetedPrincipals targetedPrincipals, @Context ClusterServer cluster,
                               @Context AccessControlProvider acp, @Context PrincipalManagementProvider pmp) {
        this.controller = controller;
        this.securityContext = securityContext;
        this.targetedPrincipals = targetedPrincipals;
        this.cluster = cluster;
        this.acp = acp;
        this.pmp = pmp;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/events")
    public List<MaintenanceEventDescription> getMaintenanceEvents() {
        final RBACPrincipal targetPrincipal = this.targetedPrincipals.getPrimary();
        final boolean isDomain = targetPrincipal.getType().equals(PrincipalType.Domain);

        return Arrays.stream(MaintenanceEvents.events)
                .filter(x -> {
                    if (isDomain) {
                        return x.getCategory().equals("encoder");
                    }

                    return true;
                }).collect(Collectors.toList());
    }

    @SneakyThrows
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMaintenanceEventReceivers(@QueryParam("scope") @DefaultValue("default") String scope) throws InterruptedException {

        final RBACPrincipal targetPrincipal = this.targetedPrincipals.getPrimary();
        final boolean isDomain = targetPrincipal.getType().equals(PrincipalType.Domain);
        final RBACPrincipal subject = (RBACPrincipal)this.securityContext.getUserPrincipal();

        // The CAMS request is started here, and its Future is not waited on until response.get()
        // below, after the filter has been chosen.
        Future<Response> response = controller.sendRequestToCams(
                "GET",
                "/rule/byTag/maintenance",
                null,
                null,
                RBACPrincipal.SYSTEM.getName(),
                null
        );

        Predicate<MaintenanceRule> domainFilter;

        if (scope.equals("all")) {
            domainFilter = (maintenanceRule -> true);
        } else {
            // With the default scope, a non-domain target sees only global rules, meaning those
            // with no domains. A domain target sees only rules that list its own UUID.
            domainFilter = maintenanceRule -> {
                if (!isDomain) {
                    return maintenanceRule.getDomains().isEmpty();
                } else {
                    return maintenanceRule.getDomains().contains(targetPrincipal.getUuid());
                }
            };
        }

        Response r = response.get();
        // A 200 yields the filtered receivers. A 404 means no rules exist and becomes an empty
        // list. Any other CAMS status is passed straight back to the client with no body.
        if (r.getStatus() == 200) {
            List<MaintenanceRule> maintenanceRules = r.readEntity(new GenericType<List<MaintenanceRule>>() {});
                List<MaintenanceEventReceiver> output = maintenanceRules
                    .stream()
                    .filter(domainFilter)
                    .filter(maintenanceRule -> isVisibleToUser(maintenanceRule, subject))
                    .map(x -> MaintenanceRuleFactory.maintenanceRuleToEventReceiver(x, pmp))
                    .collect(Collectors.toList());

            return Response.ok().entity(output).build();
        } else if (r.getStatus() == 404) {
            // No maintenance rules found, so return an empty list
            return Response.ok().entity(Collections.emptyList()).build();
        } else {
            logger.info("Maintenance:: failed to retrieve maintenance rules from cams {}", r.getStatus());
            return Response.status(r.getStatus()).build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addMaintenanceEventReceivers(List<MaintenanceEventReceiver> objects) {
        assertPermissions(Permission.PermissionType.MANAGE_MAINTENANCE_RULES);
        // Passes edit=false so MaintenanceRuleFactory builds new rules.
        return createAndSetCamsRule(objects, false);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response editMaintenanceEventReceivers(List<MaintenanceEventReceiver> objects) {
        assertPermissions(Permission.PermissionType.MANAGE_MAINTENANCE_RULES);
        // IDs are checked before any rule is built, so an edit with a missing ID sends nothing to
        // CAMS.
        ensureIdsArePresent(objects);
        return createAndSetCamsRule(objects, true);
    }



    /**
     * The rules are tied to the target's UUID only when the primary target is a Domain. Otherwise
     * null is passed, which produces global rules.
     */
    private Response createAndSetCamsRule(List<MaintenanceEventReceiver> objects, boolean edit) {
        securityContext.getUserPrincipal();
        UUID targetPrincipal = targetedPrincipals.getPrimary().getType().equals(PrincipalType.Domain)
                ? targetedPrincipals.getPrimary().getUuid() : null;

        List<MaintenanceRule> maintenanceRuleList = objects.stream()
                .map(b -> MaintenanceRuleFactory.build(b, targetPrincipal, edit))
                .collect(Collectors.toList());

        // Collecting to a list issues every PUT before any result is checked. forEach then waits
        // on each in turn, and the first non-200 aborts with that status even though the later
        // PUTs were already sent.
        maintenanceRuleList.stream()
            .map(MaintenanceRuleFactory::maintenanceRuleToJsonString)
            .map(b -> controller.sendRequestToCams(
                    "PUT",
                    "/rule",
                    null,
                    Entity.json(b),
                    RBACPrincipal.SYSTEM.getName(),
                    null))
            .collect(Collectors.toList())
            .forEach(this::checkCamsPutRuleResults);

        // This is reached only when every PUT returned 200, so a failed write does not notify the
        // cluster.
        cluster.notifyCAMSUpdate();
        return Response.accepted().build();
    }

    /**
     * A single receiver without an ID rejects the whole batch with 400, before any request to CAMS
     * is made.
     */
    private void ensureIdsArePresent(List<MaintenanceEventReceiver> objects) {
        objects.forEach(
            x -> {
                if (x.getId() == null) {
                    throw RestErrorException.build(
                            Response.Status.BAD_REQUEST,
                            "Objects must contain id for edit operations"
                    );
                }
            }
        );
    }

    @SneakyThrows
    @DELETE
    @Path("/{uuid}")
    public Response deleteMaintenanceEventReceiver(@PathParam("uuid") UUID uuid) {
        assertPermissions(Permission.PermissionType.MANAGE_MAINTENANCE_RULES);
        securityContext.getUserPrincipal();

        Future<Response> camsDeleteRuleResponse = controller.sendRequestToCams(

                "DELETE",
                "/rule/" + uuid.toString(),
                null,
                null,
                RBACPrincipal.SYSTEM.getName(),
                null
        );
        // The cluster is notified before the delete result is awaited, so the notification happens
        // whatever status CAMS returns.
        cluster.notifyCAMSUpdate();
        return Response.status(camsDeleteRuleResponse.get().getStatus()).build();
    }

    /**
     * Blocks until one PUT completes. A non-200 response is rethrown as WebApplicationException
     * carrying the CAMS status. Interruption or an execution failure becomes 500.
     */
    private void checkCamsPutRuleResults(Future<Response> x) {
        try {
            Response r = x.get();
            if (r.getStatus() != 200) {
                logger.info("Maintenance:: cams response was {}", r.getStatus());
                throw new WebApplicationException(r.getStatus());
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.info("Maintenance:: cams response threw exception", e);
            throw new InternalServerErrorException(e);
        }
    }

    /**
     * A global rule is visible with MONITOR or MANAGE on SYSTEM. A domain rule needs MONITOR or
     * MANAGE on every domain it lists. For example, a rule for domains A and B stays hidden from a
     * user who has rights on A alone.
     */
    public boolean isVisibleToUser(MaintenanceRule rule, RBACPrincipal user) {

        if (rule.getDomains().isEmpty()) {
            return acp.hasAllPermissions(user, RBACPrincipal.SYSTEM,
                    Permission.PermissionType.MONITOR_MAINTENANCE_RULES)
                    ||
                    acp.hasAllPermissions(user, RBACPrincipal.SYSTEM,
                            Permission.PermissionType.MANAGE_MAINTENANCE_RULES);
        } else {
            for (UUID uuid : rule.getDomains()) {
                Boolean hasPermissions = pmp.getPrincipal(uuid)
                        .map(targetPrincipal ->
                                acp.hasAllPermissions(user, targetPrincipal,
                                        Permission.PermissionType.MONITOR_MAINTENANCE_RULES)
                                        || acp.hasAllPermissions(user, targetPrincipal,
                                        Permission.PermissionType.MANAGE_MAINTENANCE_RULES)
                        )
                        .orElse(Boolean.FALSE);

                if (!hasPermissions) {
                    return false;
                }
            }

            return true;
        }
    }


    /**
     * Requires every listed permission on the primary target. Failure is a plain 403 with no error
     * key.
     */
    private void assertPermissions(Permission.PermissionType ... permissions) {
        final RBACPrincipal user = (RBACPrincipal)this.securityContext.getUserPrincipal();
        final RBACPrincipal targetPrincipal = this.targetedPrincipals.getPrimary();

        if (!acp.hasAllPermissions(user, targetPrincipal, permissions)) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

}
