/*
 * REST endpoints for listing, applying, scheduling-now, cancelling and describing firmware updates
 * on one encoder, mounted under a parent path that supplies the encoder name. Apply and cancel
 * first look up the encoder's control session. If that session belongs to this cluster server, the
 * work is done through the controller. Otherwise the request is forwarded to the owning server
 * over a JWT-authenticated client. Every firmware update result passes through
 * handleFirmwareStatus, which turns failure statuses into REST errors before any success response,
 * audit entry or pending-record deletion happens.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.cluster.Session;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.bean.PendingFirmwareUpdate;
import com.fennoza.server.data.model.dao.PendingFirmwareUpdatesDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.firmware.FirmwareRepo;
import com.fennoza.server.logging.model.beans.EncoderChangeMetaData;
import com.fennoza.server.webservices.commands.StreamInfoCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.FirmwareDescription;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.FirmwareService;
import com.fennoza.server.webservices.rest.util.RemoteServerSSLClient;
import com.fennoza.utils.firmware.FirmwareStatus;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NoContentException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
@Path("/")
public class EncoderFirmwareResource {

    /**
     * Encoder bandwidth must be at least this before a third of it is used as the transfer rate;
     * at exactly 22500 the third equals DEFAULT_BANDWIDTH.
     */
    public static final int MIN_BANDWIDTH = 22500;
    /**
     * Transfer rate used when the encoder's bandwidth is unknown or below MIN_BANDWIDTH, and
     * always for apply-now updates.
     */
    public static final int DEFAULT_BANDWIDTH = 7500;

    @Context
    FirmwareRepo firmwareRepo;
    @Context
    StreamInfoCommandExecutor m_streamInfoCommandExecutor;
    @Context
    ControlLookup m_controlLookup;
    @Context
    private TargetedPrincipals targetedPrincipals;
    @Context
    private Controller controller;

    @Context
    private AppDataManager appDataManager;
    @Context
    ClusterServer clusterServer;
    @Context
    private SecurityContext securityContext;

    @Context
    private HttpServletRequest request;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.APPLY_FIRMWARE, targetType = TargetType.ENCODER)
    public Map<String, List<FirmwareDescription>> get(@Context EncoderCapabilities capabilities,
                                                      @Context FirmwareService service,
                                                      @QueryParam("version") @DefaultValue("") String version) {

        // The encoder principal is resolved from the request target, so the query lists firmware
        // for that encoder, not for a path parameter read here.
        RBACPrincipal encoderPrincipal = targetedPrincipals.get(TargetType.ENCODER);
        final Optional<ComponentInfo> cachedComponentInfo = controller.getCachedComponentInfo(encoderPrincipal.getUuid());
        // Cached info that exists but has an empty firmware version counts as unknown, which gives
        // a 404 rather than an empty list.
        final boolean componentInfoIsPopulated = cachedComponentInfo.isPresent()
                && !StringUtils.isEmpty(cachedComponentInfo.get().getFirmwareVersion());
        if (componentInfoIsPopulated) {
            final ComponentInfo componentInfo = cachedComponentInfo.get();
            // An explicit no-crypto flag from the encoder wins; only when it is absent is the flag
            // inferred from the firmware version string.
            boolean encoderFirmwareIsNR = componentInfo.getNoCrypto().orElseGet(() -> VersionCompare.isNoCrypto(componentInfo.getFirmwareVersion()));
            // The result is wrapped in a single-key map so the JSON body is an object with a
            // "firmwares" array.
            return Collections.singletonMap("firmwares", service.getNewerFirmwareList(capabilities.getModel(), version, encoderFirmwareIsNR));
        } else {
            throw RestErrorException.build(Status.NOT_FOUND, "encoder_not_found");
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.APPLY_FIRMWARE, targetType = TargetType.ENCODER)
    public Response applyFirmware(@PathParam("encoderName") String encoderNameOrUID,
                                  @Context InternalControlSession internalControlSession,
                                  Map<String, String> body) {
        // Check firmware name is non-null, non-empty
        String firmwareName = body.get("firmwareName");
        // The session records which cluster server controls the encoder, which decides between a
        // local update and forwarding.
        final Optional<Session> session = controller.getControlLookup().getSession(encoderNameOrUID);
        if (!StringUtils.isEmpty(firmwareName) && session.isPresent()) {
            // The local path covers only encoders whose session server UUID matches this server.
            if (session.get().getServer().equals(clusterServer.getUUID())) {
                final int bandwidth = determineBandwidth(internalControlSession, encoderNameOrUID);
                FirmwareStatus firmwareStatus = controller.updateFirmware(encoderNameOrUID, firmwareName, bandwidth);
                // Throws for not-found, crypto conflict or error statuses, so the audit entry and
                // the 200 response are reached only for other statuses.
                handleFirmwareStatus(firmwareStatus);
                AuditLog.log(AuditLogType.ENCODER_CHANGE, new EncoderChangeMetaData("FIRMWARE_UPDATE",
                                Collections.singleton(targetedPrincipals.get(TargetType.ENCODER)),
                                (RBACPrincipal) securityContext.getUserPrincipal(), Optional.ofNullable(request)
                        )
                );
                return Response.ok().build();
            } else {
                // The session names a server this node does not know, so the request is answered
                // with 400 instead of being forwarded.
                final Optional<ServerInfo> server = clusterServer.getServer(session.get().server);

                if (server.isPresent()) {
                    return updateFirmwareRemote(encoderNameOrUID, body, server.get());
                } else {
                    return Response.status(Status.BAD_REQUEST).build();
                }
            }
        }
        // Reached when the firmware name is empty or no session exists for the encoder.
        return Response.status(Status.BAD_REQUEST).build();
    }

    private Response updateFirmwareRemote(String encoderNameOrUID, Map<String, String> body, ServerInfo server) {
        try {
            // The system JWT is supplied lazily through a lambda, and the original JSON body is
            // forwarded unchanged to the owning server's firmware endpoint.
            RemoteServerSSLClient client = new RemoteServerSSLClient(clusterServer, server, () -> controller.getSystemJWT());
            return client.post("/encoders/" + encoderNameOrUID + "/firmware", body);
        } catch (Exception e) {
            // Any failure to build the client or make the call becomes a bare 500 with no body or
            // logging.
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @POST
    @Path("/apply-now")
    @RequiresPermission(value = PermissionType.APPLY_FIRMWARE, targetType = TargetType.ENCODER)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response applyNow() {
        PendingFirmwareUpdatesDAO pendingFirmwareUpdatesDAO = appDataManager.getPendingFirmwareUpdatesDAO();
        RBACPrincipal encoderPrincipal = targetedPrincipals.get(TargetType.ENCODER);

        // A missing pending record gives 404 "no_pending_update" before any update is attempted.
        PendingFirmwareUpdate pendingFirmwareUpdate = pendingFirmwareUpdatesDAO.getFor(encoderPrincipal.getUuid())
                .orElseThrow(() -> RestErrorException.build(Status.NOT_FOUND, "no_pending_update"));

        // The encoder is addressed by its principal name, the stored version is used as the
        // firmware name, and the final predicate accepts every encoder.
        FirmwareStatus firmwareStatus = controller.updateFirmware(encoderPrincipal.getName(),
                pendingFirmwareUpdate.getVersion(), DEFAULT_BANDWIDTH, encoder -> true);

        handleFirmwareStatus(firmwareStatus);

        // Deletion comes after handleFirmwareStatus, so a failed update throws first and leaves
        // the pending record in place for a later retry.
        pendingFirmwareUpdatesDAO.delete(pendingFirmwareUpdate);

        return Response.ok().build();
    }

    private void handleFirmwareStatus(FirmwareStatus firmwareStatus) {
        // Only the four listed statuses are errors; any other status falls through the empty
        // default and the caller continues as a success.
        switch (firmwareStatus) {
            case FIRMWARE_NOT_FOUND:
                throw RestErrorException.build(Status.NOT_FOUND, "firmware_not_found");
            case ENCODER_NOT_FOUND:
                throw RestErrorException.build(Status.NOT_FOUND, "encoder_not_found");
            case CRYPTO_CONFLICT:
                throw RestErrorException.build(Status.CONFLICT, "crypto_conflict");
            case ERROR:
                throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "server_error");
            default:
        }
    }

    private int determineBandwidth(InternalControlSession internalControlSession, String encoderNameOrUID) {
        // calculate the maximum bandwidth and restrict the maximum transfer rate to not exceed 1/3 of this
        final Optional<Integer> oEncoderBandwidth = m_streamInfoCommandExecutor.getEncoderBandwidth(internalControlSession, encoderNameOrUID);
        // Example: a reported 30000 passes the range check and gives 10000; 20000 is below 22500,
        // so 7500 is used.
        if (oEncoderBandwidth.isPresent() && Range.atLeast(MIN_BANDWIDTH).contains(oEncoderBandwidth.get())) {
            // Integer division rounds down, so 30001 also gives 10000.
            return oEncoderBandwidth.get() / 3;
        } else {
            return DEFAULT_BANDWIDTH;
        }
    }

    @DELETE
    @RequiresPermission(value = PermissionType.APPLY_FIRMWARE, targetType = TargetType.ENCODER)
    public Response cancelFirmwareUpdate(@PathParam("encoderName") String encoderNameOrUID) {
        try {
            Optional<Session> oSession = controller.getControlLookup().getSession(encoderNameOrUID);
            if (oSession.isPresent()) {
                Session session = oSession.get();
                // The ownership rule matches applyFirmware: only the controlling server cancels
                // directly, others forward.
                if (session.getServer().equals(clusterServer.getUUID())) {
                    // A false result from the controller becomes a 500, and success gives 204 No
                    // Content.
                    if (controller.cancelFirmwareUpdate(encoderNameOrUID)) {
                        return Response.noContent().build();
                    } else {
                        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
                    }
                } else {
                    Optional<ServerInfo> server = clusterServer.getServer(session.server);
                    if (server.isPresent()) {
                        return cancelFirmwareRemote(encoderNameOrUID, server.get());
                    } else {
                        return Response.status(Status.BAD_REQUEST).build();
                    }
                }
            } else {
                return Response.status(Status.BAD_REQUEST).build();
            }
        } catch (Exception e) {
            // Exceptions from the lookup, local cancel or forwarding are logged with the encoder
            // name and turned into a 500 "server_exception" error.
            Slf4jLoggerManager.getSystemLogger().error("Error when cancelling update firmware on encoder: {}", encoderNameOrUID, e);
            throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "server_exception");
        }
    }

    private Response cancelFirmwareRemote(String encoderNameOrUID, ServerInfo server) {
        try {
            RemoteServerSSLClient client = new RemoteServerSSLClient(clusterServer, server, () -> controller.getSystemJWT());
            // Forwards a DELETE to the same firmware path on the owning server and returns its
            // response as is.
            return client.delete("/encoders/" + encoderNameOrUID + "/firmware");
        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @GET
    @Path("{firmwareName}/changelog")
    @Produces(MediaType.TEXT_HTML)
    @RequiresPermission(value = PermissionType.APPLY_FIRMWARE, targetType = TargetType.ENCODER)
    public Response getFirmwareChangeLogForEncoder(@PathParam("encoderName") String encoderNameOrUID,
                                                   @PathParam("firmwareName") String firmwareName,
                                                   @Context ComponentInfo componentInfo) {
        try {
            // The firmware file must be present in the local repository before a change list can
            // be built.
            if (!firmwareRepo.exists(firmwareName)) {
                String message = "Firmware file not found on server: " + firmwareName;
                Slf4jLoggerManager.getSystemLogger().info(message);
                // This exception is thrown inside the try, so it is caught below and the missing
                // file also ends as a logged 500 rather than a 204.
                throw new NoContentException(message);
            }

            String encoderFirmwareVersion = componentInfo.getFirmwareVersion();
            String encoderFirmwareName = componentInfo.getFirmwareName();

            // The change list is built from the target firmware and the encoder's current firmware
            // name and version, and is returned as HTML text.
            String changeList = firmwareRepo.getFirmwareChanges(firmwareName, encoderFirmwareName, encoderFirmwareVersion);
            return Response.ok().entity(changeList).build();

        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Problem building change log for encoder: {}, firmware: {}", encoderNameOrUID, firmwareName, e);
            return Response.serverError().build();
        }
    }

}
