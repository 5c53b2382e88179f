package com.fennoza.server.controller;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Configure;
import com.fennoza.protocol.xml.commands.GetProfiles;
import com.fennoza.protocol.xml.commands.GetSettings;
import com.fennoza.protocol.xml.commands.GetStream;
import com.fennoza.protocol.xml.commands.SettingsUtil;
import com.fennoza.protocol.xml.data.CameraPresetData;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.DataChannelData;
import com.fennoza.protocol.xml.data.DeepSleep;
import com.fennoza.protocol.xml.data.EncoderData;
import com.fennoza.protocol.xml.data.EncoderSensorData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.data.StreamData;
import com.fennoza.protocol.xml.events.InvalidateCache;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.events.ResponseTimeoutEvent;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.data.model.dao.PTZPresetInfoDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.CommandLogger;
import com.fennoza.server.logging.model.beans.StreamOperationMetaData;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.utils.configuration.SettingsCache;
import com.fennoza.utils.events.EventTimerTask;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.cache.CacheException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Base session for one connected control endpoint. It keeps this endpoint's settings and
 * connection-profile caches and the pending response timers, keyed "from:to:command".
 */
public abstract class ControlSession extends Session {
    protected EncoderEventsManager m_encoder_events_manager;
    private ControlLookup m_control_lookup;
    protected ControlID m_id;
    protected ControllerInterface m_controller;
    protected final PrincipalManagementProvider m_pmp;
    protected final AccessControlProvider m_acp;
    protected SettingsCache m_settings_cache;
    protected int m_settings_cache_seq;
    protected EncoderSettings m_cached_encoder_settings;
    protected int m_conn_profile_cache_seq;
    protected Logger m_sys_log;
    protected ConcurrentHashMap<String, EventTimerTask> m_response_timeouts;
    private LicenceManager m_licenceManager;
    protected ArchiveBookmarkHandler bookmarkHandler;

