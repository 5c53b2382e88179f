/*
 * Reports which viewers are connected to encoder video streams and lets a caller drop one viewer
 * from a stream. get() first loads the cluster's video and data connections through
 * getConnectionInfo, which keeps only connections whose stream owner the current user passes the
 * permission check for. From the data connections it builds "peer|streamName" keys for each
 * purpose. Each video connection's incoming side then becomes the encoder entry, and its outgoing
 * connections become viewer entries flagged against those keys. TargetedPrincipals narrows the
 * result to one encoder or to one user's viewers. kickViewer validates its target before calling
 * dropStream and audit-logs any successful drop.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.ConnectionInfo;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.protocol.xml.data.DataConnectionData;
import com.fennoza.protocol.xml.data.VideoConnectionData;
import com.fennoza.server.cluster.Session;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.logging.model.beans.StreamOperationMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.webservices.rest.model.connection.EncoderViewerInfo;
import com.fennoza.server.webservices.rest.model.connection.EncoderViewersInfo;
import com.fennoza.server.webservices.rest.model.encoder.EncoderInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.AuditLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * The Class EncoderViewerResource.
 */
@RequestScoped
public class EncoderViewerResource {
   
    /**
     * Each viewer entry gets one boolean per member of this set in its data-stream map, and
     * kickViewer accepts only these purposes. Because it is a TreeSet, iteration is alphabetical.
     */
    private static final Set<String> VALID_DATA_STREAM_PURPOSE = 
            new TreeSet<>(Arrays.asList("HiRes", "CameraControl", "ArchiveUpload", "PassThru", "Video"));

    /**
     * An encoder target selects the single-encoder path in get and is required by kickViewer; a
     * user target limits which viewers are listed.
     */
    @Context
    private TargetedPrincipals targetedPrincipals;

    /**
     * Used only on the untargeted path of get, to look up encoders by name.
     */
    @Context
    private Provider<EncodersResource> encoders;

    /**
     * Supplies the control ID that dropStream passes to the controller as the requester.
     */
    @Context
    private Provider<InternalControlSession> session;

    @Context
    private Provider<AccessControlProvider> accessControlProvider;

    @Context
    private Provider<PrincipalManagementProvider> principalManagementProviderProvider;

    /**
     * Source of the cluster-wide connection lists and the component that performs the drop.
     */
    @Context
    private Controller controller;

    /**
     * Its principal is cast to RBACPrincipal for permission checks, and its name is recorded in
     * the audit log.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Gives the caller's remote address for the audit log; "UNKNOWN" is logged when it is null.
     */
    @Context
    private HttpServletRequest request;

    /**
     * Resolves the kicked viewer's session so its principal name can be audit-logged.
     */
    @Context
    private ControlLookup controlLookup;
    
    /**
     * Resolves data-connection stream IDs to streams and checks that a stream belongs to an
     * encoder.
     */
    @Context
    private StreamService streamService;
    

