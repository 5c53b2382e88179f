/*
 * Exposes create, read, update and delete over HTTP for alarm arming schedule configurations kept
 * in the encoder configuration repository, scoped to the request's primary targeted principal.
 * Create, update and delete check the caller's ALARM_ARMING_SCHEDULE permission on a scope through
 * EncoderConfigurationHelper, and create and update sort the schedule before it is stored. Reads
 * find a configuration by name within the primary target's UUID, or by UUID alone, and then check
 * the caller can see the configuration's own scope. Deletion and the encoders endpoints look at
 * ENCODER_ALARM_ARMING_POLICY policies whose "SCHEDULE" element holds the configuration id, and
 * removal is refused while any such policy exists. Every failure inside a handler's try block goes
 * through the helper's mapToError.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepo;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepoException;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationType;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingScheduleConfiguration;
import com.fennoza.server.configuration.encoder.central.beans.EncoderConfigurationTypeInfo;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.policies.UsedByInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.util.EncoderConfigurationHelper;
import com.fennoza.server.webservices.rest.util.PolicyHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.SneakyThrows;
import org.glassfish.jersey.process.internal.RequestScoped;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;

/**
 * Jersey builds one instance per request, so targets and securityContext always belong to the call
 * being handled.
 */
@RequestScoped
public class AlarmArmingScheduleResource {

    private final EncoderConfigurationRepo encoderConfigurationRepo;
    private final TargetedPrincipals targets;
    private AccessControlProvider acp;
    private final EncoderConfigurationHelper encoderConfigurationHelper;
    private final PolicyHelper policyHelper;
    private final PrincipalManagementProvider pmp;
    private final SecurityContext securityContext;

    /**
     * Both helpers are built here from the injected provider and request. The PolicyManager is
     * only handed to PolicyHelper and is not kept as a field.
     */
    public AlarmArmingScheduleResource(@Context EncoderConfigurationRepo encoderConfigurationRepo,
        @Context TargetedPrincipals targets, @Context AccessControlProvider acp,
        @Context PrincipalManagementProvider pmp, @Context SecurityContext securityContext,
        @Context HttpServletRequest request, @Context PolicyManager policyManager) {
        this.encoderConfigurationRepo =encoderConfigurationRepo;
        this.targets = targets;
        this.acp = acp;
        this.pmp = pmp;
        this.securityContext = securityContext;
        this.encoderConfigurationHelper = new EncoderConfigurationHelper(acp, request);
        this.policyHelper = new PolicyHelper(pmp, policyManager, acp);
    }
    
    /**
     * Returned by the list endpoint when the request carries a "type" query parameter.
     */
    public EncoderConfigurationTypeInfo getType() {
        return new EncoderConfigurationTypeInfo(EncoderConfigurationType.ALARM_ARMING_SCHEDULE);
    }
    