    @NotNull
    private EncoderData getEncoderData(boolean includeSensorData, RBACPrincipal principal, EVStream stream, boolean connected, boolean summaryOnly) {
        EncoderData data = new EncoderData();
        data.name = stream.getName();
        data.uuid = stream.getStreamId().toString();
        data.device = principal.getUuid().toString();
        if (summaryOnly) {
            return data;
        }
        ControlID controlID = this.m_control_lookup.getControlID(principal.getName());
        EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
        data.version = Optional.ofNullable(encoderSettingsDAO.getSetting(principal.getUuid(), "EncoderVersion")).orElse("");
        data.domain = m_pmp.getPrincipal(principal.getDomain()).map(RBACPrincipal::getName).orElse("");
        data.connected = connected;
        if (includeSensorData) {
            data.sensor_data = (EncoderSensorData) encoderSettingsDAO.getSettings(principal.getUuid(), "EncoderSensorData").getFirstDataSetting("EncoderSensorData");
        }
        data.last_connect_disconnect = encoderSettingsDAO.getLastSeenTime(principal.getUuid());
        // A stored last location is used only while disconnected. It can be overwritten below by a
        // stream's "location" param when sensor data is requested.
        if (!connected) {
            data.location = encoderSettingsDAO.getLastLocation(principal.getUuid());
        }
        if (controlID != null && !this.m_licenceManager.hasClassMismatch(principal.getUuid())) {
            for (StreamID streamID : getDataAndVideoStreamsForStream(stream, StreamLookup.instance().getAllStreams(controlID))) {
                if (streamID.getType().equals("video")) {
                    // Encoders on version 2.0.5 do not list their "-low" streams
                    if (VersionCompare.compareVersions(streamID.getOwner().getVersion(), "2.0.5") != 0 || !streamID.getName().endsWith("-low")) {
                        StreamData streamData = new StreamData();
                        streamData.name = stream.getName();
                        // The "max_bw" and "min_bw" params must hold Integer or null, or the cast
                        // throws.
                        streamData.max_bw = (Integer) streamID.getParam("max_bw");
                        streamData.min_bw = (Integer) streamID.getParam("min_bw");
                        streamData.view_archive = Boolean.toString(this.m_acp.hasAllPermissions(this.m_principal, principal, Permission.permissions(Permission.PermissionType.VIEW_ARCHIVE_CONTENT)));
                        streamData.allow_record = Boolean.toString(this.m_acp.hasAllPermissions(this.m_principal, principal, Permission.permissions(Permission.PermissionType.LOCALLY_RECORD_STREAM)));
                        if (includeSensorData && streamID.getParam("location") != null) {
                            data.location = (String) streamID.getParam("location");
                        }
                        data.streams.add(streamData);
                    }
                } else if (streamID.getType().equals("data") && !"Update".equals(streamID.getPurpose())) {
                    DataChannelData channelData = new DataChannelData();
                    channelData.name = streamID.getName();
                    channelData.purpose = streamID.getPurpose();
                    data.data_channels.add(channelData);
                }
            }
            data.os = controlID.getMetaDataOSName();
        }
        DeepSleep deepSleepInfo = AppDataManager.getInstance().getDeepSleepController().getDeepSleepInfo(principal.getUuid());
        if (deepSleepInfo != null) {
            // A sleep time of 0, or one already past, means the encoder is not sleeping. A
            // check-in time that has already passed is reported as 0.
            if (deepSleepInfo.getSleepTime() == 0 || deepSleepInfo.getSleepTime() <= System.currentTimeMillis()) {
                data.deep_sleep_mode = "disabled";
                data.deep_sleep_wake_time = 0;
                data.deep_sleep_checkin_time = deepSleepInfo.getNextCheckInTime();
                if (data.deep_sleep_checkin_time <= System.currentTimeMillis()) {
                    data.deep_sleep_checkin_time = 0;
                }
            } else if (deepSleepInfo.getSleepTime() == Long.MAX_VALUE) {
                // No wake time: the encoder sleeps until an alarm
                data.deep_sleep_mode = "alarms";
                data.deep_sleep_checkin_time = deepSleepInfo.getNextCheckInTime();
                data.deep_sleep_wake_time = Long.MAX_VALUE;
            } else {
                data.deep_sleep_mode = "timed";
                data.deep_sleep_checkin_time = deepSleepInfo.getNextCheckInTime();
                data.deep_sleep_wake_time = deepSleepInfo.getSleepTime();
                // The check-in time is capped at the wake time. For example, a wake time of 1000
                // and a check-in of 1500 report a check-in of 1000.
                if (data.deep_sleep_checkin_time > data.deep_sleep_wake_time) {
                    data.deep_sleep_checkin_time = data.deep_sleep_wake_time;
                }
            }
        } else {
            data.deep_sleep_mode = "disabled";
            data.deep_sleep_wake_time = 0;
            data.deep_sleep_checkin_time = 0;
        }
        return data;
    }

    /**
     * Keeps only the stream IDs whose stream index equals the index of the given stream.
     */
    private List<StreamID> getDataAndVideoStreamsForStream(EVStream stream, List<StreamID> list) {
        return list.stream().filter(new Predicate<StreamID>() {
            public boolean test(StreamID streamID) {
                return streamID.getStreamIndex() == stream.getIndex();
            }
        }).collect(Collectors.toList());
    }

    /**
     * The goodbye reply is routed before the session is closed, so it still goes out through this
     * session. A null message is ignored.
     */
    protected void processGoodbye(Message message) {
        if (message == null) {
            return;
        }
        this.m_controller.routeResponse(fixResponseToFrom(new Response(message)));
        this.m_controller.closeControlSession(this.m_id);
    }

    public void handleEvent(EventWrapper eventWrapper) {
        String property = Configuration.getProperty("server_name");
        // Events with a null or empty target, or one addressed to this server, are handled here.
        // Any other target is forwarded only if the control lookup knows it, and otherwise dropped
        // with a warning.
        if (eventWrapper.getTo() == null || eventWrapper.getTo().equals("") || eventWrapper.getTo().equals(property)) {
            try {
                eventWrapper.createEvent();
                processEvent(eventWrapper);
                return;
            } catch (ParseException e) {
                this.m_sys_log.warn("Could not parse event: " + eventWrapper.getCommandName());
                return;
            }
        }
        if (this.m_control_lookup.doesExist(eventWrapper.getTo())) {
            this.m_controller.routeEvent(eventWrapper);
        } else {
            this.m_sys_log.warn("Cannot route event to: " + eventWrapper.getTo());
        }
    }

