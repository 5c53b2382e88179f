package com.fennoza.server.webservices.rest;

import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.USER;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.application.UserAppSettings;
import com.fennoza.server.application.UserAppSettingsService;
import com.fennoza.server.application.UserAppSettingsServiceException;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;

import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Resource for work with user settings for client apps
 */
@RequestScoped
public class UserAppSettingsResource {

    /**
     * Contains target principals for current request
     */
    private TargetedPrincipals targets;

    /**
     * UserAppSettingsService object for work with data storage
     */
    private UserAppSettingsService userAppSettingsService;

    /**
     * Create resource instance
     * @param targets TargetedPrincipals object. See {@link TargetedPrincipals}
     * @param userAppSettingsService UserAppSettingsService object for work with data storage
     */
    public UserAppSettingsResource(@Context final TargetedPrincipals targets,
                                   @Context final UserAppSettingsService userAppSettingsService) {
        this.targets = targets;
        this.userAppSettingsService = userAppSettingsService;
    }

    /**
     * Get user application settings
     * @param appId ID of application
     * @return If user app settings resource exist return UserAppSettings object with app settings in data field. Else
     * throw error with 404 Not Found status
     */
    @GET
    @Path("/{uuid}")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MONITOR_USERS, targetType = USER)
    public UserAppSettings getAppSettings(@PathParam("uuid") final UUID appId) {
        // Settings are keyed by app ID and the targeted user's UUID, not by the caller's identity.
        RBACPrincipal user = targets.get(USER);
        try {
            Optional<UserAppSettings> settings = userAppSettingsService.getSettings(appId, user.getUuid());
            // Missing settings give 404 "settings_not_found". Any service exception gives 500
            // "db_error".
            return settings.orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "settings_not_found"));
        } catch (UserAppSettingsServiceException e) {
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "db_error");
        }
    }

    /**
     * Create user app settings
     * @param appId ID of app
     * @param appSettings UserAppSettings object with settings in data field
     * @return If settings is created it will return UserAppSettings object with saved settings in data field and with
     * version.
     */
    @POST
    @Path("/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.EDIT_USER, targetType = USER)
    public UserAppSettings newAppSettings(@PathParam("uuid") final UUID appId,
                                                  final UserAppSettings appSettings) {

        // Runs before any storage call, so a body without data is answered with 400 and nothing is
        // written.
        validate(appSettings);

        RBACPrincipal user = targets.get(USER);
        try {
            return userAppSettingsService.addSettings(appSettings, appId, user.getUuid());
        } catch (UserAppSettingsServiceException e) {
            // Duplicates are recognised only by the exact exception message "settings_exist",
            // mapped to 409. Any other message text falls through to 500.
            if ("settings_exist".equals(e.getMessage())) {
                throw RestErrorException.build(Response.Status.CONFLICT, "settings_exist");
            }

            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "db_error");
        }
    }

    /**
     * Update user app settings
     * @param appId ID of app
     * @param appSettings UserAppSettings with settings object to update in field data.
     * @return If settings is updated it will return UserAppSettings object with saved settings in data field and with
     * current version
     */
    @PUT
    @Path("/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.EDIT_USER, targetType = USER)
    public UserAppSettings updateAppSettings(@PathParam("uuid") final UUID appId,
                                                     final UserAppSettings appSettings) {

        // Only data is required here. The version goes through to the service, which decides
        // whether it matches.
        validate(appSettings);

        RBACPrincipal user = targets.get(USER);
        try {
            return userAppSettingsService.updateSettings(appSettings, appId, user.getUuid());
        } catch (UserAppSettingsServiceException e) {
            // The service's "incorrect_version" reaches clients as 409 with the code
            // "bad_version".
            if ("incorrect_version".equals(e.getMessage())) {
                throw RestErrorException.build(Response.Status.CONFLICT, "bad_version");
            }

            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "db_error");
        }
    }

    /**
     * Removes the settings of one app for the targeted user and answers 202 Accepted on success.
     */
    @DELETE
    @Path("/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.EDIT_USER, targetType = USER)
    public Response deleteAppSettings(@PathParam("uuid") final UUID appId) {
        RBACPrincipal user = targets.get(USER);
        try {
            userAppSettingsService.deleteSettings(appId, user.getUuid());
        } catch (UserAppSettingsServiceException e) {
            // Deleting absent settings gives 400, not 404, with the service message
            // "settings_dont_exist" as the code.
            if ("settings_dont_exist".equals(e.getMessage())) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, e.getMessage());
            }

            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "db_error");
        }

        return Response.accepted().build();
    }

    /**
     * Validate UserAppSettings object fields.
     * @param settings UserAppSettings object to validate
     */
    private void validate(UserAppSettings settings) {
        // Only the data field is required. The version is not checked at this point.
        if (settings.getData() == null) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_settings");
        }
    }

    private void validateWithVersion(UserAppSettings settings) {
        if (settings.getData() == null || settings.getVersion() == null) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_settings");
        }
    }
}
