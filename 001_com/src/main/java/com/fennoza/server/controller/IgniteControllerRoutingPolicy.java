/*
 * Decides, for each message, response or event, whether to deliver it on this node through the
 * default policy or to pass it to another cluster node with sendInCluster. Items addressed to this
 * server, or with an empty recipient, are checked against stream and session-token ownership.
 * Items addressed to a client go to whichever node holds that client's session. The route methods
 * return null after a successful in-cluster send, and "not_routable" or "unknown_error" when
 * delivery fails. The local handlers also accept messages and responses from sessions held on
 * other nodes by passing them to remote control sessions obtained from the controller.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.AddCameraPresetInfo;
import com.fennoza.protocol.xml.commands.CameraControlInfo;
import com.fennoza.protocol.xml.commands.DropStream;
import com.fennoza.protocol.xml.commands.EncryptChannel;
import com.fennoza.protocol.xml.commands.GetStream;
import com.fennoza.protocol.xml.commands.OpenStream;
import com.fennoza.protocol.xml.commands.RepairStream;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.protocol.xml.data.CameraPresetData;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.Session;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

/**
 * Advanced implementation of ControllerRoutingPolicy based
 * on StreamLookup.
 * If a message/response/event is addressed to a server other
 * than the local one, the implementation redirect the
 * message/response/event to the server holding the session
 * of the recipient, if it can be found.
 * If a message or response is addressed to the local server
 * and it refers to a stream or stream session held by another
 * EVS Server, it is forwarded to that server; otherwise it is
 * handled locally.
 * The messages checked are: get_stream, drop_stream, repair_stream,
 * camera_control_info, add_camera_preset_info; the responses checked
 * are: open_stream, repair_stream, s_a_negotiation, encrypt_channel.
 */
public class IgniteControllerRoutingPolicy extends DefaultControllerRoutingPolicy {

    /**
     * Compared with every owner lookup, so work owned by this node is never sent back into the
     * cluster.
     */
    private final UUID m_server_uuid;
    private final ClusterServer m_cluster_server;
    private final StreamLookup m_stream_lookup;
    private final ControllerInterface m_controller;
    /**
     * Maps session token ids to the node holding them; only response routing uses it.
     */
    private final StreamStateManager m_stream_state_manager;

    IgniteControllerRoutingPolicy(ControlLookup lookup,
                                  StreamLookup stream_lookup,
                                  ControllerInterface controller,
                                  String server_name,
                                  ClusterServer cluster_server,
                                  StreamStateManager stream_state_manager,
                                  StreamService stream_service) {
        super(lookup, server_name, stream_service);

        m_server_uuid = cluster_server.getUUID();
        m_cluster_server = cluster_server;
        m_controller = controller;
        m_stream_lookup = stream_lookup;
        m_stream_state_manager = stream_state_manager;
    }

    /**
     * Three cases, in order: addressed to this server but owned by another node; addressed to this
     * server and handled here; addressed to a client and routed to that client's node.
     */
    @Override
    public String routeMessage(Message m, int from) {
        if (m == null) {
            return "not_routable";
        }

        String destination;
        // First handle the case "shouldn't be handled locally"
        // then "local" and finally route to another server
        if (m_server_name.equals(m.getTo()) || "".equals(m.getTo())) {
            // A present UUID names the node that owns the stream the message refers to; empty
            // means handle it here.
            Optional<UUID> serverUUID = shouldHandleServerRequestLocal(m);
            if (serverUUID.isPresent()) {
                // null signals that the cluster send accepted the message, not that the message
                // has no destination.
                destination = m_cluster_server.sendInCluster(serverUUID.get(), from, m) ? null : "not_routable";
            } else {
                destination = super.routeMessage(m, from);
            }
        } else {
            try {
                String to = getTo(m);
                // First check if locally
                if (m_lookup.doesExistLocally(to) || !m_lookup.doesExist(to) && canBeOffline(m)) {
                    destination = super.routeMessage(m, from);
                } else {
                    Optional<UUID> it = m_lookup.serverForSession(to);

                    if (it.isPresent()) {
                        destination = m_cluster_server.sendInCluster(it.get(), from, m) ? null : "not_routable";
                    } else {
                        destination = "not_routable";
                    }
                }
            } catch (StreamException se1) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while routing message: ", se1);
                destination = "unknown_error";
            }
        }