    protected boolean isIPSeries() {
        Optional<EncoderCapabilities> encoderCapabilities = getEncoderCapabilities(this);
        if (encoderCapabilities.isPresent()) {
            return encoderCapabilities.get().isIPSeries();
        }
        return false;
    }

    /**
     * A sequence number of -1 leaves the cache untouched. The first fill counts as a change. After
     * that, a change is a differing sequence number.
     */
    public void cacheGetSettings(Response response) {
        boolean changed;
        try {
            GetSettings getSettings = (GetSettings) response.createCommand();
            if (getSettings.getSequenceNumber() != -1) {
                if (this.m_settings_cache == null) {
                    this.m_settings_cache = new SettingsCache();
                    changed = true;
                } else {
                    changed = this.m_settings_cache_seq != getSettings.getSequenceNumber();
                }
                // The cache is filled before the sequence number is stored and the encoder
                // settings are rebuilt from it. The controller and the timezone setting therefore
                // always see the new content.
                this.m_settings_cache.fillCache(getSettings.getSettings());
                this.m_settings_cache_seq = getSettings.getSequenceNumber();
                this.m_cached_encoder_settings = new EncoderSettings();
                SettingsUtil.transferFromCache(this.m_cached_encoder_settings, this.m_settings_cache, isIPSeries());
                this.m_controller.updateEncoderSettingsCache(this.m_principal.getUuid(), this.m_cached_encoder_settings);
                // If this database write throws SQLException, the validity check, client
                // invalidation and PTZ preset sync below are skipped for this response.
                AppDataManager.getInstance().getEncoderSettingsDAO().addSetting(this.m_principal.getUuid(), "encoder_timezone", this.m_cached_encoder_settings.getString("timezone_id"), true);
                if (!this.m_settings_cache.isValid()) {
                    // An invalid cache is cleared and get_settings is sent again.
                    invalidateGetSettingsCache();
                } else if (changed) {
                    invalidateClientCaches("get_settings", "config_changed");
                }
                // PTZ preset sync runs only when capabilities exist and report encoder-stored
                // presets. With no capabilities it is skipped.
                if (getEncoderCapabilities(this).map(new Function<EncoderCapabilities, Boolean>() {
                    public Boolean apply(EncoderCapabilities encoderCapabilities) {
                        return Boolean.valueOf(encoderCapabilities.getSupportsEncoderStoredPTZPresets());
                    }
                }).orElse(Boolean.FALSE).booleanValue()) {
                    updatePTZPresets();
                }
            }
        } catch (ParseException e) {
            this.m_sys_log.warn("Got ParseException while trying to update settings cache: " + e.getMessage());
            invalidateGetSettingsCache();
        } catch (SQLException e) {
            this.m_sys_log.warn("Failed to add timezone to encoder settings for {}", this.m_principal.getName());
        }
    }

    private void invalidateClientCaches(String cacheId, String eventType) {
        try {
            InvalidateCache invalidateCache = new InvalidateCache();
            invalidateCache.setCacheID(cacheId);
            List<EVStream> encoderStreams = this.m_controller.getStreamService().getForEncoder(this.m_principal);
            for (String client : this.m_encoder_events_manager.getInterestedClients(this.m_id.getName(), eventType)) {
                for (EVStream stream : encoderStreams) {
                    EventWrapper eventWrapper = new EventWrapper(invalidateCache, client, stream.getName());
                    this.m_controller.routeEvent(eventWrapper);
                }
            }
        } catch (StreamException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load streams while invalidating client settings cache for: {}", this.m_principal.getName(), e);
        }
    }

