/*
 * Serves REST requests about one targeted encoder: a GET that assembles an ExtendedEncoderInfo
 * snapshot, a PUT that changes the encoder's password and comment, a DELETE that tears the encoder
 * down, a capabilities GET, and many sub-resource locators that pass deeper paths to other
 * resource classes. Handlers find their encoder through the request-scoped TargetedPrincipals with
 * TargetType.ENCODER, and the RequiresPermission annotations attach a permission to each handler.
 * The GET merges the live control session, the licence assignment, firmware update progress,
 * cached component info and cached settings, and the encoder's capabilities decide which
 * setting-based fields are filled. Deletion runs preDelete's cleanup, then removes the principal,
 * writes an audit entry and notifies principal-change listeners.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreManager;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerDocumentInUseException;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.PrincipalChangeNotifier;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.data.model.dao.PendingFirmwareUpdatesDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.firmware.FirmwareUpdateTracker;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceExtensionEntry;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.licensing.SupportedFeatures;
import com.fennoza.server.logging.model.beans.EncoderChangeMetaData;
import com.fennoza.server.logging.model.beans.EncoderDomainChangeMetaData;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.PasswordValidationException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.streams.EnhancedEVStream;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.PermissionsCheck;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.encoder.EncoderInfo;
import com.fennoza.server.webservices.rest.model.encoder.ExtendedEncoderInfo;
import com.fennoza.server.webservices.rest.model.encoder.SimpleNodeInfo;
import com.fennoza.server.webservices.rest.model.encoder.VideoChannel;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.AlarmArmingService;
import com.fennoza.server.webservices.rest.service.EncoderSleepService;
import com.fennoza.server.webservices.rest.service.FirmwareService;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.server.webservices.rest.util.EncoderUtil;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.sql.SQLException;

/**
 * Request-scoped, so every injected field, including targetedPrincipals and request, belongs to
 * the single HTTP request being handled.
 */
@RequestScoped
@PermissionsCheck
public class EncoderResource {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Context
    private PolicyManager policyManager;

    @Context
    private LicenceManager licenceManager;

    @Context
    private SecurityContext securityContext;

    @Context
    private AccessControlProvider accessControlProvider;

    @Context
    private PrincipalManagementProvider principalManagementProvider;

    /**
     * Resolves the encoder named by the request path; handlers and private helpers read the target
     * from here with get(ENCODER) instead of receiving it as an argument.
     */
    @Context
    private TargetedPrincipals targetedPrincipals;

    @Context
    private EncoderConfigCommandExecutor encoderConfig;

    @Context
    private ControlLookup controlLookup;

    @Context
    private ClusterServer clusterServer;

    @Context
    private EncoderSettingsDAO settingsDB;

    @Context
    private PendingFirmwareUpdatesDAO pendingFirmwareUpdatesDAO;

    /**
     * Used both as the /viewers sub-resource and by getViewers to count distinct viewer names for
     * the GET response.
     */
    @Context
    private EncoderViewerResource encoderViewerResource;

    @Context
    private EncoderPowerResource encoderPowerResource;

    @Context
    private HttpServletRequest request;

    @Context
    private StreamService streamService;

    @Context
    private PrincipalChangeNotifier principalChangeNotifier;

    @Context
    private Controller controller;

    @Context
    private EncoderAlarmsStoreManager encoderAlarmsStoreManager;

    @Context
    private ScheduleActionsStoreManager scheduleActionsStoreManager;

    @Context
    private LoginManager loginManager;

    @Context
    private AlarmArmingService alarmArmingService;

    /**
     * Returning the class rather than an instance lets Jersey create and inject the sub-resource
     * per request; the locators below follow this pattern except power, permissions, move-domain
     * and viewers, which hand back instances.
     */
    @Path("/reboot")
    public Class<HardwareRebootResource> rebootRequests() {
        return HardwareRebootResource.class;
    }

    @Path("/storage")
    public Class<EncoderStorageResource> storageRequests() {
        return EncoderStorageResource.class;
    }

    @Path("/stream")
    public Class<EncoderStreamResource> stream() {
        return EncoderStreamResource.class;
    }

    @Path("/lwdl")
    public Class<EncoderLocalWifiResource> localWifiRequests() {
        return EncoderLocalWifiResource.class;
    }

    /**
     * Returns the injected instance itself, so the /power sub-resource shares this request's
     * injected state rather than being built by Jersey from its class.
     */
    @Path("/power")
    public EncoderPowerResource powerRequests() {
        return this.encoderPowerResource;
    }

