package com.fennoza.server.controller;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.domain.EncoderStatusQuery;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.AddCameraPresetInfo;
import com.fennoza.protocol.xml.commands.CameraControlInfo;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.DropStream;
import com.fennoza.protocol.xml.commands.GetCameraPresetInfo;
import com.fennoza.protocol.xml.commands.GetEncoderStatus;
import com.fennoza.protocol.xml.commands.Time;
import com.fennoza.protocol.xml.commands.Unpublish;
import com.fennoza.protocol.xml.commands.UpdatePublish;
import com.fennoza.protocol.xml.data.CameraControlData;
import com.fennoza.protocol.xml.data.CameraControlData201;
import com.fennoza.protocol.xml.data.CameraPresetData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.model.beans.StreamOperationMetaData;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

abstract public class ControlSession extends Session {
    protected ControlID m_id;
    protected ControllerInterface m_controller;
    protected EncoderEventsManager m_encoder_events_manager;
    protected Logger m_sys_log;
    protected Logger m_err_log;
    private LicenceManager m_licenceManager;
    protected final PrincipalManagementProvider m_pmp;

    @SuppressWarnings("unused")
    protected void processAddCameraPresetInfo(Message msg) {
        AddCameraPresetInfo cmd = msg.getCommand();

        List<CameraPresetData> data = cmd.getPresets();
        if (data != null && !data.isEmpty()) {
            m_sys_log.info("Received GetCameraPresetInfo command: preset count = " + data.size());

            int preset_changed_count = 0;
            // Make sure encoder is valid for all presets
            Set<RBACPrincipal> effected_encoders = new HashSet<>();
            // look up encoder first, it will make our life easier
            for (CameraPresetData preset : data) {
                UUID id = preset.getEncoderId();
                if (id == null) {
                    String name = preset.getEncoderName();
                    if (name != null) {
                        try {
                            String enc_name = m_controller.getStreamService().encoderNameForStream(name).orElse(name);
                            Optional<RBACPrincipal> op = m_pmp.getPrincipal(enc_name);
                            RBACPrincipal principal = op.orElse(null);
                            if (principal == null) {
                                m_controller.routeResponse(new Response(msg, "unknown_stream"));
                                return;
                            }
                            preset.setEncoderId(principal.getUuid());
                            effected_encoders.add(principal);
                        } catch (StreamException e) {
                            Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while processing AddCameraPresetInfo: ", e);
                            m_controller.routeResponse(new Response(msg, "unknown_error"));
                            return;
                        }
                    } else {
                        //encoder name is also null, return
                        m_controller.routeResponse(new Response(msg, "unknown_stream"));
                        return;
                    }
                }
            }

            // Insert preset data
            for (CameraPresetData preset : data) {
                preset_changed_count += AppDataManager.getInstance().getPTZPresetInfoDAO().insertPresets(preset);
            }

            //update the presets_changed into the new cmd
            cmd.setPresetsChanged(preset_changed_count);


            m_controller.routeResponse(new Response(msg));
            effected_encoders.forEach((Consumer<RBACPrincipal>) principal -> {
                Optional<ComponentInfo> info = m_controller.getCachedComponentInfo(principal.getUuid());
                Optional<EncoderSettings> settings = m_controller.getCachedEncoderSettings(principal.getUuid());
                Optional<EncoderCapabilities> capabilities = Optional.empty();
                if (info.isPresent()) {
                    capabilities = EncoderCapabilitiesFactory.build(info);
                }
                if (!info.isPresent() || !capabilities.isPresent()) {
                    m_controller.routeResponse(new Response(msg));
                    return;
                }

                if (capabilities.get().getSupportsEncoderStoredPTZPresets()) {
                    if (settings.isPresent()) {
                        EncoderSettings effected = new EncoderSettings();
                        settings.ifPresent(encoderSettings -> effected.camera_profiles = encoderSettings.camera_profiles);

                        for (CameraPresetData cameraPresetData : AppDataManager.getInstance().getPTZPresetInfoDAO().getPresets(principal.getUuid(), -1)) {
                            effected.getCameraProfile(cameraPresetData.getCameraInputId()).ifPresent(p -> p.presets = cameraPresetData);
                        }
                        updateEncoderCameraProfiles(principal.getName(), effected);
                    }
                }
            });
        } else {
            // Nothing to do, so send correct reply
            m_controller.routeResponse(new Response(msg));
        }
    }

