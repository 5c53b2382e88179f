package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepo;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepoException;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationType;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingExceptionItem;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingExceptionListConfiguration;
import com.fennoza.server.configuration.encoder.central.beans.EncoderConfigurationTypeInfo;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.policies.UsedByInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.util.EncoderConfigurationHelper;
import com.fennoza.server.webservices.rest.util.PolicyHelper;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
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
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.SecurityContext;

import lombok.SneakyThrows;

import org.glassfish.jersey.process.internal.RequestScoped;

import static com.digitalbarriers.utils.rest.RestErrorException.build;
import static com.fennoza.protocol.security.access_control.rbac.PrincipalType.Domain;
import static com.fennoza.protocol.security.access_control.rbac.PrincipalType.Encoder;
import static com.fennoza.protocol.security.access_control.rbac.RBACPrincipal.SYSTEM;
import static com.fennoza.server.configuration.encoder.central.EncoderConfigurationType.ALARM_ARMING_EXCEPTION_LIST;
import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.DOMAIN;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;

/**
 * Request-scoped JAX-RS resource for alarm arming exception-list configurations stored in the
 * encoder configuration repo. Each one is scoped to the primary target's uuid.
 */
@RequestScoped
public class AlarmArmingExceptionListResource {
    /**
     * Alarm arming exception-list configuration access methods
     */
    private final EncoderConfigurationRepo encoderConfigurationRepo;
    /**
     * A context parameter that carries encoder id.
     */
    private final TargetedPrincipals targets;
    /**
     * Principal management provider, used to get instances of principals.
     */
    private final PrincipalManagementProvider pmp;
    /**
     * representing the current user logged into the system.
     */
    private final SecurityContext securityContext;
    /**
     * Helper used to verify access and visibility permissions
     */
    private final EncoderConfigurationHelper encoderConfigurationHelper;
    /**
     * Helper used to get list of encoders 'used by'
     */
    private PolicyHelper policyHelper;

    /**
     * Instantiate an encoder-configuration-alarm-arming resource
     *
     * @param encoderConfigurationRepo access to encoder configuration repository (injected by container)
     * @param targets                  the encoder (injected by container)
     * @param acp                      the access control provider, passed to the helpers (injected by container)
     * @param pmp                      the principal-manager-provider, used to get principals (injected by container)
     * @param securityContext          representing the current user logged into the system (injected by container)
     * @param request                  the current request, passed to the configuration helper (injected by container)
     * @param policyManager            the policy manager, passed to the policy helper (injected by container)
     */
    public AlarmArmingExceptionListResource(
            @Context EncoderConfigurationRepo encoderConfigurationRepo,
            @Context TargetedPrincipals targets,
            @Context AccessControlProvider acp,
            @Context PrincipalManagementProvider pmp,
            @Context SecurityContext securityContext,
            @Context HttpServletRequest request,
            @Context PolicyManager policyManager) {
        // set the fields
        this.encoderConfigurationRepo = encoderConfigurationRepo;
        this.targets = targets;
        this.pmp = pmp;
        this.securityContext = securityContext;
        // Both helpers are built per request, since the resource is request-scoped and the
        // configuration helper holds the current request.
        this.encoderConfigurationHelper = new EncoderConfigurationHelper(acp, request);
        this.policyHelper = new PolicyHelper(pmp, policyManager, acp);
    }

    /**
     * Return an instance of {@link EncoderConfigurationTypeInfo} of
     * {@link EncoderConfigurationType#ALARM_ARMING_EXCEPTION_LIST}.
     */
    public EncoderConfigurationTypeInfo getType() {
        return new EncoderConfigurationTypeInfo(ALARM_ARMING_EXCEPTION_LIST);
    }