    @Path("/location")
    public Class<EncoderLocationResource> locationRequests() {
        return EncoderLocationResource.class;
    }

    @Path("/alarms/")
    public Class<EncoderAlarmsResource> alarmRequests() {
        return EncoderAlarmsResource.class;
    }

    @Path("/rule")
    public Class<EncoderRulesResource> ruleRequests() {
        return EncoderRulesResource.class;
    }

    @Path("/cameras")
    public Class<EncoderCamerasResource> camerasRequests() {
        return EncoderCamerasResource.class;
    }

    @Path("/ports")
    public Class<EncoderPortsResource> portsRequests() {
        return EncoderPortsResource.class;
    }

    @Path("/recording")
    public Class<EncoderRecordingResource> recordingRequests() {
        return EncoderRecordingResource.class;
    }

    @Path("/videosettings")
    public Class<VideoSettingsResource> videoSettingsRequest() {
        return VideoSettingsResource.class;
    }

    @Path("/videoprofiles")
    public Class<VideoProfilesResource> videoProfilesRequest() {
        return VideoProfilesResource.class;
    }

    @Path("/audio")
    public Class<EncoderAudioResource> audioRequests() {
        return EncoderAudioResource.class;
    }

    @Path("/firmware")
    public Class<EncoderFirmwareResource> firmwareRequest() {
        return EncoderFirmwareResource.class;
    }

    @Path("/aoi")
    public Class<EncoderAOIResource> aoiRequests() {
        return EncoderAOIResource.class;
    }

    @Path("/otherdevices")
    public Class<EncoderOtherDevicesResource> otherDevicesRequest() {
        return EncoderOtherDevicesResource.class;
    }

    @Path("/configuration")
    public Class<EncoderConfigurationResource> configurationRequest() {
        return EncoderConfigurationResource.class;
    }

    @Path("/secureconnect")
    public Class<EncoderSecureConnectResource> secureConnectRequest() {
        return EncoderSecureConnectResource.class;
    }

    @Path("/supportedarchives")
    public Class<EncoderSupportedArchivesResource> getSupportedArchives() {
        return EncoderSupportedArchivesResource.class;
    }

    @Path("/externalarchives")
    public Class<EncoderArchiveSettingsResource> getExternalArchiveSettings() {
        return EncoderArchiveSettingsResource.class;
    }

    @Path("/lan")
    public Class<EncoderLANResource> getLanSettings() {
        return EncoderLANResource.class;
    }

    @Path("/localreview")
    public Class<EncoderLocalReviewResource> localReviewRequest() {
        return EncoderLocalReviewResource.class;
    }

    @Path("/status")
    public Class<EncoderStatusResource> statusRequest() {
        return EncoderStatusResource.class;
    }

    @Path("/timezone")
    public Class<EncoderTimezoneResource> timezoneRequest() {
        return EncoderTimezoneResource.class;
    }

    @Path("/modem")
    public Class<EncoderModemResource> modemRequest() {
        return EncoderModemResource.class;
    }

    @Path("/sleep")
    public Class<EncoderSleepResource> sleepRequest() { return EncoderSleepResource.class; }

    @Path("/channels")
    public Class<EncoderChannelsResource> channelRequest() {
        return EncoderChannelsResource.class;
    }