        return destination;
    }

    /**
     * Same routing as routeMessage, except that a client which is not local and has no session
     * anywhere makes the response not_routable, since responses have no offline case.
     */
    @Override
    public String routeResponse(Response r, int from) {
        if (r == null) {
            return "not_routable";
        }

        String destination;
        // First handle the case "shouldn't be handled locally"
        // then "local" and finally route to another server
        if (m_server_name.equals(r.getTo()) || "".equals(r.getTo())) {
            Optional<UUID> serverUUID = shouldHandleServerRequestLocal(r);
            if (serverUUID.isPresent()) {
                destination = m_cluster_server.sendInCluster(serverUUID.get(), from, r) ? null : "not_routable";
            } else {
                destination = super.routeResponse(r, from);
            }
        } else {
            try {
                String to = getTo(r);
                // First check that the client is local
                if (m_lookup.doesExistLocally(to)) {
                    destination = super.routeResponse(r, from);
                } else {
                    Optional<UUID> it = m_lookup.serverForSession(to);

                    if (it.isPresent()) {
                        destination = m_cluster_server.sendInCluster(it.get(), from, r) ? null : "not_routable";
                    } else {
                        destination = "not_routable";
                    }
                }
            } catch (StreamException se) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while routing response: ", se);
                destination = "unknown_error";
            }
        }

        return destination;
    }

    @Override
    public String routeEvent(EventWrapper e, int from) {
        if (e == null) {
            return "not_routable";
        }

        String destination;
        if (m_server_name.equals(e.getTo()) || "".equals(e.getTo())) {
            destination = super.routeEvent(e, from);
        } else {
            try {
                String to = getTo(e);
                // First check that the client is local
                if (m_lookup.doesExistLocally(to)) {
                    destination = super.routeEvent(e, from);
                } else {
                    Optional<UUID> it = m_lookup.serverForSession(to);

                    if (it.isPresent()) {
                        destination = m_cluster_server.sendInCluster(it.get(), from, e) ? null : "not_routable";
                    } else {
                        destination = "not_routable";
                    }
                }
            } catch (StreamException se) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while routing event: ", se);
                destination = "unknown_error";
            }
        }

        return destination;
    }

    /**
     * A message whose from id is not local came from a session held on another node. It is run
     * through a remote control session for that id instead of the default local handling, and this
     * path returns null.
     */
    @Override
    protected String handleMessageLocal(Message m, int from) {
        if (m == null) {
            return "not_routable";
        }

        String dest = null;

        if (m_lookup.doesExistLocally(from)) {
            dest = super.handleMessageLocal(m, from);
        } else {
            //Retrieve session to validate session itself
            Optional<Session> session = m_lookup.getSession(from);

            // A sender with no session anywhere in the cluster makes the message not_routable.
            if (session.isPresent()) {
                try {
                    // getOrCreateRemoteControlSession supplies the object that handles the message
                    // on behalf of the remote sender.
                    RemoteControlSession control_session = m_controller.getOrCreateRemoteControlSession(session.get());

                    control_session.handleMessage(m);
                } catch (IOException | SystemEventProcessException e) {
                    e.printStackTrace();
                }
            } else {
                dest = "not_routable";
            }
        }

        return dest;
    }

    /**
     * Mirrors handleMessageLocal for responses; only IOException is caught here.
     */
    @Override
    protected String handleResponseLocal(Response r, int from) {
        if (r == null) {
            return "not_routable";
        }

        String dest = null;

        if (m_lookup.doesExistLocally(from)) {
            dest = super.handleResponseLocal(r, from);
        } else {
            // First, check that the session exists.
            Optional<Session> session = m_lookup.getSession(from);

            if (session.isPresent()) {
                try {
                    RemoteControlSession control_session = m_controller.getOrCreateRemoteControlSession(session.get());

                    control_session.handleResponse(r);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                dest = "not_routable";
            }
        }

        return dest;
    }

    /**
     * A present result is the UUID of another node owning the referenced stream, so the request
     * must be forwarded. Empty means handle it locally, which is also the outcome for null input,
     * other commands, unparseable commands, and streams owned here or by no node.
     */
    private Optional<UUID> shouldHandleServerRequestLocal(Message request) {
        if (request == null || request.getCommandName() == null) {
            return Optional.empty();
        }

        UUID dest = null;

        // get_stream, repair_stream and camera_control_info each name one stream and are routed to
        // that stream's owner.
        if (request.getCommandName().equals("get_stream")) {
            try {
                GetStream get_stream = (GetStream) request.createCommand();
                Optional<UUID> opt = m_stream_lookup.serverForStream(get_stream.getStreamName());

                if (opt.isPresent() && !opt.get().equals(m_server_uuid)) {
                    dest = opt.get();
                }
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception parsing GetStream:", e);
            }
        } else if (request.getCommandName().equals("repair_stream")) {
            try {
                RepairStream repair_stream = (RepairStream) request.createCommand();
                Optional<UUID> opt = m_stream_lookup.serverForStream(repair_stream.getStreamName());

                if (opt.isPresent() && !opt.get().equals(m_server_uuid)) {
                    dest = opt.get();
                }
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception parsing RepairStream:", e);
            }
        } else if (request.getCommandName().equals("camera_control_info")) {
            try {
                CameraControlInfo camera_control_info = (CameraControlInfo) request.createCommand();
                Optional<UUID> opt = m_stream_lookup.serverForStream(camera_control_info.getStreamName());

                if (opt.isPresent() && !opt.get().equals(m_server_uuid)) {
                    dest = opt.get();
                }
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception parsing CameraControlInfo:", e);
            }
        } else if (request.getCommandName().equals("drop_stream")) {
            try {
                // Only the first stream is checked, because the loop breaks after one pass.
                // Streams [s1, s2] with s1 local and s2 remote stay here; if s1 is remote, the
                // whole command goes to s1's owner.
                DropStream drop_stream = (DropStream) request.createCommand();

                for (String stream : drop_stream.getAllStreams()) {
                    Optional<UUID> opt = m_stream_lookup.serverForStream(stream);

                    if (opt.isPresent() && !opt.get().equals(m_server_uuid)) {
                        dest = opt.get();
                    }

                    break;
                }
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception parsing DropStream:", e);
            }
        } else if (request.getCommandName().equals("add_camera_preset_info")) {
            try {
                AddCameraPresetInfo add_camera_preset_info = (AddCameraPresetInfo) request.createCommand();

                // Only the first preset counts, and its encoder name is looked up as a stream
                // name; no presets means local handling.
                for (CameraPresetData preset : add_camera_preset_info.getPresets()) {
                    Optional<UUID> opt = m_stream_lookup.serverForStream(preset.getEncoderName());

                    if (opt.isPresent() && !opt.get().equals(m_server_uuid)) {
                        dest = opt.get();
                    }

                    break;
                }
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception parsing AddCameraPresetInfo:", e);
            }
        }

        return Optional.ofNullable(dest);
    }

    /**
     * Responses are routed mostly by the session token id they carry. As with messages, a present
     * UUID means another node owns the token or stream, and empty means handle the response here.
     */
    private Optional<UUID> shouldHandleServerRequestLocal(Response response) {
        if (response == null || response.getCommandName() == null) {
            return Optional.empty();
        }

        UUID dest = null;

        // Both response kinds are read as an OpenStream and routed by its session id.
        if (response.getCommandName().equals("open_stream") ||
            response.getCommandName().equals("repair_stream")) {
            try {
                OpenStream open_stream = (OpenStream) response.createCommand();
                int token_id = open_stream.getSessionID();
                Optional<UUID> opt;

                // opt is assigned only when token_id is positive; a token id of 0 or less, or one
                // no node claims, keeps the response local. For example, token 17 held by another
                // node gives that node's UUID.
                if (token_id > 0 && (opt = m_stream_state_manager.serverForSessionTokenId(token_id)).isPresent() && !opt.get().equals(m_server_uuid)) {
                    dest = opt.get();
                }
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception parsing OpenStream:", e);
            }
        } else if (response.getCommandName().equals("s_a_negotiation")) {
            try {
                SANegotiation s_a_negotiation = (SANegotiation) response.createCommand();
                Optional<UUID> opt = Optional.empty();

                // A stream name takes priority over the session id; when neither is usable, opt
                // stays empty and the response is handled here.
                if (s_a_negotiation.getStreamName() != null) {
                    opt = m_stream_lookup.serverForStream(s_a_negotiation.getStreamName());
                } else if (s_a_negotiation.getSessionID() != -200) {
                    // -200 marks a negotiation without a valid session
                    opt = m_stream_state_manager.serverForSessionTokenId(s_a_negotiation.getSessionID());
                }

                if (opt.isPresent() && !opt.get().equals(m_server_uuid)) {
                    dest = opt.get();
                }
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception parsing SANegotiation:", e);
            }
        } else if (response.getCommandName().equals("encrypt_channel")) {
            try {
                EncryptChannel encryptChannel = (EncryptChannel) response.createCommand();
                Optional<UUID> opt;
                int sessionId;

                // Same token rule as open_stream: a positive session id held by another node
                // forwards the response there.
                if ((sessionId = encryptChannel.getSessionID()) > 0 &&
                    (opt = m_stream_state_manager.serverForSessionTokenId(sessionId)).isPresent() && !opt.get().equals(m_server_uuid)) {
                    dest = opt.get();
                }
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception parsing EncryptChannel:", e);
            }
        }

        return Optional.ofNullable(dest);
    }
}