    /**
     * If any camera profile reports presets, the stored presets are replaced with the encoder's.
     * If none does, stored presets are sent back to the encoder.
     */
    private void updatePTZPresets() {
        if (this.m_cached_encoder_settings == null) {
            return;
        }
        PTZPresetInfoDAO ptzPresetInfoDAO = AppDataManager.getInstance().getPTZPresetInfoDAO();
        boolean hasPresets = false;
        Iterator it = this.m_cached_encoder_settings.camera_profiles.iterator();
        while (it.hasNext()) {
            CameraProfileData cameraProfileData = (CameraProfileData) it.next();
            if (cameraProfileData.presets != null && cameraProfileData.presets.getPresets() != null && cameraProfileData.presets.getPresets().size() > 0) {
                hasPresets = true;
            }
        }
        if (hasPresets) {
            storePresetFromSettings(ptzPresetInfoDAO);
        } else {
            // The encoder reports no presets: push the stored ones back to it
            EncoderSettings encoderSettings = new EncoderSettings();
            // This shares the cached profile list. Presets restored below also change the cached
            // settings' profile objects.
            encoderSettings.camera_profiles = this.m_cached_encoder_settings.camera_profiles;
            boolean restored = false;
            Iterator it2 = encoderSettings.camera_profiles.iterator();
            while (it2.hasNext()) {
                CameraProfileData cameraProfileData2 = (CameraProfileData) it2.next();
                List<CameraPresetData> presets = ptzPresetInfoDAO.getPresets(this.m_principal.getUuid(), cameraProfileData2.input);
                // Stored presets are restored for an input only when exactly one non-empty record
                // exists for it.
                if (presets.size() == 1) {
                    CameraPresetData cameraPresetData = presets.get(0);
                    if (cameraPresetData.getPresets().size() > 0) {
                        cameraProfileData2.presets = new CameraPresetData();
                        cameraProfileData2.presets.setCameraInputId(cameraPresetData.getCameraInputId());
                        cameraProfileData2.presets.setPresets(cameraPresetData.getPresets());
                        restored = true;
                    }
                }
            }
            // The Configure message is sent only when at least one input got presets back.
            if (restored) {
                updateEncoderCameraProfiles(this.m_principal.getName(), encoderSettings);
            }
        }
    }

    private void storePresetFromSettings(PTZPresetInfoDAO ptzPresetInfoDAO) {
        // All stored presets for this encoder are deleted before the null check. With no cached
        // settings, the encoder is left with no stored presets.
        ptzPresetInfoDAO.deleteByEncoder(this.m_principal.getUuid());
        if (this.m_cached_encoder_settings == null) {
            return;
        }
        this.m_cached_encoder_settings.camera_profiles.stream().filter(new Predicate<CameraProfileData>() {
            public boolean test(CameraProfileData cameraProfileData) {
                return cameraProfileData.presets != null && cameraProfileData.presets.getPresets() != null && cameraProfileData.presets.getPresets().size() > 0;
            }
        }).forEach(new Consumer<CameraProfileData>() {
            public void accept(CameraProfileData cameraProfileData) {
                CameraPresetData cameraPresetData = new CameraPresetData(cameraProfileData.presets);
                cameraPresetData.setEncoderId(ControlSession.this.m_principal.getUuid());
                cameraPresetData.setEncoderName(ControlSession.this.m_principal.getName());
                cameraPresetData.setCameraInputId(cameraProfileData.input);
                ptzPresetInfoDAO.insertPresets(cameraPresetData);
            }
        });
    }

    private void updateEncoderCameraProfiles(String encoderName, EncoderSettings encoderSettings) {
        Configure configure = new Configure();
        configure.setEncoderSettings(encoderSettings);
        this.m_controller.routeMessage(new Message(configure, encoderName, Configuration.getProperty("server_name")));
    }

    public Optional<EncoderSettings> getEncoderSetting() {
        return Optional.ofNullable(this.m_cached_encoder_settings);
    }