    /**
     * Lists the viewers of the streams of the targeted encoder, or of all encoders
     *
     * @return the viewers grouped per encoder stream
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<EncoderViewersInfo> get() {
        // Both connection lists returned here are already limited to streams whose owner the
        // current user passed the permission check for.
        ConnectionInfo info = getConnectionInfo();
        // The most relevant info for us on active data connections is which peers are connected to it.
        List<VideoConnectionData> videoConnectionData = info.getVideoConnections();

        // Key is the data-stream purpose; each value holds "peerName|streamName" strings. For
        // example, peer "v1 [REMOTE]" on stream "north" under HiRes adds "v1|north" to the HiRes
        // set.
        Map<String, Set<String>> activeViewersByStreamPurpose = new HashMap<>();
        for (DataConnectionData d : info.getDataConnections()) {
            // The set is created before the skip check below, so a purpose that is seen still gets
            // an entry even when nothing is added to it.
            Set<String> activeViewers = activeViewersByStreamPurpose.computeIfAbsent(d.purpose, k -> new HashSet<>());
            List<String> peers = new LinkedList<>();
            for (ConnectionData c : d.connections) {
                // Only peers in the viewer or monitor roles count as active on a data stream.
                if (c.role.equals("viewer") || c.role.equals("monitor")) {
                    peers.add(c.name);
                }
            }
            // Data connections with no stream, or with no viewer or monitor peers, contribute no
            // keys.
            if(d.stream == null || peers.isEmpty()){
                continue;
            }
            try {
				// A stream ID the service cannot resolve returns an empty Optional and is skipped
				// silently.
				Optional<EVStream> opt = streamService.get(d.stream);
				if (opt.isPresent()) {
					for (String peer : peers) {
						// The " [REMOTE]" suffix is stripped so the key matches the plain
						// connection name that isActive builds.
						activeViewers.add(peer.replace(" [REMOTE]", "") + "|" + opt.get().getName());
					}
				}
			} catch (StreamException e) {
                // One failed stream lookup aborts the whole listing with a 500.
                throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", e);
			}
        }

        // Encoder-targeted path: only that encoder's streams are returned, with no viewersInScope
        // filter and no sorting.
        if (targetedPrincipals.getPrimaryType() == TargetedPrincipals.TargetType.ENCODER) {
            RBACPrincipal rbacEncoder = targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER);
            // The EncoderInfo combines the target principal with the principal looked up under its
            // domain.
            EncoderInfo encoderInfo = new EncoderInfo(rbacEncoder, principalManagementProviderProvider.get().getPrincipal(rbacEncoder.getDomain()));
            return videoConnectionData.stream()
                    .filter(d -> d.incoming != null)
                    .filter(d -> d.incoming.name.equals(targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER).getName()))
                    .map(d -> mapToViewersInfo(d, encoderInfo, d.name, activeViewersByStreamPurpose))
                    .collect(Collectors.toList());
        }
        // Encoders are keyed by name; Collectors.toMap throws IllegalStateException if two
        // encoders share a name.
        Map<String, EncoderInfo> allEncoders =
            encoders.get()
                .getEncoders("any", "simple")
                    .stream()
                    .collect(Collectors.toMap(EncoderInfo::getName, x -> x));
        return videoConnectionData.stream()
                .filter(d -> d.incoming != null)
                .filter(d -> allEncoders.containsKey(d.incoming.name))
                .map(d -> mapToViewersInfo(d, allEncoders.get(d.incoming.name), d.name, activeViewersByStreamPurpose))
                .filter(this::viewersInScope)
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Returns an {@link EncoderViewersInfo} object based on the provided data
     * @param videoConnectionData
     * @param encoderInfo
     * @param streamName
     * @param activeViewersByStreamPurpose
     * @return
     */
    private EncoderViewersInfo mapToViewersInfo(VideoConnectionData videoConnectionData, EncoderInfo encoderInfo,
                                                       String streamName, Map<String, Set<String>> activeViewersByStreamPurpose) {
        EncoderViewersInfo encoderViewersInfo = new EncoderViewersInfo();
        encoderViewersInfo.setEncoder(encoderInfo);
        // Elapsed whole seconds since the incoming connection started. A timestamp 90,500 ms in
        // the past gives 90, because integer division truncates.
        int secondsActive = (int) ((System.currentTimeMillis() - videoConnectionData.incoming.connection_timestamp) / 1000);
        encoderViewersInfo.setSecondsActive(secondsActive);
        encoderViewersInfo.setTransport(videoConnectionData.incoming.transport);
        List<EncoderViewerInfo> viewers =
                videoConnectionData.outgoing.stream()
                        .filter(this::viewerInScope)
                        .map(c -> mapToViewerInfo(c, encoderInfo, activeViewersByStreamPurpose, streamName))
                        .sorted()
                        .collect(Collectors.toList());
        encoderViewersInfo.setViewers(viewers);
        return encoderViewersInfo;
    }