    protected void processGetCameraPresetInfo(Message msg) {
        GetCameraPresetInfo cmd = msg.getCommand();
        m_sys_log.info("Received GetCameraPresetInfo command: encoder name: " + cmd.getEncoderName() + ", camera ID: " + cmd.getCameraInputId());

        UUID owner_id = null;
        if (cmd.getEncoderName() != null) {
            Optional<RBACPrincipal> encoder = m_pmp.getPrincipal(cmd.getEncoderName());
            if (!encoder.isPresent()) {
                m_sys_log.info("Failed to process GetCameraPresetInfo. Encoder was invalid.");
                m_controller.routeResponse(new Response(msg));
                return;
            }
            owner_id = encoder.get().getUuid();
        }

        int camera_input_id = -1;
        if (cmd.getCameraInputId() != -200) {
            camera_input_id = cmd.getCameraInputId();
        }

        List<CameraPresetData> presets = AppDataManager.getInstance().getPTZPresetInfoDAO().getPresets(owner_id, camera_input_id);
        cmd.setPresets(presets);
        m_controller.routeResponse(new Response(msg));
    }

    /**
     * Answers the GetEncoderStatus command with the events known for its query, if there are any.
     *
     * @param msg Message for get encoder status command
     */
    protected void processGetEncoderStatus(Message msg) {
        GetEncoderStatus cmd = msg.getCommand();

        EncoderStatusQuery original_status_query = cmd.getQuery();

        EncoderStatusQuery status_response =
                m_encoder_events_manager.getEvents(original_status_query);

        if (status_response != null) {
            cmd.setQuery(status_response);
        }

        m_controller.routeResponse(new Response(msg));
    }

    protected void processDropStream(Message msg) {
        Response response = forDropStream(msg);
        DropStream cmd = (DropStream) msg.getCommand();
        Set<String> streamNames = cmd.getAllStreams();
        for (String str : streamNames) {
            StreamID stream = StreamLookup.instance().getStreamID(str);
            String strPurpose = stream == null ? "UNKNOWN" : stream.getPurpose();
            String remoteAddress = this.m_id != null && this.m_id.getRemoteAddress() != null ? ((InetSocketAddress) this.m_id.getRemoteAddress()).getHostString() : "UNKNOWN";
            String username = this.m_principal == null ? "UNKNOWN" : this.m_principal.getName();
            String encName = stream != null && stream.getOwner() != null ? stream.getOwner().getName() : "UNKNOWN";
            Optional<String> error = Optional.ofNullable(response.getError());
            AuditLog.log(AuditLog.AuditLogType.CLOSE_STREAM, new StreamOperationMetaData(str, strPurpose, remoteAddress, username, encName, error));
        }

        m_controller.routeResponse(response);
    }