    /**
     * The supplier defers resolving the target encoder until PermissionCheckResource asks for it,
     * and initResource injects that hand-built instance's context fields.
     */
    @Path("/permissions")
    public PermissionCheckResource perms(@Context ResourceContext resourceContext) {
        return resourceContext.initResource(new PermissionCheckResource(() ->
                targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER)));
    }

    @Path("/groups")
    public Class<GroupsResource> groups() {
        return GroupsResource.class;
    }

    @Path("/users")
    public Class<UsersResource> users() { return UsersResource.class; }

    @Path("/licence")
    public Class<EncoderLicenceResource> licenceRequest() {
        return EncoderLicenceResource.class;
    }

    @Path("/schedules")
    public Class<EncoderActionsResource> actionsRequest() {
        return EncoderActionsResource.class;
    }

    @Path("/bandwidth")
    public Class<EncoderBandwidthResource> bandwidth() { return EncoderBandwidthResource.class; }

    /**
     * Builds the encoder's status view in layers: principal and domain first, then live session
     * data, licence, sleep and firmware-update state, model and product, firmware version, then
     * setting-derived fields only when the encoder is online, and finally streams and the cluster
     * node.
     */
    @GET
    @RequiresPermission(value = Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
    @Produces(MediaType.APPLICATION_JSON)
    public ExtendedEncoderInfo encoder(
            @Context Controller controller,
            @Context ControlLookup controlLookup,
            @Context FirmwareUpdateTracker firmwareUpdateTracker,
            @Context EncoderSleepService encoderSleepService,
            @Context FirmwareService firmwareService) {

        try {
            RBACPrincipal encoder = targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER);
            Optional<RBACPrincipal> domain = principalManagementProvider.getPrincipal(encoder.getDomain());
            ExtendedEncoderInfo info = new ExtendedEncoderInfo(encoder, domain);
            // Online defaults to false and changes only if a control session exists, so an encoder
            // with no session is always reported offline.
            info.setOnline(false);

            controlLookup.getSession(encoder.getName())
                    .ifPresent(session -> {
                        info.setOnline(session.authenticated);
                        // A compareVersions result below zero is read as the running server being
                        // older than the minimum the session demands; capabilities may later
                        // overwrite this flag and the minimum version.
                        info.setServerTooOld(VersionCompare.compareVersions(VersionInfo.getVersion(), session.minServerVersion) < 0);
                        info.setMinimumServerVersion(session.minServerVersion);
                        EncodersResource.addCryptoInfo(session.encryptionAlgorithm, info);
                    });

            // The licence is loaded once here and reused inside the capabilities block for
            // conflict, extension, feature and channel-count checks.
            Licence licence = LicenceManager.loadAssignment(encoder.getUuid());
            info.setLicenceDetails(licence);
            // This initial conflict value can only be turned from false to true later, by the
            // capabilities mismatch check, never back to false.
            info.setLicenceConflict(licenceManager.hasClassMismatch(encoder.getUuid()));
            info.setSecureConnect(licence.hasFeature("secure_connect"));
            // Sleep config depends on the online flag, so it must come after the session lookup
            // above.
            info.setSleepConfig(encoderSleepService.getEncoderSleepConfig(encoder, info.isOnline()));

            int updateProgress = firmwareUpdateTracker.getPercentComplete(encoder.getUuid());
            info.setUpdateProgress(updateProgress);
            // A negative percentage signals a failed update; only then is the stored error
            // attached, so successful or idle encoders carry no error text.
            if (updateProgress < 0) {
                info.setUpdateError(firmwareUpdateTracker.getError(encoder.getUuid()));
            }

            // These fallbacks apply only when capabilities cannot be built and the settings store
            // has no value, e.g. a null model from settingsDB becomes UNKNOWN.
            final String defaultModel = "UNKNOWN";
            final String defaultProduct = "Unknown";
            Optional<EncoderCapabilities> encoderCapabilities = EncoderCapabilitiesFactory.build(encoder);
            Optional<ComponentInfo> componentInfo = controller.getCachedComponentInfo(encoder.getUuid());

            final String model;
            final String product;
            if (encoderCapabilities.isPresent()) {
                model = encoderCapabilities.get().getModel();
                // With capabilities present the product name falls back to the model, so an
                // encoder of model X with no friendly name reports product X.
                product = encoderCapabilities.get().getFriendlyProductName()
                        .orElse(model);
            } else {
                model = StringUtils.defaultString(settingsDB.getModel(encoder.getUuid()), defaultModel);
                product = StringUtils.defaultString(settingsDB.getFriendlyProductName(encoder.getUuid()), defaultProduct);
            }
            info.setModel(model);
            info.setProduct(product);

            String firmwareVersion;

            // The assignment inside the condition captures the firmware version; every firmware
            // field is left unset when there is no cached component info or its version is empty.
            if (componentInfo.isPresent() && StringUtils.isNotEmpty(firmwareVersion = componentInfo.get().getFirmwareVersion())){
                // An explicit no-crypto flag from the component info wins; only when it is absent
                // is the mode inferred from the version string itself.
                boolean noCrypto =
                        componentInfo.get().getNoCrypto()
                                .orElseGet(() -> VersionCompare.isNoCrypto(firmwareVersion));

                if (noCrypto) {
                    info.setFirmwareVersion(VersionCompare.convertFromNoCrypto(firmwareVersion));
                } else {
                    info.setFirmwareVersion(VersionCompare.normaliseVersion(firmwareVersion));
                }

                info.setFirmwareName(componentInfo.get().getFirmwareName());
                info.setFirmwareIsNoCrypto(noCrypto);
                // Uses the converted or normalised version just stored in info, so it must follow
                // the version assignment; the flag is true whenever at least one newer firmware is
                // listed for this model, version and crypto mode.
                info.setNewerFirmware(firmwareService.getNewerFirmwareList(
                        info.getModel(), info.getFirmwareVersion(), noCrypto).size() > 0);
            }

            // Online encoders use cached settings for most fields; offline encoders get only the
            // stream and bandwidth support flags from capabilities.
            if (info.isOnline()) {
                Optional<EncoderSettings> settings = controller.getCachedEncoderSettings(encoder.getUuid());

                if(settings.isPresent()) {
                    EncoderSettings encoderSettings = settings.get();
                    info.setRecording(encoderSettings.getBoolean("archiving"));
                    info.setGpsEnabled(encoderSettings.getBoolean("use_gps_device"));
                    // A static location counts as set only when the location string is non-empty
                    // and contains a comma, such as a latitude,longitude pair.
                    info.setStaticLocation(StringUtils.isNotEmpty(encoderSettings.getString("location")) && encoderSettings.getString("location").contains(","));
                    // A missing pass_thru_mode defaults to OFF, so serial passthrough is true only
                    // for a stored mode other than OFF, compared case-insensitively.
                    info.setSerialPassthrough(!encoderSettings.getString("pass_thru_mode", "OFF").equalsIgnoreCase("OFF"));
                    info.setCurrentProfile(encoderSettings.getString("connection_profile"));
                    info.setAlarmRecording(encoderSettings.getBoolean("alarm_recording"));

                    // Every field in this block needs both cached settings and capabilities; if
                    // either is missing, channels, configurations and connection methods stay
                    // unset.
                    encoderCapabilities.ifPresent(capabilities -> {
                        info.setChannels(getVideoChannels(capabilities, encoderSettings));
                        info.setLicenceConflict(info.isLicenceConflict() || EncoderLicenceResource.hasLicenseCapsMisMatch(licence, capabilities));
                        info.setUnsupportedLicenceExtensions(
                                capabilities.getSupportedExtensions().containsAll(
                                        licence.getExtensions().stream().map(LicenceExtensionEntry::getExtension).collect(Collectors.toList())
                                )
                        );
                        info.setConfiguredAlarms(countAlarmTriggers(capabilities.getTriggerAlarms(), encoderSettings));
                        info.setLocalWifi(localWifiString(encoderSettings, capabilities));
                        info.setRebootCapable(capabilities.isRebootCapable());
                        boolean supportsAlarmArmingSchedules = capabilities.getSupportsAlarmArmingSchedules();
                        info.setSupportsAlarmArmingSchedules(supportsAlarmArmingSchedules);
                        // Arming state is queried only on encoders that support arming schedules,
                        // and the encoder's own timezone_id setting is passed along.
                        if (supportsAlarmArmingSchedules) {
                            info.setAlarmsArmed(alarmArmingService.getAlarmsArmed(encoder,
                                    encoderSettings.getString("timezone_id")));
                        }
                        // A minimum server version from capabilities replaces the one taken from
                        // the session earlier, because this runs later.
                        capabilities.getMinimumServerVersion().ifPresent(v -> {
                            info.setServerTooOld(VersionCompare.compareVersions(VersionInfo.getVersion(), v) < 0);
                            info.setMinimumServerVersion(v);
                        });

                        List<String> configurations = new ArrayList<>();
                        capabilities.getAvailableConfigurations().ifPresent(configs -> {
                            for(int i=0; i< configs.length(); i++) {
                                String config = configs.optString(i);

                                // Equivalent to skipping a config that is a licensable feature the
                                // licence lacks; configs outside SupportedFeatures always pass,
                                // e.g. an unlicensed feature in the list is dropped while a
                                // non-feature config is kept.
                                if (!(!SupportedFeatures.getFeatures().contains(config) || licence.hasFeature(config))) {
                                    continue;
                                }

                                // Audio is offered only when the connection profile has no audio
                                // channels or the device can capture audio; every other config
                                // that passed the licence check is added unchanged.
                                if (config.equals("audio") && (
                                        !capabilities.audioChannelsInConnectionProfile() || capabilities.hasAudioCapture()
                                )) {
                                    configurations.add(config);
                                } else if (!config.equals("audio")) {
                                    configurations.add(config);
                                }
                            }
                        });

                        // scheduled_actions comes from a capability flag rather than the configs
                        // array and is not subject to the licence check above.
                        if (capabilities.getSupportsScheduleEvents()) {
                            configurations.add("scheduled_actions");
                        }

                        info.setAvailableConfigurations(configurations);

                        String connectionMethod = EncoderUtil.getConnectionMethodName(capabilities, encoderSettings, EncoderUtil.getConnectionMethod(encoderSettings));
                        List<String> connectionMethods = EncoderUtil.buildConnectionMethodsString(capabilities, encoderSettings);

                        info.setCurrentConnectionMethod(connectionMethod);
                        info.setConnectionMethods(connectionMethods);
                        info.setSupportsBandwidthConfig(capabilities.supportsBandwidthConfig());
                        info.setSupportsStreamConfig(capabilities.supportsStreamConfig());
                        // True when the licence grants more channels than the device supports,
                        // e.g. a licence count of 4 on a device with 2 video channels; an unknown
                        // maximum gives false.
                        info.setInvalidChannelLicenceCount(
                                capabilities.getMaxVideoChannels()
                                        .map(channels-> licence.getCount() > channels)
                                        .orElse(false));
                        info.setConnectionHistory(capabilities.getConnectionHistorySupported());
                    });
                }

                // Viewer counting happens only for online encoders; offline encoders keep the
                // model's default value.
                info.setCurrentViewers(getViewers());
            } else {
                encoderCapabilities.ifPresent(capabilities -> {
                    info.setSupportsStreamConfig(capabilities.supportsStreamConfig());
                    info.setSupportsBandwidthConfig(capabilities.supportsBandwidthConfig());
                });
            }

            info.setMaxStreams(streamService.maxStreamForEncoder(encoder));
            // Each stream is wrapped with its current outgoing viewer count taken from
            // cluster-wide video connections.
            info.setStreams(streamService.getForEncoder(encoder)
                    .stream()
                    .map(stream -> {
                        long viewers = getViewersOfStream(stream, encoder);
                        return new EnhancedEVStream(viewers, stream);
                    })
                    .collect(Collectors.toList()));

            // May be null when the encoder has no session or its session's server is not known to
            // the cluster.
            info.setServerNode(getServerNode());

            return info;
        } catch (StreamException e) {
            // Only StreamException from the stream service is mapped here to a 500 error; other
            // runtime exceptions propagate unchanged.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", e);
        }
    }

    private long getViewersOfStream(EVStream stream, RBACPrincipal whoseStream) {
        // Looks up outgoing video connections across the cluster, takes a record whose name equals
        // the stream's name, and returns the size of its outgoing list, or 0 when no record
        // matches.
        return controller.getVideoConnectionsInCluster("outgoing")
                .stream()
                .filter(data -> stream.getName().equals(data.name))
                .findAny()
                .map(data -> data.outgoing.size())
                .orElse(0);
    }

    /**
     * Builds one VideoChannel per video input, first mapping input index to its recording settings
     * from one of three sources, so each channel can be looked up by its input number.
     */
    private Collection<VideoChannel> getVideoChannels(EncoderCapabilities capabilities, EncoderSettings settings) {
        List<VideoChannel> out = new LinkedList<>();

        // A missing capabilities or settings object yields an empty list rather than an error.
        if (capabilities == null || settings == null) {
            return out;
        }

        Map<Integer, JSONObject> recordingSettingsMap = new HashMap<>();

        if (settings.has("dvr_video_input_settings")) {
            // When recording follows the selected input, only the currently selected video_input
            // is marked recording, whatever the per-input array says.
            if (capabilities.getRecordingSettings()
                    .map(s -> s.optBoolean("record_follows_selected_input", false))
                    .orElse(false)) {
                recordingSettingsMap.put(settings.getInteger("video_input"), new JSONObject("{\"recording\":true}"));
            } else {
                // Each array entry is keyed by its index field; non-object entries and entries
                // without index are skipped, and a repeated index overwrites the earlier entry,
                // e.g. [{"index":0,"recording":true},{"index":2}] maps inputs 0 and 2 and leaves
                // input 1 unmapped.
                JSONArray recordingSettings = new JSONArray(settings.getString("dvr_video_input_settings"));

                for (int i = 0; i < recordingSettings.length(); i++) {
                    JSONObject setting = recordingSettings.optJSONObject(i);
                    if (setting != null && setting.has("index")) {
                        recordingSettingsMap.put(setting.getInt("index"), setting);
                    }
                }
            }
        } else if (settings.has("dvr_video_input")) {
            // The single dvr_video_input setting marks just that one input as recording when no
            // per-input array is stored.
            recordingSettingsMap.put(settings.getInteger("dvr_video_input"), new JSONObject("{\"recording\":true}"));
        }

        // Channels are appended in the order forEachVideoInput visits them; an input with no map
        // entry gets null and is built as not recording.
        EncoderVideoInputUtils.forEachVideoInput(capabilities, settings, (channel, inputSettings) -> {
            out.add(buildVideoChannel(channel, inputSettings, recordingSettingsMap.get(channel.input)));
        });

        return out;
    }

    @NotNull
    private VideoChannel buildVideoChannel(CameraProfileData channel, JSONObject inputSettings, JSONObject recordingSettingsForInput) {
        // Recording stays false unless the entry exists and has a recording key; enabled is true
        // only when the channel's enabled value is exactly 1.
        boolean recording = false;
        if (recordingSettingsForInput != null && recordingSettingsForInput.has("recording")) {
            recording = recordingSettingsForInput.getBoolean("recording");
        }

        return new VideoChannel(
                channel.input,
                EncoderVideoInputUtils.buildInputName(channel, inputSettings),
                channel.enabled == 1,
                channel.getSrcType(),
                channel.src_res,
                recording
        );
    }

    /**
     * Counts distinct viewer names across all viewer entries, so a user watching two streams of
     * this encoder counts once; a WebApplicationException from the viewer resource yields 0.
     */
    private int getViewers() {
        try {
            Set<String> uniqueViewers = new HashSet<>();
            encoderViewerResource.get().forEach(viewer ->
                    viewer.getViewers().forEach(e -> uniqueViewers.add(e.getName())));
            return uniqueViewers.size();

        } catch (WebApplicationException e) {
            return 0;
        }
    }

    private SimpleNodeInfo getServerNode() {
        // Chains session, then the session's server id, then the cluster server record; a miss at
        // any step yields null.
        return controlLookup.getSession(targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER).getName())
                .flatMap(session -> clusterServer.getServer(session.getServer()))
                .map(e -> new SimpleNodeInfo(e.getUuid(), e.getFriendlyName()))
                .orElse(null);
    }

    private String localWifiString(EncoderSettings settings, EncoderCapabilities capabilities) {
        // Without local wifi capability data an empty object is used, whose getBoolean throws
        // JSONException, which the catch turns into Not supported.
        JSONObject localWifi = capabilities.getLocalWifi().orElse(new JSONObject());

        try{
            if (!localWifi.getBoolean("local_wifi_config_supported")) {
                return "Not supported";
            }

            // Version 2 comms settings name the settings key to read; that value is parsed as JSON
            // and its mode mapped, with switched giving Switched, ap giving On, and any other or
            // missing mode giving Off.
            if (capabilities.getCommsSettingVersion() == 2) {
                final String key = localWifi.getString("wifi_comms_setting");
                final JSONObject commsSettings = new JSONObject(settings.getString(key));
                switch (commsSettings.optString("mode").toLowerCase()) {
                    case "switched": return "Switched";
                    case "ap": return "On";
                    default: return "Off";
                }
            } else if (settings.has("lwdl_mode") && !StringUtils.equalsIgnoreCase(settings.getString("lwdl_mode"), "Off")) {
                if (settings.getString("lwdl_mode").toLowerCase().equals("On".toLowerCase())) {
                    return "On";
                } else if (settings.getString("lwdl_mode").toLowerCase().equals("Switched".toLowerCase())) {
                    return "Switched";
                }

                // Any other mode is reported as not supported.
                return "Not supported";
            } else {
                return "Off";
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Problem getting local wifi settings for encoder.");
            return "Not supported";
        }
    }

    /**
     * Counts trigger alarms whose id is non-blank and whose setting of that name is above zero,
     * e.g. ids a, b, c with settings 1, 0, 2 give 2; a JSON error on one entry is logged and
     * skipped while the count continues.
     */
    private int countAlarmTriggers(Optional<JSONArray> triggerAlarms, EncoderSettings settings) {
        int out = 0;

        if (triggerAlarms.isPresent()) {
            JSONArray alarms = triggerAlarms.get();

            for (int i = 0; i < alarms.length(); i++) {
                try {
                    String id;
                    if (StringUtils.isNotBlank(id = alarms.getJSONObject(i).optString("id")) &&
                            settings.getInteger(id) > 0
                            ) {
                        out++;
                    }
                } catch (JSONException e) {
                    Slf4jLoggerManager.getSystemLogger().error("Error parsing encoder config", e);
                }
            }
        }

        return out;
    }
    
    /**
     * Applies up to two independent changes, a password and then a comment, each audited
     * separately, and answers 202 Accepted with the possibly updated principal and its domain.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value =  Permission.PermissionType.EDIT_ENCODER, targetType = TargetedPrincipals.TargetType.ENCODER)
    public Response update(@Context LoginManager loginManager, EncoderInfo data) throws SQLException {
        securityContext.getUserPrincipal();
        RBACPrincipal encoder = targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER);

        // The body cannot target another encoder: a name differing from the path's encoder is
        // rejected before any change is made.
        if (!encoder.getName().equals(data.getName())) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", Collections.singleton("encoder_name_does_not_match"));
        }

        // An empty or null password leaves the login untouched; the audit entry is written only
        // after the password was set successfully.
        if (StringUtils.isNotEmpty(data.getPassword())) {
            try {
                loginManager.setPassword(encoder.getName(), data.getPassword());
            } catch (EVLoginException | RBACAmbiguousIdentifierException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to set encoder password.", e);
                throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "set_password_failed");
            } catch (PasswordValidationException e) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "password_validation_failed", e.getErrors());
            }

            AuditLog.log(AuditLog.AuditLogType.ENCODER_CHANGE, new EncoderChangeMetaData(
                    "SET_PASSWORD",
                    Collections.singleton(encoder),
                    (RBACPrincipal) securityContext.getUserPrincipal(),
                    Optional.ofNullable(request)));
        }

        // A null comment leaves the comment unchanged, but an empty string is applied; the
        // returned principal replaces encoder so the response reflects the new comment.
        if (data.getComment() != null) {
            encoder = encoder.withComment(data.getComment());

            try {
                // The password change above is already applied and is not reverted if this update
                // fails.
                principalManagementProvider.updatePrincipal(encoder);

                AuditLog.log(AuditLog.AuditLogType.ENCODER_CHANGE, new EncoderChangeMetaData(
                        "EDIT_COMMENT",
                        Collections.singleton(encoder),
                        (RBACPrincipal) securityContext.getUserPrincipal(),
                        Optional.ofNullable(request)));
            } catch (RBACModificationFailureException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to update encoder.", e);
                throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "update_encoder_failed");
            }
        }

        return Response.accepted()
                .entity(new RBACPrincipalInfo(
                        encoder,
                        principalManagementProvider.getPrincipal(encoder.getDomain())))
                .build();
    }

    /**
     * Deletes the targeted encoder and answers 204; the domain must exist, otherwise a 404 is
     * raised before any cleanup runs.
     */
    @DELETE
    @RequiresPermission(value =  Permission.PermissionType.DELETE_ENCODER, targetType = TargetedPrincipals.TargetType.ENCODER)
    public Response deleteEncoder(
            @Context Controller controller,
            @Context PrincipalManagementProvider principalManagementProvider) {

        try {
            RBACPrincipal encoder = targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER);

            RBACPrincipal principal = (RBACPrincipal) securityContext.getUserPrincipal();

            // The domain is looked up through the injected field, while the deletion below uses
            // the provider passed as a parameter.
            RBACPrincipal domain = this.principalManagementProvider
                    .getPrincipal(encoder.getDomain())
                    .orElseThrow(() ->
                            RestErrorException.build(Response.Status.NOT_FOUND, "domain_not_found"));

            deleteEncoder(encoder, controller, principalManagementProvider, principal, domain);

            return Response.noContent().build();
        } catch (RBACModificationFailureException |
                StreamException |
                PolicyManagerStorageException |
                PolicyManagerDocumentInUseException e) {
            // Every checked failure from cleanup or principal removal becomes a 500
            // ServerErrorException wrapping the cause.
            throw new ServerErrorException("Failed to delete principal", Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Takes its collaborators, acting principal and domain as arguments instead of reading them
     * from the request; the order is cleanup, principal removal, audit entry, then listener
     * notification.
     */
    public void deleteEncoder(RBACPrincipal encoder, Controller controller, PrincipalManagementProvider principalManagementProvider, RBACPrincipal principal, RBACPrincipal domain) throws RBACModificationFailureException, PolicyManagerStorageException, StreamException, PolicyManagerDocumentInUseException {
        preDelete(controller, encoder, principal);
        principalManagementProvider.deletePrincipal(encoder);

        AuditLog.log(AuditLog.AuditLogType.ENCODER_CHANGE, new EncoderDomainChangeMetaData(
                "DELETE",
                Collections.singleton(encoder),
                domain,
                principal,
                Optional.ofNullable(request)));
        // Listeners are told only after the principal is removed and audited; an exception earlier
        // in the sequence means no notification is sent.
        principalChangeNotifier.onEncoderPrincipalChange(encoder, PrincipalChangeNotifier.ChangeType.REMOVE);
    }

    /**
     * This method houses all logic that should happen before an encoder is deleted
     * @param controller Controller
     * @param encoder The encoder being deleted
     * @param deletingPrincipal The principal that is deleting the encoder
     */
    public void preDelete(Controller controller, RBACPrincipal encoder, RBACPrincipal deletingPrincipal) throws PolicyManagerStorageException, StreamException, PolicyManagerDocumentInUseException {
        // Cleanup runs in sequence and stops at the first exception: streams, login, licence,
        // stored alarms and schedule actions, arming policies, and finally the live control
        // session.
        streamService.deleteAllForEncoder(encoder);
        loginManager.removeLogin(encoder);
        licenceManager.releaseLicence(encoder);

        // Both stores are cleared under the deleting principal's name, using their NoSync delete
        // calls.
        encoderAlarmsStoreManager.deleteAlarmsNoSync(encoder.getName(), deletingPrincipal.getName());
        scheduleActionsStoreManager.deleteAlarmsNoSync(encoder.getName(), deletingPrincipal.getName());

        //Deactivate and remove all alarm arming schedules associated to this encoder
        policyManager.deactivatePolicy(PolicyType.ENCODER_ALARM_ARMING_POLICY, encoder.getUuid());
        // Each arming policy stored for this encoder's UUID is removed after the policy is
        // deactivated.
        for (Policy policy : policyManager.getPolicies(PolicyType.ENCODER_ALARM_ARMING_POLICY, encoder.getUuid())) {
            policyManager.removePolicy(policy);
        }

        // Closing the control session comes last, after the login and licence have already been
        // removed.
        kickEncoder(controller, encoder);
    }

    private void kickEncoder(@Context Controller controller, RBACPrincipal encoder) {
        // Closes the control session by its controlId when the encoder has a session; with no
        // session nothing happens.
        controlLookup.getSession(encoder.getName())
                .map(session -> session.controlId)
                .ifPresent(id -> controller.closeAnyControlSession(id));
    }

    @Path("/move-domain")
    public MoveDomainResource moveDomain(@Context ResourceContext resourceContext) {
        // Builds the move resource for encoder principals, passing the delete and create encoder
        // permissions, and lets initResource inject its context fields.
        return resourceContext.initResource(new MoveDomainResource(
                PrincipalType.Encoder,
                Permission.PermissionType.DELETE_ENCODER,
                Permission.PermissionType.CREATE_ENCODER));
    }

    @Path("/viewers")
    public EncoderViewerResource viewers() {
        return encoderViewerResource;
    }

    /**
     * Returns the capability JSON built from cached component info, or an empty JSON object when
     * there is no cached info or no capabilities can be built from it.
     */
    @Path("/capabilities")
    @GET
    @RequiresPermission(value =  Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
    @Produces(MediaType.APPLICATION_JSON)
    public Response capabilities(@Context Controller controller) {
        JSONObject capabilities = new JSONObject();
        Optional<ComponentInfo> componentInfo = controller.getCachedComponentInfo(targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER).getUuid());

        if (!componentInfo.isPresent()) {
            return Response.ok(capabilities).build();
        }

        // Unlike the main GET, capabilities here are built from the cached component info rather
        // than from the principal.
        Optional<EncoderCapabilities> encoderCapabilities = EncoderCapabilitiesFactory.build(componentInfo.get());
        if (!encoderCapabilities.isPresent()) {
            return Response.ok(capabilities).build();
        }

        capabilities = encoderCapabilities.get().json();
        return Response.ok(capabilities).build();
    }

    @Path("/policies")
    public Class<PolicyResource> policies() {
        return PolicyResource.class;
    }
}
