package com.fennoza.server.controller;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.configuration.ConnectionProfileDefaults;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.domain.ArchiveBookmarkInfo;
import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.AddArchiveBookmark;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.Configure;
import com.fennoza.protocol.xml.commands.ConfigureProfiles;
import com.fennoza.protocol.xml.commands.ConnectionInfo;
import com.fennoza.protocol.xml.commands.DeleteArchiveBookmark;
import com.fennoza.protocol.xml.commands.GetArchiveBookmarks;
import com.fennoza.protocol.xml.commands.Publish;
import com.fennoza.protocol.xml.commands.RegisterInterest;
import com.fennoza.protocol.xml.commands.RemoveInterest;
import com.fennoza.protocol.xml.commands.SetEncoderSettings;
import com.fennoza.protocol.xml.commands.StreamInfo;
import com.fennoza.protocol.xml.commands.Unpublish;
import com.fennoza.protocol.xml.data.DeviceData;
import com.fennoza.protocol.xml.data.EncoderSensorData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.data.SensorData;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public abstract class ControlSession extends Session {
    protected EncoderEventsManager m_encoder_events_manager;
    /** Used to resolve Control/StreamID mapping */
    private ControlLookup m_control_lookup;
    /** The ControlID for this session */
    protected ControlID m_id;
    /** The servers controller layer */
    protected ControllerInterface m_controller;
    /** The principle Manager for the server */
    protected final PrincipalManagementProvider m_pmp;
    /** The rights manager for the server */
    protected final AccessControlProvider m_acp;
    /** A system log */
    protected Logger m_sys_log;
    /** A log for errors */
    protected Logger m_err_log;
    private String m_stream_name;
    /** Licence information for this Session */
    protected Licence m_licence;
    /** Manager module for Encoder Licences */
    private LicenceManager m_licenceManager;
    /** Whether the licence of this session has been validated. */
    protected boolean m_licence_validated;
    /** Messages that have been queued for clients. */
    private List<Message> m_deferred_client_publish = new ArrayList<>();

    protected void processPublish(Message msg) {
        Publish cmd = (Publish) msg.getCommand();
        String response = null;
        // state 4: the session has not authenticated yet
        if (getState() == 4) {
            m_controller.routeResponse(new Response(msg, "not_authenticated"));
            m_sys_log.warn("ControlSession: " + m_id.getName()
                    + " attempted to Publish streams before it has authenticated");
            return;
        } else {
            if (m_principal.getType() == PrincipalType.Encoder
                    && msg.getFrom().equals(m_principal.getName())) {
                if (cmd.getStreamType() != null
                        && (cmd.getStreamType().equals("video") || cmd.getStreamType().equals("data"))) {
                    StreamID stream_id = StreamLookup.instance().getStreamID(cmd.getStreamName());

                    // if there is a stream name collision then reject the publish
                    if (stream_id != null
                            && !(stream_id.getOwner().equals(m_id)
                            || stream_id.getOwner().getName().equals(m_id.getName()))
                            && m_control_lookup.isLocalAndActive(stream_id.getOwner().getName())) {
                        m_sys_log.warn("Attempt to publish with a name that is already in use: name "
                                + cmd.getStreamName() + " our id: " + m_id + " other id: " + stream_id.getOwner());
                        response = "name_in_use";
                    } else {
                        // Ensure there is no old entry for this stream in the StreamLookup table.
                        if (stream_id != null) {
                            StreamLookup.instance().removeStream(stream_id.getName());
                        }
                        if (cmd.getStreamType().equals("video")) {
                            // get the encoders active sensor tacks and add to the Publish message
                            try {
                                EncoderSensorData esd = updateEncoderSensorList(m_principal, cmd.getSensorData());
                                if (esd != null) {
                                    cmd.setSensorColour(esd.m_colour);
                                    cmd.setSensorData(esd.m_sensors);
                                }
                            } catch (SQLException e) {
                                response = "db_error";
                            }
                            // add encoders last connect/disconnect timestamp
                            EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
                            if (encoderSettingsDAO != null) {
                                cmd.setLastConnectDisconnect(encoderSettingsDAO.getLastSeenTime(m_principal.getUuid()));
                            }
                        }
                        // if publishStream returns null the publish attempt failed
                        // e.g. permission denied
                        StreamID streamId = m_controller.publishStream(cmd, this);
                        if (streamId == null) {
                            m_sys_log.warn("Cannot publish stream: " + cmd.getStreamName() + " not authorized.");
                            response = "not_authorized";
                        }
                        // Notify clients now if the licence allows, otherwise queue the message.
                        if (m_licence_validated && m_licence.getLicence().getEdition() != LicenceClass.UNLICENSED) {
                            notifyClientsOfPublishEvent(msg);
                        } else {
                            if (m_deferred_client_publish.size() > 100) {
                                m_deferred_client_publish.remove(0);
                            }
                            m_deferred_client_publish.add(msg);
                        }
                    }
                } else {
                    response = "unknown_type";
                }
            } else {
                String username = (m_principal != null) ? m_principal.getName() : "null";
                m_sys_log.warn("User: " + username + " tried to publish stream: " + cmd.getStreamName() + " without permission.");
                m_err_log.warn("User: " + username + " tried to publish stream: " + cmd.getStreamName() + " without permission.");
                response = "not_authorized";
            }
        }
        m_controller.routeResponse(new Response(msg, response));
        // Encoders on version 2.0.5 get the LAN2 profile and stream profiles configured
        // when their first video stream is published.
        if (response == null && cmd.getStreamType().equals("video")
                && VersionCompare.compareVersions(m_id.getVersion(), "2.0.5") == 0) {
            int count = 0;
            for (StreamID stream : StreamLookup.instance().getAllStreams(m_id)) {
                if (stream.getType().equals("video")) {
                    ++count;
                }
            }
            if (count == 1) {
                ConnectionProfile profile = ConnectionProfileDefaults.LAN2;
                List<ConnectionProfile> profiles = new LinkedList<>();
                profiles.add(profile);
                ConfigureProfiles cp = new ConfigureProfiles();
                cp.setProfiles(profiles);
                m_controller.routeMessage(new Message(cp, m_id.getName(), ""));

                EncoderSettings es = new EncoderSettings();
                es.put("stream_1_profile", "LAN");
                es.put("stream_2_profile", "LAN2");
                final Configure configure = new Configure();
                configure.setEncoderSettings(es);
                m_controller.routeMessage(new Message(configure, m_id.getName(), ""));
            }
        }
    }

    /**
     * Updates an encoder's list of sensors and sends it to the database.
     * Stored sensors that are not in the incoming list are kept; incoming sensors whose sensor_id
     * matches a stored one take over its name, location and any missing values.
     *
     * @param encoder The encoder to have their list of sensors updated
     * @param sensors List of sensors for incoming publish command
     * @return Updated sensor data, or the stored sensor data if no sensors were sent.
     */
    private EncoderSensorData updateEncoderSensorList(final RBACPrincipal encoder, final List<SensorData> sensors)
            throws SQLException {
        final EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
        final EncoderSettingData settings = encoderSettingsDAO.getSettings(encoder.getUuid(), "EncoderSensorData");
        EncoderSensorData esd = (EncoderSensorData) settings.getFirstDataSetting("EncoderSensorData");
        if (sensors.size() > 0) {
            final LinkedList<SensorData> ensors;
            //If the DB has no entries yet, all the new entries need to be added
            if (esd == null) {
                ensors = new LinkedList<>();
            } else {
                //Update existing ensors
                ensors = esd.m_sensors;
            }

            //Map of ensorIDs to ensors. Two ensors will be treated as the same one if they have same id value.
            //Name of the sensor and location will be carried over, if the id of a new sensor matches with an ID in the DB list.
            final Map<String, SensorData> ensorMap = ensors.stream().collect(Collectors.toMap(sd -> sd.m_sensor_id, Function.identity()));
            for (SensorData sd : sensors) {
                SensorData found = ensorMap.get(sd.m_sensor_id);
                if (found != null) {
                    //Matching ensors found, carry over details from the DB entry.
                    sd.m_friendly_name = found.m_friendly_name;
                    sd.m_latitude = found.m_latitude;
                    sd.m_longitude = found.m_longitude;
                    sd.m_last_seen_ts = System.currentTimeMillis();
                    if (sd.m_parent_sensor_id == null) {
                        sd.m_parent_sensor_id = found.m_parent_sensor_id;
                    }
                    if (sd.m_fusion_sensor_id == null) {
                        sd.m_fusion_sensor_id = found.m_fusion_sensor_id;
                    }
                    if (sd.m_rssi == -200) {
                        sd.m_rssi = found.m_rssi;
                    }
                    if (sd.m_battery == -200) {
                        sd.m_battery = found.m_battery;
                    }
                    if (sd.m_temperature == -200) {
                        sd.m_temperature = found.m_temperature;
                    }
                    if (sd.m_alive_interval == -200) {
                        sd.m_alive_interval = found.m_alive_interval;
                    }
                    if (sd.m_ext_metadata == null) {
                        sd.m_ext_metadata = found.m_ext_metadata;
                    }
                    //Remove the earlier version of the sensor
                    ensors.remove(found);
                } else {
                    //No ensor with matching ID, new sensor
                    //Add to list, unmodified, and add default values for fields missing from the message (name and location).
                    sd.m_friendly_name = null;
                    sd.m_latitude = 0.0d;
                    sd.m_longitude = 0.0d;
                    sd.m_last_seen_ts = System.currentTimeMillis();
                }
                ensors.add(sd);
            }
            final EncoderSensorData previous = esd;
            esd = new EncoderSensorData();
            if (previous != null) {
                esd.m_colour = previous.m_colour;
            }
            esd.m_sensors = ensors;
            //Clear the old entry and add a new one instead of updating it in place.
            final EncoderSettingData updated = new EncoderSettingData();
            updated.setEncoderId(encoder.getUuid());
            updated.addSetting(esd);
            encoderSettingsDAO.addSettings(updated, SetEncoderSettings.UpdateType.CLEAR_TYPES);
        }
        return esd;
    }

    private void notifyClientsOfPublishEvent(final Message m) {
        final String command_name = m.getCommandName();
        if (!(command_name.equals("publish") || command_name.equals("unpublish"))) {
            return;
        }
        final Unpublish cmd = (Unpublish) m.getCommand();
        int stream_idx = cmd.getStreamIndex();
        if (stream_idx == -200) {
            stream_idx = 0;
        }
        String stream_name = getPrincipalName();
        try {
            final Optional<EVStream> stream = m_controller.getStreamService().get(getPrincipal().getUuid(), stream_idx);
            stream_name = stream.map(EVStream::getName).orElse(stream_name);
        } catch (StreamException e) {
            Slf4jLoggerManager.getSystemLogger()
                    .warn("Failed to load streams while generating publish event for clients: {}", getPrincipalName(), e);
        }
        Collection<String> client_streams = m_encoder_events_manager.getInterestedClients("*", m.getCommandName());
        routeEventIfView(client_streams, (new EventWrapper(m.getCommand(), null, stream_name))::withTo);
    }

    protected void processConnectionInfo(Message msg) {
        if (getState() == 4) {
            m_controller.routeResponse(new Response(msg, "not_authenticated"));
        } else {
            ConnectionInfo cmd = (ConnectionInfo) msg.getCommand();

            if (cmd.getDesiredType() == null
                    || cmd.getDesiredType().equals("")
                    || cmd.getDesiredType().equals("video")) {
                List<ConnectionInfo.ConnectionInfoData> video_connections =
                        m_controller.getVideoConnectionsInCluster(cmd.getDesiredConnection())
                                .stream()
                                .filter(connection_info_data -> {
                                    ControlID connection_control_id = StreamLookup.instance().getStreamID(connection_info_data.name).getOwner();
                                    RBACPrincipal connection_encoder = m_controller.getControlSession(
                                            connection_control_id).getPrincipal();
                                    HashSet<Permission.PermissionType> required_permissions = new HashSet<>();
                                    RBACPrincipal.monitorFor(connection_encoder).map(required_permissions::add);
                                    return m_acp.hasAllPermissions(getPrincipal(), connection_encoder, required_permissions);
                                }).collect(Collectors.toList());
                cmd.setVideoConnections(video_connections);
            }

            if (cmd.getDesiredType() == null
                    || cmd.getDesiredType().equals("")
                    || cmd.getDesiredType().equals("telemetry")) {
                List<ConnectionInfo.ConnectionInfoData> data_connections =
                        m_controller.getDataConnectionsInCluster().stream()
                                .filter(connection_info_data -> {
                                    ControlID connection_control_id = StreamLookup.instance().getStreamID(connection_info_data.name).getOwner();
                                    RBACPrincipal connection_encoder = m_controller.getControlSession(
                                            connection_control_id).getPrincipal();
                                    HashSet<Permission.PermissionType> required_permissions = new HashSet<>();
                                    RBACPrincipal.monitorFor(connection_encoder).map(required_permissions::add);
                                    return m_acp.hasAllPermissions(getPrincipal(), connection_encoder, required_permissions);
                                }).collect(Collectors.toList());
                cmd.setDataConnections(data_connections);
            }
            Response resp = new Response(msg);
            m_controller.routeResponse(resp);
        }
    }

    protected void processGetBookmarks(Message msg) {
        GetArchiveBookmarks cmd = (GetArchiveBookmarks) msg.getCommand();
        if (StringUtils.isEmpty(cmd.getEncoderName())) {
            m_controller.routeResponse(new Response(msg, "invalid_parameter"));
            return;
        }
        Message onMessage = changeToOnMessage(msg, cmd, cmd.getEncoderName());
        m_controller.routeMessage(onMessage);
    }

    protected void processAddBookmark(Message msg) {
        AddArchiveBookmark cmd = (AddArchiveBookmark) msg.getCommand();
        ArchiveBookmarkInfo bookmarkInfo = cmd.getBookmarkInfo();
        if (StringUtils.isEmpty(bookmarkInfo.getEncoderName())) {
            m_controller.routeResponse(new Response(msg, "invalid_parameter"));
            return;
        }
        Message onMessage = changeToOnMessage(msg, cmd, bookmarkInfo.getEncoderName());
        m_controller.routeMessage(onMessage);
    }

    protected void processDeleteBookmarks(Message msg) {
        DeleteArchiveBookmark cmd = (DeleteArchiveBookmark) msg.getCommand();
        ArchiveBookmarkInfo bookmarkInfo = cmd.getBookmarkInfo();
        if (StringUtils.isEmpty(bookmarkInfo.getEncoderName())) {
            m_controller.routeResponse(new Response(msg, "invalid_parameter"));
            return;
        }
        Message onMessage = changeToOnMessage(msg, cmd, bookmarkInfo.getEncoderName());
        m_controller.routeMessage(onMessage);
    }
    /**
     * changes correct message for the client to transmit
     * @param msg the message that was received from the client
     * @param command the command received to be transmitted
     * @param encoderName the encoder to transmit to
     * @return the correct transmittal message.
     */
    @NotNull
    private Message changeToOnMessage(Message msg, Command command, String encoderName) {
        return new Message(command, encoderName, msg.getFrom());
    }

    protected void processRemoveInterest(Message msg) {
        RemoveInterest cmd = (RemoveInterest) msg.getCommand();
        m_encoder_events_manager.removeInterest(cmd.getEncoders(), m_id);
        Response resp = new Response(msg);
        m_controller.routeResponse(resp);
    }

    protected void processRegisterInterest(Message msg) {
        if (getState() == 4) {
            m_sys_log.warn("Got encoder status request from unauthenticated client, rejecting: " + m_id.getName());
            return;
        }
        RegisterInterest cmd = (RegisterInterest) msg.getCommand();
        if (cmd.getEncoders() == null) {
            m_controller.routeResponse(new Response(msg));
            return;
        }
        for (String registered_uuid : cmd.getEncoders()) {
            if (!registered_uuid.equals("*") && m_pmp.getPrincipal(registered_uuid)
                    .map(registered_principal -> {
                        return !m_acp.hasAllPermissions(m_principal, registered_principal, Collections.singleton(Permission.PermissionType.MONITOR_ENCODERS));
                    })
                    .orElse(false)) {
                m_sys_log.warn("A user attempted to register interest in encoder status events from the server without permission: "
                        + (m_principal != null ? m_principal.getName() : "null@" + m_id.getRemoteAddress()) + ", "
                        + registered_uuid);
                m_controller.routeResponse(new Response(msg, "not_authorized"));
                return;
            }
        }
        m_sys_log.debug("Registering interest, encoders = {}, events = {}, name = {}",
                cmd.getEncoders(), cmd.getEvents(), m_id.getName());

        m_encoder_events_manager.registerInterest(cmd.getEncoders(), m_id, cmd.getEvents());

        Response resp = new Response(msg);
        m_controller.routeResponse(resp);
    }

    protected void processDropStreamResponse(Response resp) {
        if (resp == null) {
            return;
        }

        m_stream_name = "";

        m_sys_log.debug("Received response to drop_stream command");
    }

    protected void processStreamInfo(final Message message) {
        m_controller.routeResponse( forStreamInfo(message) );
    }

    private Response forStreamInfo( Message msg ) {
        if (getState() == 4) {
            return new Response(msg, "not_authenticated");
        } else {
            try {
                StreamInfo cmd = (StreamInfo) msg.getCommand();
                Set<EVStream> encoder_stream_set = filterEncoderStreams(cmd);

                List<EncoderData> encoders = new LinkedList<>();
                Set<DeviceData> devicesOnline = new HashSet<>();
                // get stream for each of the encoders
                for (EVStream streamId : encoder_stream_set) {
                    Optional<RBACPrincipal> encoder = m_controller.getStreamService().encoderForStream(streamId.getName());
                    if (encoder.isPresent() && m_acp.hasAllPermissions(getPrincipal(), encoder.get(), Permission.PermissionType.MONITOR_ENCODERS)) {
                        final LicenceClass edition = LicenceManager.loadAssignment(encoder.get().getUuid()).getLicence().getEdition();
                        boolean licenceClassMismatch = m_licenceManager.hasClassMismatch(encoder.get().getUuid());
                        boolean encoderOnline = m_control_lookup.isConnectedToCluster(encoder.get().getName())
                                && edition != LicenceClass.UNLICENSED && !licenceClassMismatch;
                        if (encoderOnline || cmd.listAllEncoders()) {
                            encoders.add(getEncoderData(cmd.showLocations(), encoder.get(), streamId, encoderOnline, cmd.getBasic()));
                            devicesOnline.add(new DeviceData(encoder.get()));
                        }
                    }
                }
                StreamInfo commandWithDevices = (StreamInfo) msg.getCommand();
                commandWithDevices.setEncoders(encoders);
                commandWithDevices.setDevices(devicesOnline);
                return new Response(msg);
            } catch (StreamException e) {
                return new Response(msg, "unknown_error");
            }
        }
    }

    private Set<EVStream> filterEncoderStreams(StreamInfo command) throws StreamException {
        Set<EVStream> streams = new HashSet<>();
        if (command.getEncoderFilter() != null) {
            Optional<RBACPrincipal> encoder = m_pmp.getPrincipal(command.getEncoderFilter(), PrincipalType.Encoder);
            if (encoder.isEmpty()) {
                m_controller.getStreamService().get(command.getEncoderFilter()).map(streams::add).orElseThrow(StreamException::new);
            } else {
                streams.addAll(m_controller.getStreamService().getForEncoder(encoder.get()));
            }
        } else if (command.getUuid() != null) {
            m_controller.getStreamService().get(command.getUuid()).map(streams::add).orElseThrow(StreamException::new);
        } else {
            Set<RBACPrincipal> encoders = m_pmp.getAllPrincipals(PrincipalType.Encoder);
            for (RBACPrincipal encoder : encoders) {
                streams.addAll(m_controller.getStreamService().getForEncoder(encoder));
            }
        }
        return streams;
    }
}