    /**
     * An empty profile list returns at once, without touching or invalidating the cache. A
     * sequence number of -1 leaves the list null, so the controller cache is not updated.
     */
    public void cacheGetProfiles(Response response) {
        boolean changed;
        List list = null;
        try {
            GetProfiles getProfiles = (GetProfiles) response.createCommand();
            Optional<List<ConnectionProfile>> connectionProfileCache = getConnectionProfileCache();
            if (getProfiles.getProfiles().isEmpty()) {
                return;
            }
            if (getProfiles.getSequenceNumber() != -1) {
                if (!connectionProfileCache.isPresent()) {
                    list = new ArrayList();
                    // Unlike settings, a first fill of the profile cache does not count as a
                    // change, so clients are not told to invalidate.
                    changed = false;
                } else {
                    list = connectionProfileCache.get();
                    changed = this.m_conn_profile_cache_seq != getProfiles.getSequenceNumber();
                }
                Iterator<ConnectionProfile> it = getProfiles.getProfiles().iterator();
                if (it.hasNext()) {
                    while (it.hasNext()) {
                        ConnectionProfile next = it.next();
                        // Merges by name. An incoming profile replaces any cached one with the
                        // same name. For example, cached [A, B] with incoming [B'] gives [A, B'].
                        list.removeIf(new Predicate<ConnectionProfile>() {
                            public boolean test(ConnectionProfile connectionProfile) {
                                return connectionProfile.getName().equals(next.getName());
                            }
                        });
                        list.add(new ConnectionProfile(next));
                    }
                    this.m_conn_profile_cache_seq = getProfiles.getSequenceNumber();
                    if (changed) {
                        invalidateClientCaches("get_profiles", "profile_config_changed");
                    }
                }
            }
            final List profiles = list;
            if (list != null) {
                // The controller cache is updated only when a principal ID is present.
                getPrincipalID().ifPresent(uuid -> this.m_controller.updateEncoderProfilesCache(uuid, profiles));
            }
        } catch (ParseException e) {
            this.m_sys_log.warn("Got ParseException while trying to update connection profile cache: " + e.getMessage());
            invalidateConnProfileCache();
        } catch (CacheException e) {
            this.m_sys_log.warn("Got CacheException while trying to update connection profile cache.");
            invalidateConnProfileCache();
        }
    }

    protected void mapFromToServer(Response response) {
        String commandName = response.getCommandName();
        // Bookmark responses are reported as coming from this server. The from field is rewritten
        // even when parsing fails.
        if (commandName.equalsIgnoreCase("get_archive_bookmarks") || commandName.equalsIgnoreCase("add_archive_bookmark") || commandName.equalsIgnoreCase("delete_archive_bookmark")) {
            try {
                response.createCommand();
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Couldn't map the from field for {} to {}", response.getCommandName(), Configuration.getProperty("server_name"));
            }
            response.setFrom(Configuration.getProperty("server_name"));
        }
    }

    protected void handleResponseCaching(Response response) {
        String commandName = response.getCommandName();
        // Command names are matched without regard to case.
        if (commandName.equalsIgnoreCase("get_settings")) {
            cacheGetSettings(response);
        } else if (commandName.equalsIgnoreCase("get_profiles")) {
            cacheGetProfiles(response);
        } else if (commandName.equalsIgnoreCase("component_info")) {
            updateComponentInfoCache(response);
        } else if (commandName.equalsIgnoreCase("get_archive_bookmarks")) {
            try {
                this.bookmarkHandler.augment(this.m_principal, response);
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to parse GetArchiveBookmarks response from encoder: " + response.getFrom(), e);
            }
        }
    }

    /**
     * An empty or null "to" defaults to this server, and an empty or null "from" defaults to this
     * session's control ID.
     */
    public void handleResponse(Response response) {
        if (response.getTo() == null || response.getTo().equals("")) {
            response.setTo(Configuration.getProperty("server_name"));
        }
        if (response.getFrom() == null || response.getFrom().equals("")) {
            response.setFrom(this.m_id.getName());
        }
        if (response.getTo().equals(Configuration.getProperty("server_name"))) {
            try {
                response.createCommand();
                processResponse(response);
            } catch (ParseException e) {
                this.m_sys_log.warn("Could not parse response: " + response.getCommandName());
            }
        } else if (this.m_control_lookup.doesExistLocally(response.getTo())) {
            // The from field is rewritten and caching (including bookmark augmentation) done
            // before routing, so the forwarded response carries both.
            mapFromToServer(response);
            handleResponseCaching(response);
            String commandName = response.getCommandName();
            String routeResponse = this.m_controller.routeResponse(response);
            // Archive and configure responses go to the command log
            if (commandName != null && (commandName.indexOf("_archive") >= 0 || commandName.equals("configure"))) {
                try {
                    response.createCommand();
                    CommandLogger.Log(response, routeResponse);
                } catch (ParseException e) {
                    this.m_sys_log.warn("Could not parse response: " + response.getCommandName());
                }
            }
        } else {
            this.m_sys_log.warn("Cannot route '" + response.getCommandName() + "' Response to: " + response.getTo());
        }
    }