    /**
     * Determines if the viewer in the targeted scope
     *
     * @param connectionData
     * @return true if in scope false otherwise
     */
    private boolean viewerInScope(ConnectionData connectionData) {
        // With no user target, every connection is in scope. Otherwise a connection is in scope
        // only if its owner's name equals the target's name, and a connection with a null owner is
        // excluded.
        RBACPrincipal target = targetedPrincipals.get(TargetedPrincipals.TargetType.USER);
        if (target != null) {
            if (connectionData.owner == null || !connectionData.owner.getName().equals(target.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the viewers are in the targeted scope (some are owned by the targeted user)
     *
     * @param encoderViewersInfo
     * @return true if some viewers are in scope false otherwise
     */
    private boolean viewersInScope(EncoderViewersInfo encoderViewersInfo) {
        // Runs after viewerInScope has filtered the viewers, so an empty list here means the
        // targeted user owns none of this stream's viewers.
        RBACPrincipal target = targetedPrincipals.get(TargetedPrincipals.TargetType.USER);
        if (target != null) {
            if (encoderViewersInfo.getViewers().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a EncoderViewerInfo object based on the provided data
     * @param connectionData
     * @param encoderInfo
     * @param activeViewersByStreamPurpose
     * @param streamName
     * @return
     */
    private static EncoderViewerInfo mapToViewerInfo(ConnectionData connectionData, EncoderInfo encoderInfo,
                                                     Map<String, Set<String>> activeViewersByStreamPurpose, String streamName) {
        EncoderViewerInfo encoderViewerInfo = new EncoderViewerInfo();

        // The connection name serves as the viewer ID and is also the name that isActive looks up.
        encoderViewerInfo.setId(connectionData.name);
        encoderViewerInfo.setName(connectionData.username);
        // Truncated to whole seconds in the same way as the stream's own duration.
        int secondsActive = (int) ((System.currentTimeMillis() - connectionData.connection_timestamp) / 1000);
        encoderViewerInfo.setSecondsActive(secondsActive);
        encoderViewerInfo.setAddress(parseAddress(connectionData.remote_address));
        encoderViewerInfo.setRole(connectionData.role);
        encoderViewerInfo.setEncryption(connectionData.encryption_friendly);
        encoderViewerInfo.setTransport(connectionData.transport);
        encoderViewerInfo.setState(connectionData.state);
        encoderViewerInfo.setStreamName(streamName);
        
        // Adds one entry per purpose, in alphabetical order. An entry is false when the purpose
        // has no set or the set lacks this viewer's key.
        VALID_DATA_STREAM_PURPOSE.forEach((p) -> {
        	 encoderViewerInfo.getDataStreams().put(p, isActive(activeViewersByStreamPurpose.get(p), streamName, connectionData.name));
        });
        return encoderViewerInfo;
    }

    /**
     * The key must be built the same way as in get, "connectionName|streamName", or no viewer will
     * ever show as active.
     */
    private static boolean isActive(Set<String> activeSet, String streamName, String connectionName) {
    	if(activeSet != null && activeSet.contains(connectionName + "|" + streamName)) {
    		return true;
    	}
    	return false;
    }
    
    private static String parseAddress(String ip) {
        if (StringUtils.isNotEmpty(ip)) {
            return ip.substring(1).split(":")[0];
        }

        return "Unknown";
    }

    /**
     * Without a purpose, the main stream name is dropped unchanged.
     */
    @DELETE
    @Path("/{streamName}/{viewerId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response kickViewer(@PathParam("streamName") String streamName, @PathParam("viewerId") String viewerId) {
        return kickViewer(streamName, viewerId, null);
    }

    /**
     * SneakyThrows lets the InterruptedException from Thread.sleep escape without being declared.
     */
    @SneakyThrows
    @DELETE
    @Path("/{streamName}/{viewerId}/{purpose}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response kickViewer(@PathParam("streamName") String streamName, @PathParam("viewerId") String viewerId, @PathParam("purpose") String streamPurpose) {
        try {
            // The checks run in order: an encoder target must exist, the stream must belong to it,
            // and any purpose given must be in the valid set. Each failure is a 400.
            RBACPrincipal target = targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER);
            if (target == null) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "encoder_not_found");
            }
            if (!streamService.belongsToEncoder(streamName, target)) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_stream_name");
            }
            if (StringUtils.isNotEmpty(streamPurpose) && !VALID_DATA_STREAM_PURPOSE.contains(streamPurpose)) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_stream_purpose");
            }
            // A false result from the controller means nothing was dropped and is reported as 404.
            boolean dropped = dropStream(viewerId, streamName, streamPurpose);
            if (dropped) {
                // The session is looked up after the drop; if it is not found, "UNKNOWN" is logged
                // as the viewer's principal.
                Optional<Session> session = controlLookup.getSession(viewerId);
                AuditLog.log(AuditLog.AuditLogType.KICK_STREAM, new StreamOperationMetaData(
                        streamName,
                        streamPurpose,
                        Optional.ofNullable(request).map(HttpServletRequest::getRemoteAddr).orElse("UNKNOWN"),
                        securityContext.getUserPrincipal().getName(),
                        session.map(s -> s.principalName).orElse("UNKNOWN"),
                        Optional.empty())
                );
                // Holds the response for one second after a successful drop.
                Thread.sleep(1000);
                return Response.noContent().build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        } catch(StreamException e){
            // StreamException from the ownership check or the drop becomes a 500.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", e);
        }
    }
    
    /**
     * Video and data connections are filtered the same way. The stream owner's session ID is
     * resolved to a principal name and then to a principal, and a connection is dropped if either
     * lookup is empty. What remains is kept only if hasAllPermissions passes for the current user
     * over that principal, with the set holding the monitor permission from monitorFor when there
     * is one.
     */
    private ConnectionInfo getConnectionInfo() {
        RBACPrincipal currentUser = getCurrentUser();
        ConnectionInfo info = new ConnectionInfo();

        List<VideoConnectionData> videoConnectionData =
                controller.getVideoConnectionsInCluster(null)
                .stream()
                .filter(c -> {
                    Optional<String> principalName = controller.principalNameForSessionId(
                            StreamLookup.instance().getStreamIDInCluster(c.name).getOwner().getIDNumber());
                    if (!principalName.isPresent()) {
                        return false;
                    }
                    Optional<RBACPrincipal> principal = principalManagementProviderProvider.get().getPrincipal(principalName.get());
                    if (!principal.isPresent()) {
                        return false;
                    }
                    Set<Permission.PermissionType> possibleSuperUsers = new HashSet<>();
                    RBACPrincipal.monitorFor(principal.get())
                            .ifPresent(possibleSuperUsers::add);
                    return accessControlProvider.get().hasAllPermissions(currentUser, principal.get(), possibleSuperUsers);
                })
                .collect(Collectors.toList());
        info.setVideoConnections(videoConnectionData);

        // Same ownership and permission filter as for the video connections above.
        List<DataConnectionData> dataConnectionData =
                controller.getDataConnectionsInCluster()
                .stream()
                .filter(c -> {
                    Optional<String> principalName = controller.principalNameForSessionId(
                            StreamLookup.instance().getStreamIDInCluster(c.name).getOwner().getIDNumber());
                    if (!principalName.isPresent()) {
                        return false;
                    }
                    Optional<RBACPrincipal> principal = principalManagementProviderProvider.get().getPrincipal(principalName.get());
                    if (!principal.isPresent()) {
                        return false;
                    }
                    Set<Permission.PermissionType> possibleSuperUsers = new HashSet<>();
                    RBACPrincipal.monitorFor(principal.get())
                            .ifPresent(possibleSuperUsers::add);
                    return accessControlProvider.get().hasAllPermissions(currentUser, principal.get(), possibleSuperUsers);
                })
                .collect(Collectors.toList());

        info.setDataConnections(dataConnectionData);

        return info;
    }

    /**
     * Drop a stream
     * @param controlId
     * @param streamName
     * @param streamPurpose
     * @return
     */
    public boolean dropStream(String controlId, String streamName, String streamPurpose) {
        // The purpose-adjusted stream name is dropped for the single given control ID only, with
        // the caller's control ID and the reason "kicked".
        return controller.dropStream(getStreamName(streamName, streamPurpose),
                null,
                Collections.singleton(controlId),
                session.get().getControlID(),
                "kicked");
    }

    /**
     * For example, "north" with purpose "HiRes" gives "north-hires". A null or empty purpose
     * returns the name as is.
     */
    private static String getStreamName(String name, String purpose) {
        if (StringUtils.isNotEmpty(purpose)) {
            return String.format("%s-%s", name, purposeToStream(purpose));
        }
        return name;
    }

    /**
     * Gets currently logged in user
     * @return
     */
    private RBACPrincipal getCurrentUser() {
        // Assumes the authenticated principal is an RBACPrincipal; any other type throws
        // ClassCastException.
        return (RBACPrincipal) securityContext.getUserPrincipal();
    }

    /**
     * Converts purpose to stream
     * @param purpose
     * @return
     */
    private static String purposeToStream(String purpose) {
        // Maps a purpose to the suffix used in the stream name; any value not listed here is
        // rejected with 400 "unknown_stream_purpose".
        switch(purpose) {
            case "HiRes":
                return "hires";
            case "PassThru":
                return "passthru";
            case "ArchiveUpload":
                return "archive";
            case "CameraControl":
                return "telemetry";
            default:
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "unknown_stream_purpose");
        }
    }
    
}