    @NotNull
    private Response forDropStream(Message msg) {
        Response response;
        //First, sanity check the request.
        DropStream cmd = (DropStream) msg.getCommand();

        // Check to be sure that all streams are actually streams.
        Set<String> all_streams;
        Iterator<String> it;
        all_streams = cmd.getAllStreams();
        it = all_streams.iterator();
        if (!it.hasNext()) {
            response = new Response(msg, "unknown_stream");
        } else {
            it = all_streams.iterator();
            boolean found_all_streams;
            found_all_streams = true;
            while (it.hasNext()) {
                String stream_name;
                stream_name = it.next();
                if (!StreamLookup.instance().doesStreamExist(stream_name)) {
                    found_all_streams = false;
                    break;
                }
            }

            if (!found_all_streams) {
                response = new Response(msg, "unknown_stream");
            } else {
                boolean any_auth_failures;
                any_auth_failures = false;
                for (String stream_str : cmd.getAllStreams()) {
                    if (any_auth_failures) {
                        // Drop from here on
                        continue;
                    }

                    TreeSet<String> outgoing_hops = null;
                    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
                    List<String> hops_tmp_list = cmd.getOutgoingStreams(stream_str);
                    if (hops_tmp_list != null && !hops_tmp_list.isEmpty()) {
                        outgoing_hops = new TreeSet<>(hops_tmp_list);
                    }
                    String input_stream;
                    input_stream = null;
                    List<String> incoming_hops = cmd.getIncomingComponents(stream_str);
                    if (incoming_hops != null && !incoming_hops.isEmpty()) {
                        input_stream = incoming_hops.get(0);
                    }
                    if (!m_controller.dropStream(stream_str, input_stream, outgoing_hops, m_id,
                            "kicked")) {
                        any_auth_failures = true;
                    }
                }
                if (any_auth_failures) {
                    response = new Response(msg, "not_authenticated");
                } else {
                    response = new Response(msg);
                }
            }
        }
        return response;
    }

    @SuppressWarnings("unused")
    protected void processCameraControlInfo(Message msg) {
        CameraControlInfo cmd = msg.getCommand();
        String error = null;
        StreamID strm = StreamLookup.instance().getStreamID(cmd.getStreamName());
        if (strm == null) {
            m_controller.routeResponse(new Response(msg, "unknown_stream"));
            return;
        }
        Optional<RBACPrincipal> encoderPrincipalOpt = m_pmp.getPrincipal(strm.getOwner().getName());

        if (!encoderPrincipalOpt.isPresent()) {
            m_sys_log.warn("Got CameraControlInfo for unknown encoder: {}", strm.getOwner().getName());
            return;
        }
        RBACPrincipal encoderPrincipal = encoderPrincipalOpt.get();

        boolean is_jura_encoder = isJuraEncoder(encoderPrincipal);

        Object cam_ctrl_obj = strm.getParam("camera_control_data");
        if (cam_ctrl_obj == null || !(cam_ctrl_obj instanceof CameraControlData)) {
            error = "no_camera_control";
        } else {
            if (is_jura_encoder) {
                if (cam_ctrl_obj instanceof CameraControlData201) {
                    CameraControlData201 camera_control_data = (CameraControlData201) cam_ctrl_obj;
                    // Populate the camera presets data
                    List<CameraPresetData> presets =
                            AppDataManager.getInstance().getPTZPresetInfoDAO().getPresets(encoderPrincipal.getUuid(), -1);
                    if (presets != null) {
                        for (CameraPresetData preset : presets) {
                            preset.setEncoderId(null);
                            int camera_id = preset.getCameraInputId();
                            preset.setCameraInputId(-200);
                            camera_control_data.addCameraPreset(preset, camera_id);
                        }
                    }
                }

            }
            cmd.setCameraControlData((CameraControlData) cam_ctrl_obj);
        }

        Response response = new Response(msg, error);
        m_controller.routeResponse(response);
    }

    /**
     * @param encoderPrincipal
     * @return true if the encoder reports an EncoderVersion of 3.0.0 or later, false if it reports
     * no EncoderVersion setting or an older version
     */
    protected boolean isJuraEncoder(RBACPrincipal encoderPrincipal) {
        // Only do mapping in Jura-specific fashion for Jura nodes.
        EncoderSettingData encoderSettings = AppDataManager.getInstance().getEncoderSettingsDAO().getSettings(encoderPrincipal.getUuid(), "EncoderVersion");


        String encoderVersion = encoderSettings.getFirstSetting("EncoderVersion");
        if (encoderVersion == null) return false;

        return VersionCompare.compareVersions(encoderVersion, "3.0.0") >= 0;
    }