    protected void cancelRspTimeout(Response response) {
        // The key uses to:from, the reverse of setupRspTimeout's from:to, so a reply matches its
        // request. For example, a request from "srv" to "enc1" for get_settings gives
        // "srv:enc1:get_settings". The reply to "srv" from "enc1" builds the same key.
        cancelRspTimeout(response.getTo() + ":" + response.getFrom() + ":" + response.getCommandName());
    }

    protected void cancelRspTimeout(String key) {
        EventTimerTask remove = this.m_response_timeouts.remove(key);
        if (remove != null) {
            Slf4jLoggerManager.getSystemLogger().debug("Cancelling timeout: {}", key);
            remove.cancel();
            return;
        }
        Slf4jLoggerManager.getSystemLogger().debug("No timeout for: {}", key);
    }

    /**
     * Every entry is removed, and entries with a null timer are removed without a cancel.
     */
    protected void cancelAllRspTimeouts() {
        Iterator<Map.Entry<String, EventTimerTask>> it = this.m_response_timeouts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, EventTimerTask> next = it.next();
            if (!(next == null || next.getValue() == null)) {
                next.getValue().cancel();
            }
            it.remove();
        }
    }

    protected void setupRspTimeout(final Message message) {
        final String key = message.getFrom() + ":" + message.getTo() + ":" + message.getCommandName();
        // Only one timer exists per key. A repeated request with the same from, to and command
        // keeps the existing timer rather than restarting it.
        this.m_response_timeouts.computeIfAbsent(key, new Function<String, EventTimerTask>() {
            public EventTimerTask apply(String s) {
                long timeout;
                boolean keepAlive;
                if (message.getCommand() instanceof com.fennoza.protocol.xml.commands.KeepAlive) {
                    // The timeout properties must parse as long. A missing or non-numeric value
                    // makes Long.parseLong throw NumberFormatException.
                    timeout = Long.parseLong(Configuration.getProperty("keep_alive_response_timeout"));
                    keepAlive = true;
                } else {
                    timeout = Long.parseLong(Configuration.getProperty("response_timeout"));
                    keepAlive = false;
                }
                Slf4jLoggerManager.getSystemLogger().debug("Creating timeout: {}", key);
                return ControlSession.this.m_controller.scheduleEvent(new ResponseTimeoutEvent(ControlSession.this, key, keepAlive), ControlSession.this, timeout);
            }
        });
    }

    protected void invalidateConnProfileCache() {
        // Does nothing without a principal ID. Besides the profiles cache, it also drops the
        // controller's settings cache for the encoder.
        getPrincipalID().ifPresent(uuid -> {
            this.m_controller.invalidateEncoderProfilesCache(uuid);
            this.m_conn_profile_cache_seq = -1;
            this.m_controller.invalidateEncoderSettingCache(uuid);
            this.invalidateClientCaches("get_profiles", "profile_config_changed");
        });
    }

    /**
     * Clears all local settings state and sequence numbers, notifies interested clients, then
     * requests fresh settings to refill the cache.
     */
    protected void invalidateGetSettingsCache() {
        this.m_settings_cache = null;
        this.m_settings_cache_seq = -1;
        this.m_cached_encoder_settings = null;
        this.m_controller.invalidateEncoderSettingCache(this.m_principal.getUuid());
        invalidateClientCaches("get_settings", "config_changed");
        sendGetSettings();
    }

    protected void processGetStream(Message message) {
        // The response is built before auditing so that its error, if any, is recorded in the
        // audit entry.
        Response forGetStream = forGetStream(message);
        GetStream getStream = (GetStream) message.getCommand();
        ControlID controlID = null;
        StreamID streamID = StreamLookup.instance().getStreamID(getStream.getStreamName());
        if (streamID != null) {
            controlID = streamID.getOwner();
        }
        // The remote address must be an InetSocketAddress, or the cast throws.
        AuditLog.log(AuditLog.AuditLogType.OPEN_STREAM, new StreamOperationMetaData(getStream.getStreamName(), streamID == null ? "UKNONWN" : streamID.getPurpose(), ((InetSocketAddress) this.m_id.getRemoteAddress()).getHostString(), this.m_principal.getName(), controlID == null ? "UNKNOWN" : controlID.getName(), Optional.ofNullable(forGetStream.getError())));
        this.m_controller.routeResponse(forGetStream);
    }
}
