/*
 * Serves REST create, read, update and delete operations on custom PTZ encoder configurations,
 * storing them through EncoderConfigurationRepo. Each request's primary targeted principal sets
 * the scope a configuration is stored under or looked up in. Write operations check the CUSTOM_PTZ
 * permission through EncoderConfigurationHelper before touching the repository. Reads check that
 * the caller can see the principal that owns the configuration's scope. Exceptions raised inside
 * the repository blocks are turned into REST errors by mapToError, so callers see one error
 * format.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepo;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepoException;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationType;
import com.fennoza.server.configuration.encoder.central.beans.CustomPtzConfiguration;
import com.fennoza.server.configuration.encoder.central.beans.EncoderConfigurationTypeInfo;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.util.EncoderConfigurationHelper;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.LinkedList;
import java.util.List;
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
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.SecurityContext;

import lombok.SneakyThrows;
import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class PtzResource {
    private final EncoderConfigurationRepo encoderConfigurationRepo;
    /**
     * Principals addressed by the request. getPrimary() gives the scope for adds, updates and name
     * lookups, and get(DOMAIN) gives the parent scope when listing across scopes.
     */
    private final TargetedPrincipals targets;
    /**
     * Turns a stored configuration's scope UUID back into its principal, so access is checked
     * against the owner of that configuration.
     */
    private final PrincipalManagementProvider pmp;
    private final SecurityContext securityContext;

    private final EncoderConfigurationHelper encoderConfigurationHelper;

    public PtzResource(@Context EncoderConfigurationRepo encoderConfigurationRepo,
                                 @Context TargetedPrincipals targets,
                                 @Context AccessControlProvider accessControlProvider,
                                 @Context PrincipalManagementProvider pmp,
                                 @Context SecurityContext securityContext,
                                 @Context HttpServletRequest request) {
        this.encoderConfigurationRepo = encoderConfigurationRepo;
        this.targets = targets;
        this.pmp = pmp;
        this.securityContext = securityContext;
        this.encoderConfigurationHelper = new EncoderConfigurationHelper(accessControlProvider, request);
    }

    /**
     * Describes the CUSTOM_PTZ type; the listing endpoint returns it when a type query parameter
     * is present.
     */
    public EncoderConfigurationTypeInfo getType() {
        return new EncoderConfigurationTypeInfo(EncoderConfigurationType.CUSTOM_PTZ);
    }

    @Path("/")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public CustomPtzConfiguration addConfiguration(CustomPtzConfiguration configuration) {
        if (configuration.getType() != EncoderConfigurationType.CUSTOM_PTZ) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "wrong_config_type");
        }

        // Only version 1 of the custom PTZ format is accepted; any other version is logged and
        // rejected with 400.
        if (configuration.getCustomPtzVersion() != 1) {
            Slf4jLoggerManager.getSystemLogger().warn("Received request to add custom PTZ object with version: {}", configuration.getCustomPtzVersion());
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "unsupported_custom_ptz_version");
        }

        // The permission is checked against the primary target, and only then is the scope set.
        // Whatever scope the body carried is replaced by the primary target's UUID, so the stored
        // scope always matches the one the permission was checked for.
        encoderConfigurationHelper.validatePermissionsForScope(
                (RBACPrincipal) securityContext.getUserPrincipal(), targets.getPrimary(), EncoderConfigurationType.CUSTOM_PTZ.getPermission());
        configuration.setScope(targets.getPrimary().getUuid());

        try {
            return encoderConfigurationRepo.addConfiguration(configuration);
        } catch (Exception ex) {
            throw encoderConfigurationHelper.mapToError(ex);
        }
    }

    @Path("/")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public void updateConfiguration(CustomPtzConfiguration configuration) {
        if (configuration.getType() != EncoderConfigurationType.CUSTOM_PTZ) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "wrong_config_type");
        }

        encoderConfigurationHelper.validatePermissionsForScope(
                (RBACPrincipal) securityContext.getUserPrincipal(), targets.getPrimary(), EncoderConfigurationType.CUSTOM_PTZ.getPermission());

        // The body's scope must equal the primary target's UUID, which ties the update to the
        // scope the permission was checked against. A mismatch is answered with 401
        // permission_denied.
        if (!targets.getPrimary().getUuid().equals(configuration.getScope())) {
            throw RestErrorException.build(Response.Status.UNAUTHORIZED, "permission_denied");
        }

        try {
            encoderConfigurationRepo.update(configuration);
        } catch (Exception ex) {
            throw encoderConfigurationHelper.mapToError(ex);
        }
    }

    @Path("/")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public Object getConfigurations(@Context ContainerRequestContext containerRequest,
                                    @QueryParam("restrictToScope") @DefaultValue("true") boolean restrictToScope) {
        // Any request carrying a type query parameter, whatever its value, gets the type
        // descriptor instead of configurations.
        if (containerRequest.getUriInfo().getQueryParameters().containsKey("type")) {
            return getType();
        }

        RBACPrincipal yourself = (RBACPrincipal) securityContext.getUserPrincipal();
        RBACPrincipal fromTarget = this.targets.getPrimary();
        // An encoder reading its own configurations skips the visibility check; every other caller
        // must be able to see the target principal.
        if (fromTarget.getType() != PrincipalType.Encoder || !fromTarget.equals(yourself)) {
            encoderConfigurationHelper.assertVisible(yourself, fromTarget);
        }

        try {
            // restrictToScope defaults to true, which returns only the configurations stored
            // directly under the target.
            if (restrictToScope) {
                return encoderConfigurationRepo.getConfigurations(
                        CustomPtzConfiguration.class, EncoderConfigurationType.CUSTOM_PTZ, fromTarget.getUuid());
            } else {
                // Walk up the scopes: encoder, then its domain, then system
                List<CustomPtzConfiguration> results = new LinkedList<>();
                // For an encoder target in domain D, results hold the encoder's configurations,
                // then D's, then system-wide ones, in that order. A domain target gives domain
                // then system, and any other type stops after its own scope. If get(DOMAIN)
                // returns null, the walk ends after the encoder.
                RBACPrincipal next = fromTarget;
                while(next != null) {
                    results.addAll(encoderConfigurationRepo.getConfigurations(CustomPtzConfiguration.class, EncoderConfigurationType.CUSTOM_PTZ, next.getUuid()));
                    if (next.getType() == PrincipalType.Encoder) {
                        next = targets.get(TargetType.DOMAIN);
                    } else if (next.getType() == PrincipalType.Domain) {
                        next = RBACPrincipal.SYSTEM;
                    } else {
                        next = null;
                    }
                }
                return results;
            }
        } catch (Exception ex) {
            throw encoderConfigurationHelper.mapToError(ex);
        }
    }

    @Path("/{name}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public CustomPtzConfiguration getConfiguration(@PathParam("name") String name) {
        try {
            // Looked up by name within the primary target's scope. Visibility is then checked
            // against the principal that owns the found configuration's scope.
            CustomPtzConfiguration config = encoderConfigurationRepo.getConfiguration(name, EncoderConfigurationType.CUSTOM_PTZ.name(), targets.getPrimary().getUuid(), CustomPtzConfiguration.class);
            encoderConfigurationHelper.assertVisible((RBACPrincipal)securityContext.getUserPrincipal(), pmp.getPrincipal(config.getScope()).get());
            return config;
        } catch (Exception ex) {
            throw encoderConfigurationHelper.mapToError(ex);
        }
    }

    @Path("/byId/{uuid}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public Response getConfiguration(@PathParam("uuid") UUID uuid) {
        try {
            CustomPtzConfiguration config;
            boolean deleted = false;
            try {
                config = encoderConfigurationRepo.getConfiguration(uuid, CustomPtzConfiguration.class);
            } catch (EncoderConfigurationRepoException ex) {
                // Fall back to configurations that are no longer active
                Optional<Response.StatusType> status = ex.getStatus();
                // Only a NOT_FOUND status triggers the second lookup, among configurations with
                // status NOT_ACTIVE. Any other repository error, or one without a status, is
                // rethrown and mapped below.
                if (status.isPresent() && status.get().equals(Response.Status.NOT_FOUND)) {
                    config = encoderConfigurationRepo.getConfiguration(uuid, CustomPtzConfiguration.class, "NOT_ACTIVE");
                    deleted = true;
                } else {
                    throw ex;
                }
            }

            encoderConfigurationHelper.assertVisible((RBACPrincipal)securityContext.getUserPrincipal(), pmp.getPrincipal(config.getScope()).get());
            ResponseBuilder response = Response.ok(config);
            // Clients tell an inactive configuration apart from an active one only by the
            // EDGEVIS-DELETED: true header; the body has the same form either way.
            if(deleted) {
                response.header("EDGEVIS-DELETED", Boolean.TRUE);
            }
            return response.build();
        } catch (Exception ex) {
            throw encoderConfigurationHelper.mapToError(ex);
        }
    }

    @Path("/{name}")
    @DELETE
    @SneakyThrows
    public void removeConfiguration(@PathParam("name") String name) {
        try {
            CustomPtzConfiguration config = encoderConfigurationRepo.getConfiguration(name, EncoderConfigurationType.CUSTOM_PTZ.name(), targets.getPrimary().getUuid(), CustomPtzConfiguration.class);

            // Permission is checked against the principal that owns the loaded configuration's
            // scope, and this happens before RemoveConfiguration runs.
            encoderConfigurationHelper.validatePermissionsForScope(
                    (RBACPrincipal) securityContext.getUserPrincipal(),
                    pmp.getPrincipal(config.getScope()).get(),
                    EncoderConfigurationType.CUSTOM_PTZ.getPermission()
            );

            encoderConfigurationRepo.RemoveConfiguration(config);
        } catch (Exception ex) {
            throw encoderConfigurationHelper.mapToError(ex);
        }
    }

    @Path("/byId/{uuid}")
    @DELETE
    @SneakyThrows
    public void removeConfiguration(@PathParam("uuid") UUID uuid) {
        try {
            // Unlike the by-id GET, there is no fallback to NOT_ACTIVE configurations here, so a
            // lookup failure goes straight to mapToError.
            CustomPtzConfiguration config = encoderConfigurationRepo.getConfiguration(uuid, CustomPtzConfiguration.class);

            encoderConfigurationHelper.validatePermissionsForScope(
                    (RBACPrincipal) securityContext.getUserPrincipal(),
                    pmp.getPrincipal(config.getScope()).get(),
                    EncoderConfigurationType.CUSTOM_PTZ.getPermission()
            );

            encoderConfigurationRepo.RemoveConfiguration(config);
        } catch (Exception ex) {
            throw encoderConfigurationHelper.mapToError(ex);
        }
    }
}