    /**
     * Processes the component info message by filling in the server's
     * product, uptime and licence values and replying with it.
     *
     * @param msg The message.
     */
    protected void processComponentInfo(Message msg) {
        if (getState() == 4) {
            m_controller.routeResponse(new Response(msg, "not_authenticated"));
            return;
        }

        ComponentInfo cmd = (ComponentInfo) msg.getCommand();

        cmd.setFirmwareBuild(NetworkServer.getBuild());
        cmd.setUptime(NetworkServer.getUptime());
        cmd.setProductName(Configuration.getProperty("server_product_name"));
        cmd.setFirmwareVersion(Configuration.getProperty("server_product_version"));

        // Total_hardware_encoders
        cmd.setValue("total_hw_enc", 0);
        cmd.setValue("used_hw_enc", 0);

        cmd.setValue("total_mobile_enc", 0);
        cmd.setValue("used_mobile_enc", 0);
        cmd.setValue("trial_mobile_enc", 0);

        cmd.setValue("total_sw_view", m_licenceManager.getLicensedCount());
        cmd.setValue("used_sw_view", m_licenceManager.countViewerLicences());

        cmd.setValue("maint_ends", m_licenceManager.getCounts().toSerializable());

        m_controller.routeResponse(new Response(msg));
    }

    protected void processUnpublish(Message msg) {
        if (getState() == 4) {
            m_controller.routeResponse(new Response(msg, "not_authenticated"));
            return;
        }

        String error = null;

        Unpublish cmd = (Unpublish) msg.getCommand();

        if (!cmd.getStreamType().equals("video") &&
                !cmd.getStreamType().equals("data")) {
            error = "unknown_type";
        } else {
            StreamID strm = StreamLookup.instance().getStreamID(cmd.getStreamName());
            if (strm == null || !strm.getOwner().equals(m_id)) {
                //strm can be null!
                if (strm != null) {
                    m_sys_log.warn("User: " + m_principal.getName() + " tried to unpublish: " + strm.getName() + " without permission.");
                    m_err_log.warn("User: " + m_principal.getName() + " tried to unpublish: " + strm.getName() + " without permission.");
                }
                error = "unknown_stream";
            } else if (!m_controller.unpublishStream(cmd.getStreamName(),
                    cmd.getStreamType(), this)) {
                m_sys_log.warn("Unpublish " + cmd.getStreamName() + " failed.");
                error = "not_authorized";
            }
        }

        Response response = new Response(msg, error);
        m_controller.routeResponse(response);

        if (error == null) {

            RBACPrincipal principal = m_pmp.getPrincipal(msg.getFrom()).orElse(null);

            if (cmd.getStreamType().equals("video")) {
                EncoderSettingsDAO encoderSettingsDAO = null;
                if (AppDataManager.getInstance() != null)
                    encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();

                if (principal != null && principal.getType() == PrincipalType.Encoder && encoderSettingsDAO != null) {
                    long last_seen = encoderSettingsDAO.getLastSeenTime(principal.getUuid());
                    cmd.setLastConnectDisconnect(last_seen);
                }
            }

            notifyClientsOfPublishEvent(msg);
        }
    }

    protected void processUpdatePublish(Message msg) {
        UpdatePublish cmd = (UpdatePublish) msg.getCommand();

        String error = null;

        if (m_id == null) {
            m_sys_log.warn("Update Publish null ID.");
            return;
        }

        if (m_controller == null) {
            m_sys_log.warn("Update Publish null controller.");
            return;
        }

        StreamID strm = StreamLookup.instance().getStreamID(cmd.getStreamName());

        if (strm == null || strm.getOwner() == null || !strm.getOwner().equals(m_id)) {
            String user = m_principal != null ? m_principal.getName() : "(null)";
            String streamName = strm != null ? strm.getName() : "(null)";
            m_sys_log.warn("User: "+ user +" tried to change stream params on: " + streamName + " without permission.");
            m_err_log.warn("User: "+ user +" tried to change stream params on: " + streamName + " without permission.");
            error = "unknown_stream";
        } else {
            if (!m_controller.updatePublishedStream(cmd, this)) {
                m_sys_log.warn("Update Publish " + cmd.getStreamName() + " failed.");
                error = "not_authorized";
            } else {



                RBACPrincipal principal = m_pmp.getPrincipal(msg.getFrom()).orElse(null);
                try {
                    updateEncoderSensorList(principal, cmd.getSensorData());
                } catch (SQLException e) {
                    Slf4jLoggerManager.getSystemLogger().error("Failed to update sensor list", e);
                    error = "db_error";
                }
                Set<String> clients;
                clients = m_encoder_events_manager.getInterestedClients("*",
                        "update_publish");
                try {
                    String streamName = m_controller.getStreamService().getStreamName(strm);
                    routeEventIfView(clients, p -> new EventWrapper(cmd, p, streamName));
                } catch (StreamException e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while sending UpdatePublish to clients: ", e);
                    error = "unknown_error";
                }
            }
        }
        Response response = new Response(msg, error);
        m_controller.routeResponse(response);
    }