    @Path("/")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public AlarmArmingScheduleConfiguration addConfiguration(AlarmArmingScheduleConfiguration configuration) {
        // A body of another configuration type is rejected with 400 before any permission check or
        // repository call.
        if (configuration.getType() != EncoderConfigurationType.ALARM_ARMING_SCHEDULE) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "wrong_config_type");
        }
        
        RBACPrincipal me = (RBACPrincipal) securityContext.getUserPrincipal();
        // Permission is checked against the primary target from the request, not against any scope
        // carried in the body.
        encoderConfigurationHelper.validatePermissionsForScope(me, targets.getPrimary(),
            EncoderConfigurationType.ALARM_ARMING_SCHEDULE.getPermission());
        // Replaces whatever scope the client sent, so a new configuration always lands on the
        // primary target.
        configuration.setScope(targets.getPrimary().getUuid());
        
        try {
            // Sorts the schedule list in place so it is stored in order. A null schedule makes
            // Collections.sort throw, and that error is caught below like a repository failure.
            Collections.sort(configuration.getSchedule());
            return encoderConfigurationRepo.addConfiguration(configuration);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }
    
    @Path("/")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public void updateConfiguration(AlarmArmingScheduleConfiguration config) {
        if (config.getType() != EncoderConfigurationType.ALARM_ARMING_SCHEDULE) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "wrong_config_type");
        }
        
        RBACPrincipal me = (RBACPrincipal) securityContext.getUserPrincipal();
        // Update keeps the scope from the body, so after the permission check on the primary
        // target it must also match that target.
        encoderConfigurationHelper.validatePermissionsForScope(me, targets.getPrimary(),
            EncoderConfigurationType.ALARM_ARMING_SCHEDULE.getPermission());
        // For example, a body scoped to domain D sent with encoder E as the primary target gets
        // 401 permission_denied, even if the caller holds the permission on E.
        if (!this.targets.getPrimary().getUuid().equals(config.getScope())) {
            throw RestErrorException.build(Response.Status.UNAUTHORIZED, "permission_denied");
        }
        try {
            // Sorted the same way as on create, so updated schedules are stored in the same order.
            Collections.sort(config.getSchedule());
            encoderConfigurationRepo.update(config);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }
    
    @Path("/")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public Object getConfigurations(@Context ContainerRequestContext context, 
        @QueryParam("restrictToScope") @DefaultValue("true") boolean restrictToScope) {
        if (context.getUriInfo().getQueryParameters().containsKey("type")) {
            // A "type" query parameter asks for the configuration type info instead of the list.
            return this.getType();
        }
        RBACPrincipal me = (RBACPrincipal) securityContext.getUserPrincipal();
        // Only the primary target's visibility is checked. The ancestors visited below are not
        // checked one by one.
        encoderConfigurationHelper.assertVisible(me, targets.getPrimary());
        try {
            if (restrictToScope) {
                return encoderConfigurationRepo.getConfigurations(AlarmArmingScheduleConfiguration.class, 
                    EncoderConfigurationType.ALARM_ARMING_SCHEDULE, targets.getPrimary().getUuid());
            } else {
                // Walks up from the primary target and appends each level's configurations. For
                // example, an encoder E whose targeted DOMAIN is D yields E's, then D's, then
                // SYSTEM's. A Domain primary yields its own and then SYSTEM's.
                List<AlarmArmingScheduleConfiguration> configs = new LinkedList<>();
                RBACPrincipal domain = targets.getPrimary();
                while (domain != null) {
                    configs.addAll(encoderConfigurationRepo.getConfigurations(AlarmArmingScheduleConfiguration.class, 
                        EncoderConfigurationType.ALARM_ARMING_SCHEDULE, domain.getUuid()));
                    // After SYSTEM, or any principal that is neither Encoder nor Domain, the next
                    // value is null and the loop ends after that single fetch. A missing DOMAIN
                    // target also ends the walk.
                    if (domain.getType() == PrincipalType.Encoder) {
                        domain = targets.get(TargetType.DOMAIN);
                    } else if (domain.getType() == PrincipalType.Domain) {
                        domain = RBACPrincipal.SYSTEM;
                    } else {
                        domain = null;
                    }
                }
                return configs;
            }
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }
    
    @Path("/{name}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public AlarmArmingScheduleConfiguration getConfiguration(@PathParam("name") String name) {
        try {
            // Found by name within the primary target's UUID. Visibility is then checked against
            // the scope recorded in the configuration itself.
            AlarmArmingScheduleConfiguration config = encoderConfigurationRepo.getConfiguration(name, 
                EncoderConfigurationType.ALARM_ARMING_SCHEDULE.name(), targets.getPrimary().getUuid(), AlarmArmingScheduleConfiguration.class);
            // Optional.get throws NoSuchElementException when the scope principal is unknown. That
            // exception then goes through mapToError like any other failure.
            RBACPrincipal scope = pmp.getPrincipal(config.getScope()).get();
            encoderConfigurationHelper.assertVisible((RBACPrincipal) securityContext.getUserPrincipal(), scope);
            return config;
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    @Path("/byId/{uuid}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public Response getConfiguration(@PathParam("uuid") UUID id) {
        try {
            AlarmArmingScheduleConfiguration config;
            boolean deleted = false;
            try {
                // The plain lookup comes first. Only a NOT_FOUND status triggers a second lookup
                // with "NOT_ACTIVE", which marks the result as deleted.
                config = encoderConfigurationRepo.getConfiguration(id, AlarmArmingScheduleConfiguration.class);
            } catch (EncoderConfigurationRepoException ole) {
                Optional<Response.StatusType> status = ole.getStatus();
                if (status.isPresent() && status.get().equals(Response.Status.NOT_FOUND)) {
                    config = encoderConfigurationRepo.getConfiguration(id, AlarmArmingScheduleConfiguration.class, "NOT_ACTIVE");
                    deleted = true;
                } else {
                    throw ole;
                }
            }
            RBACPrincipal scope = pmp.getPrincipal(config.getScope()).get();
            encoderConfigurationHelper.assertVisible((RBACPrincipal) securityContext.getUserPrincipal(), scope);
            Response.ResponseBuilder response = Response.ok(config);
            if (deleted)
                response.header("EDGEVIS-DELETED", Boolean.TRUE);
            return response.build();
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    @Path("/{name}/encoders")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public UsedByInfo getEncoders(@Context PolicyManager policyManager, @PathParam("name") String name) {
        try {
            AlarmArmingScheduleConfiguration config = encoderConfigurationRepo.getConfiguration(name,
                    EncoderConfigurationType.ALARM_ARMING_SCHEDULE.name(), targets.getPrimary().getUuid(), AlarmArmingScheduleConfiguration.class);
            RBACPrincipal scope = pmp.getPrincipal(config.getScope()).get();
            encoderConfigurationHelper.assertVisible((RBACPrincipal) securityContext.getUserPrincipal(), scope);
            return getEncoders(config);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    @Path("/byId/{uuid}/encoders")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public UsedByInfo getEncoders(@Context PolicyManager policyManager, @PathParam("uuid") UUID id) 
        throws Exception {
        try {
            AlarmArmingScheduleConfiguration config = encoderConfigurationRepo
                    .getConfiguration(id, AlarmArmingScheduleConfiguration.class);
            RBACPrincipal scope = pmp.getPrincipal(config.getScope()).get();
            encoderConfigurationHelper.assertVisible((RBACPrincipal) securityContext.getUserPrincipal(), scope);
            return getEncoders(config);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    /**
     * Gives the configuration's UUID string as the value of the "SCHEDULE" element to match within
     * ENCODER_ALARM_ARMING_POLICY policies. The caller is passed on to the helper as well.
     */
    private UsedByInfo getEncoders(AlarmArmingScheduleConfiguration config) throws PolicyManagerStorageException {
        final RBACPrincipal me = (RBACPrincipal) securityContext.getUserPrincipal();
        return policyHelper.getUsedByInfo(PolicyType.ENCODER_ALARM_ARMING_POLICY,
                "SCHEDULE", config.getId().toString(), me, String.class);
    }
    
    @Path("/{name}")
    @DELETE
    @SneakyThrows
    public void removeConfiguration(@Context PolicyManager pm, @PathParam("name") String name) {
        try {
            // Found by name within the primary target. The UUID variant below looks up without any
            // scope.
            AlarmArmingScheduleConfiguration config = encoderConfigurationRepo.getConfiguration(name, 
                EncoderConfigurationType.ALARM_ARMING_SCHEDULE.name(), targets.getPrimary().getUuid(), AlarmArmingScheduleConfiguration.class);
            removeConfiguration(pm, config);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }
    
    @Path("/byId/{uuid}")
    @DELETE
    public void removeConfiguration(@Context PolicyManager pm, @PathParam("uuid") UUID uuid) throws Exception {
        try {
            AlarmArmingScheduleConfiguration config = encoderConfigurationRepo.getConfiguration(uuid, AlarmArmingScheduleConfiguration.class);
            removeConfiguration(pm, config);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }
    
    @SneakyThrows
    private void removeConfiguration(PolicyManager pm, AlarmArmingScheduleConfiguration config) {
        try {
            // The reference check runs before the permission check. Any alarm arming policy whose
            // SCHEDULE value equals this configuration's UUID string blocks deletion with 400
            // in_use.
            List<Policy> policies = pm.getPolicies(PolicyType.ENCODER_ALARM_ARMING_POLICY);
            String id = config.getId().toString();
            for (Policy p : policies) {
                if (p.getElements().containsKey("SCHEDULE") &&
                        Objects.equals(p.getElements().get("SCHEDULE").getValue(), id)) {
                    // This error is thrown inside the try block, so it also passes through
                    // mapToError.
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "in_use");
                }
            }
            // Permission is checked against the configuration's own scope, not the primary target.
            // A configuration found by UUID may sit on any principal.
            RBACPrincipal scope = pmp.getPrincipal(config.getScope()).get();
            RBACPrincipal me = (RBACPrincipal) securityContext.getUserPrincipal();
            encoderConfigurationHelper.validatePermissionsForScope(me, scope, 
                EncoderConfigurationType.ALARM_ARMING_SCHEDULE.getPermission());
            
            // Reached only when no policy references the configuration and the caller holds the
            // permission on its scope.
            encoderConfigurationRepo.RemoveConfiguration(config);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }
}