    /**
     * Add an alarm arming exception-list configuration to the
     * encoder configuration repository.
     *
     * @param configuration the configuration
     */
    @POST
    @Path("/")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @SneakyThrows
    public AlarmArmingExceptionListConfiguration addConfiguration(AlarmArmingExceptionListConfiguration configuration) {
        if (configuration.getType() != ALARM_ARMING_EXCEPTION_LIST)
            throw build(BAD_REQUEST, "wrong_config_type");
        // Assumes the security context principal is an RBACPrincipal. Any other type fails with
        // ClassCastException.
        RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();
        // we verify that the current user has permissions for the scope of the encoder
        encoderConfigurationHelper.validatePermissionsForScope(user, targets.getPrimary(), ALARM_ARMING_EXCEPTION_LIST.getPermission());
        // Runs after the permission check, so a caller without permission gets that error rather
        // than duplicate_date.
        if (containsDuplicates(configuration.getExceptions())) {
            throw build(BAD_REQUEST, "duplicate_date");
        }

        // set the encoder-id used as scope
        configuration.setScope(targets.getPrimary().getUuid());
        // The scope was just overwritten with the primary target's uuid, so any scope sent by the
        // client is ignored on add.
        try {
            // add the configuration to the encoder-configuration-repo
            return encoderConfigurationRepo.addConfiguration(configuration);
        } catch (Exception e) {
            // Repo failures go through mapToError so clients get a REST error instead of a raw
            // exception.
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    /**
     * Update an existing alarm arming exception-list configuration.
     *
     * @param configuration the configuration
     */
    @PUT
    @Path("/")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @SneakyThrows
    public void updateConfiguration(AlarmArmingExceptionListConfiguration configuration) {
        if (configuration.getType() != ALARM_ARMING_EXCEPTION_LIST)
            throw build(BAD_REQUEST, "wrong_config_type");
        RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();
        // we verify that the current user has permissions for the scope of the encoder
        encoderConfigurationHelper.validatePermissionsForScope(user, targets.getPrimary(), ALARM_ARMING_EXCEPTION_LIST.getPermission());
        // we verify that the current encoder belongs to the configuration
        if (!targets.getPrimary().getUuid().equals(configuration.getScope()))
            throw build(UNAUTHORIZED, "permission_denied");
        // On update the client-supplied scope is kept, and the check above requires it to equal
        // the primary target's uuid.
        try {
            // update the configuration in the encoder-configuration-repo
            encoderConfigurationRepo.update(configuration);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    /**
     * Look up for alarm arming exception-list configuration(s)
     */
    @GET
    @Path("/")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @SneakyThrows
    public Object getConfigurations(@Context ContainerRequestContext requestContext,
                                    @QueryParam("restrictToScope") @DefaultValue("true") boolean restrictToScope) {
        RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();
        RBACPrincipal scope = targets.getPrimary();
        MultivaluedMap<String, String> parameters = requestContext.getUriInfo().getQueryParameters();
        // Any "type" query parameter, whatever its value, returns the type info before the
        // visibility check runs.
        if (parameters.containsKey("type"))
            return getType();
        // An encoder reading its own scope skips the visibility check. Every other caller or scope
        // must be visible to the user.
        if (scope.getType() != Encoder || !scope.equals(user))
            encoderConfigurationHelper.assertVisible(
                    user, // the current user (aka the visitor)
                    scope // the current scope (aka the visited)
            );
        try {
            // restrictToScope defaults to true, which returns only configurations stored at the
            // primary target's own scope.
            if (restrictToScope)
                return encoderConfigurationRepo.getConfigurations(
                        AlarmArmingExceptionListConfiguration.class,
                        ALARM_ARMING_EXCEPTION_LIST,
                        scope.getUuid());
            else {
                LinkedList<AlarmArmingExceptionListConfiguration> aaelc = new LinkedList<>();
                RBACPrincipal current = scope;
                // Walks up the scope chain: encoder, then its DOMAIN target, then SYSTEM. Results
                // are appended in that order, so the narrowest scope comes first. A null DOMAIN
                // target ends the walk.
                while (current != null) {
                    aaelc.addAll(encoderConfigurationRepo.getConfigurations(
                            AlarmArmingExceptionListConfiguration.class,
                            ALARM_ARMING_EXCEPTION_LIST,
                            current.getUuid()));
                    // Any type other than Encoder or Domain returns at once, so the walk never
                    // runs past SYSTEM.
                    if (current.getType() == Encoder) {
                        current = targets.get(DOMAIN);
                    } else if (current.getType() == Domain) {
                        // put SYSTEM as the current scope
                        current = SYSTEM;
                    } else return aaelc;
                }
                return aaelc;
            }
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    /**
     * Return an alarm arming exception-list configuration by name.
     *
     * @param name the configuration name
     */
    @GET
    @Produces(APPLICATION_JSON)
    @Path("/{name}")
    @SneakyThrows
    public AlarmArmingExceptionListConfiguration getConfiguration(@PathParam("name") String name) {
        try {
            // retrieve the alarm arming-exception-list configuration from the encoder configuration repo
            AlarmArmingExceptionListConfiguration rbc = encoderConfigurationRepo.getConfiguration(
                    name, ALARM_ARMING_EXCEPTION_LIST.name(), targets.getPrimary().getUuid(), AlarmArmingExceptionListConfiguration.class);
            // assert the current user has permissions
            encoderConfigurationHelper.assertVisible((RBACPrincipal) securityContext.getUserPrincipal()
                    , pmp.getPrincipal(rbc.getScope()).get());
            return rbc;
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    /**
     * Return an alarm arming exception-list configuration by uuid
     */
    @GET
    @Produces(APPLICATION_JSON)
    @Path("/byId/{uuid}")
    @SneakyThrows
    public Response getConfiguration(@PathParam("uuid") UUID uuid) {
        try {
            AlarmArmingExceptionListConfiguration c;
            boolean deleted = false;
            try {
                // get active configuration
                c = encoderConfigurationRepo.getConfiguration(uuid, AlarmArmingExceptionListConfiguration.class);
            } catch (EncoderConfigurationRepoException e) {
                // Falls back only when the repo reports NOT_FOUND. A missing status or any other
                // status rethrows and is mapped below.
                if (e.getStatus().isPresent() && e.getStatus().get().equals(NOT_FOUND)) {
                    // try getting non-active configurations
                    deleted = true;
                    c = encoderConfigurationRepo.getConfiguration(uuid, AlarmArmingExceptionListConfiguration.class, "NOT_ACTIVE");
                } else {
                    throw e;
                }
            }

            // Visibility is checked against the configuration's own scope, so it also applies to
            // non-active configurations.
            encoderConfigurationHelper.assertVisible((RBACPrincipal) securityContext.getUserPrincipal()
                    , pmp.getPrincipal(c.getScope()).get());

            ResponseBuilder ok = Response.ok(c);
            if (deleted) {
                // Tells the client the returned configuration came from the non-active lookup.
                ok.header("EDGEVIS-DELETED", true);
            }
            return ok.build();
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    /**
     * List encoders which use this alarm arming exception-list.
     *
     * @param name the configuration name
     */
    @GET
    @Produces(APPLICATION_JSON)
    @Path("/{name}/encoders")
    @SneakyThrows
    public UsedByInfo getEncoders(@PathParam("name") String name) {
        try {
            // Name lookup is limited to the primary target's scope, matching the name-based GET
            // and DELETE.
            AlarmArmingExceptionListConfiguration configuration = encoderConfigurationRepo.getConfiguration(name, ALARM_ARMING_EXCEPTION_LIST.name(), targets.getPrimary().getUuid(), AlarmArmingExceptionListConfiguration.class);
            return getEncoders(configuration);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    @GET
    @Produces(APPLICATION_JSON)
    @Path("/byId/{uuid}/encoders")
    public UsedByInfo getEncoders(@PathParam("uuid") UUID uuid) throws Exception {
        try {
            AlarmArmingExceptionListConfiguration configuration = encoderConfigurationRepo.getConfiguration(uuid, AlarmArmingExceptionListConfiguration.class);
            return getEncoders(configuration);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    /**
     * Uses the same policy type, element name and id-as-string comparison as the in-use check in
     * removeConfiguration. Keep the two in step.
     */
    private UsedByInfo getEncoders(AlarmArmingExceptionListConfiguration configuration) throws PolicyManagerStorageException {
        RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();
        PolicyType policyType = PolicyType.ENCODER_ALARM_ARMING_POLICY;
        String elementName = "EXCEPTIONS"; // TODO - PROPERTY NAME
        return policyHelper.getUsedByInfo(policyType, elementName, configuration.getId().toString(), user, String.class);
    }


    /**
     * Remove an alarm arming exception-list configuration.
     *
     * @param name the configuration name
     */
    @DELETE
    @Path("/{name}")
    @Produces(APPLICATION_JSON)
    @SneakyThrows
    public void removeConfiguration(@Context PolicyManager policyManager, @PathParam("name") String name) {
        try {
            // get the alarm arming exception-list configuration from the encoder configuration repo
            AlarmArmingExceptionListConfiguration rbc = encoderConfigurationRepo.getConfiguration(name, ALARM_ARMING_EXCEPTION_LIST.name(), targets.getPrimary().getUuid(), AlarmArmingExceptionListConfiguration.class);
            removeConfiguration(policyManager, rbc);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    @DELETE
    @Path("/byId/{uuid}")
    public void removeConfiguration(@Context PolicyManager policyManager, @PathParam("uuid") UUID uuid) throws Exception {
        try {
            // get the alarm arming exception-list configuration from the encoder configuration repo
            AlarmArmingExceptionListConfiguration rbc = encoderConfigurationRepo.getConfiguration(uuid, AlarmArmingExceptionListConfiguration.class);
            removeConfiguration(policyManager, rbc);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    @SneakyThrows
    private void removeConfiguration(PolicyManager policyManager, AlarmArmingExceptionListConfiguration rbc) {
        try {
            // check if the configuration is in use by some policy, don't allow removal if it is
            List<Policy> policyList = policyManager.getPolicies(PolicyType.ENCODER_ALARM_ARMING_POLICY);
            String id = rbc.getId().toString();
            // A policy blocks removal only if its EXCEPTIONS element holds this configuration's id
            // as a string. Policies without that element are ignored.
            for (Policy policy : policyList) {
                if (policy.getElements().containsKey("EXCEPTIONS")) { // TODO - PROPERTY NAME
                    PolicyElement policyElement = policy.getElements().get("EXCEPTIONS");
                    if (Objects.equals(policyElement.getValue(), id)) {
                        throw build(BAD_REQUEST, "in_use");
                    }
                }
            }

            // verify that the current user has permissions for the configuration scope
            RBACPrincipal rbacPrincipal = pmp.getPrincipal(rbc.getScope()).get();
            RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();
            encoderConfigurationHelper.validatePermissionsForScope(user, rbacPrincipal, ALARM_ARMING_EXCEPTION_LIST.getPermission());
            // remove the configuration from the encoder configuration repo
            encoderConfigurationRepo.RemoveConfiguration(rbc);
        } catch (Exception e) {
            throw encoderConfigurationHelper.mapToError(e);
        }
    }

    /**
     * Duplicates are judged by the item's date alone, using the date's equals and hashCode. An
     * empty list gives false, two null dates count as a duplicate, and a null list throws
     * NullPointerException.
     */
    public boolean containsDuplicates(List<AlarmArmingExceptionItem> exceptions) {
        Set<Object> set = new HashSet<>();
        for (AlarmArmingExceptionItem exceptionItem : exceptions) {
            if (!set.add(exceptionItem.getDate())) {
                return true;
            }
        }
        return false;
    }
}