    protected void processGetAvailableCapabilities(Message message) {
        if (getState() == 4) {
            m_sys_log.warn("Got a get available capabilities message from unauthenticated client, rejecting: " +
                    m_id.getName());
            return;
        }
        m_controller.routeResponse(new Response(message));
    }

    private boolean endsWithReservedString(String input, String ending) {
        if (input.length() < ending.length()) {
            return false;
        }

        String this_ending = input.substring(input.length() - ending.length());
        return this_ending.equalsIgnoreCase(ending);
    }

    /**
     * Processes the keep alive message.  Basically just sends a quick echo.
     *
     * @param msg The message.
     */
    protected void processKeepAlive(Message msg) {
        m_controller.routeResponse(fixResponseToFrom(new Response(msg)));
    }

    protected Response fixResponseToFrom(Response response) {
        if (response.getTo() == null || response.getTo().equals("")) {
            response.setTo(m_id.getName());
        }

        if (response.getFrom() == null || response.getFrom().equals("")) {
            response.setFrom(Configuration.getProperty("server_name"));
        }

        return response;
    }

    protected void processTime(Message m) {
        Time cmd = (Time) m.getCommand();
        if (m.getVersion() == 200) {
            long encTime = cmd.getSendTime();
            long serverTime = System.currentTimeMillis();
            long one_minute_ms = 60000;
            // Timer drift of more than 1 minute will trigger this code section
            if (Math.abs(encTime - serverTime) > one_minute_ms) {
                // Time diff too large, reset encoder's time to system time.
                cmd.setTime(serverTime/1000);
                m_controller.routeResponse(new Response(m));
                m_sys_log.info("Large time difference found from Encoder " + m_id.getName()
                        + ", diff = " + (Math.abs(encTime - serverTime)/1000)
                        + " secs. Encoder Reboot likely.");
            } else {
                // Small drift needs no reply
                return;
            }
        } else if (m.getVersion() == 201){
            cmd.setTime(System.currentTimeMillis()/1000);
        } else if (m.getVersion() == 202){
            cmd.addTime(System.currentTimeMillis());
        }
        m_controller.routeResponse(new Response(m));
    }

    protected void processGetSettings(Message m) {
        if (getState() == 4) {
            m_sys_log.warn("Got get settings request from unauthenticated client, rejecting: " +
                    m_id.getName());
            return;
        }

        if (m_id.getRole() != null && m_id.getRole().equals("manager")) {
            if (VersionCompare.compareVersions(m_id.getVersion(), "4.7.1") >= 0) {
                // This is a valid request to get the settings, go on.
            } else {
                // The manager version is not correct!
                m_controller.routeResponse(new Response(m, "not_authorized"));
                return;
            }
        }

        String risky_user_name = "null";
        if (m_principal != null) {
            risky_user_name = m_principal.getName();
        }

        String message = "A user attempted to get settings from the server " +
                "without permission: " + risky_user_name +
                "@" + m_id.getRemoteAddress();
        m_sys_log.warn(message);
        m_err_log.warn(message);
        m_controller.routeResponse(new Response(m, "not_authorized"));
    }

}
