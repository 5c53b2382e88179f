package com.fennoza.server.controller;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.GenerateDevicePassword;
import com.fennoza.protocol.xml.commands.GetDeepSleepTime;
import com.fennoza.protocol.xml.commands.GetFeatures;
import com.fennoza.protocol.xml.commands.GetLicense;
import com.fennoza.protocol.xml.commands.GetLicenseAllocations;
import com.fennoza.protocol.xml.commands.GetLicenseInfo;
import com.fennoza.protocol.xml.commands.LicenseAllocation;
import com.fennoza.protocol.xml.commands.LicenseInfo;
import com.fennoza.protocol.xml.commands.RequestLicense;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.server.licensing.LicenceEdition;
import com.fennoza.server.licensing.LicenceExtensionEntry;
import com.fennoza.server.licensing.LicenceExtension;
import com.fennoza.server.licensing.LicenceLevel;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.licensing.LicencePool;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.access_control.AccessControlException;
import com.fennoza.server.security.auth.DevicePasswordServiceException;
import com.fennoza.server.session.Session;
import com.fennoza.server.webservices.rest.model.user.DevicePassword;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Base for control connections: routes messages meant for other endpoints, dispatches server-bound
 * commands by name and negotiates the licence for the session's principal.
 */
public abstract class ControlSession extends Session {

    protected ControlID m_id;
    protected ControllerInterface m_controller;
    protected Logger m_sys_log;

    /** Active license for this session */
    protected Licence m_licence;

    private LicenceManager m_licenceManager;
    private List<Message> m_deferred_client_publish;

    {
        // Instance initializer so the deferred publish list exists before any constructor body
        // runs.
        m_deferred_client_publish = new ArrayList<Message>();
    }

    public void handleMessage(Message msg) {
        if (msg.getFrom() != null && msg.getFrom().length() > 0) {
            // Only a non-empty sender is checked; it must equal this session's name exactly or the
            // message is dropped with unknown_error.
            if (!msg.getFrom().equals(m_id.getName())) {
                // Reject messages whose sender doesn't match this session.
                Response r = new Response(msg, "unknown_error");
                m_controller.routeResponse(r);
                return;
            }
        }

        // A null or empty target, or one equal to the server_name property (case-sensitive), is
        // handled locally; anything else is routed onward.
        String servername = Configuration.getProperty("server_name");
        if (msg.getTo() != null &&
            !msg.getTo().equals("") &&
            !msg.getTo().equals(servername)) {

            try {
                // A parse failure here is only logged; routing still goes ahead with the unparsed
                // message.
                msg.createCommand();
            } catch (ParseException e) {
                m_sys_log.warn("Could not parse message.");
            }

            if (m_id == null) {
                m_sys_log.warn("Cannot route " + msg.getCommandName() + " message to: " + msg.getTo() + ". unknown route, id is null.");
                Response r = new Response(msg, "unknown_route");
                m_controller.routeResponse(r);
                return;
            }

            // Answer GetFeatures here, also for encoders that aren't online.
            if (msg.getCommandName().equalsIgnoreCase("get_features")) {
                try {
                    String to = msg.getTo();
                    try {
                        // If the target names a stream, its encoder's name is used instead; an
                        // empty lookup or a StreamException keeps the original target.
                        to = m_controller.getStreamService().encoderNameForStream(msg.getTo()).orElse(to);
                    } catch (StreamException e) {
                        Slf4jLoggerManager.getSystemLogger().warn("Failed to load streams while processing GetFeatures for offline encoder: ", e);
                    }

                    GetFeatures cmd = handleEncoderFeatures(getPrincipalName(), to, msg);
                    // The reply keeps the original target, not the resolved encoder name.
                    Response resp = new Response(cmd, msg.getFrom(), msg.getTo());
                    m_controller.routeResponse(resp);
                } catch (AccessControlException ace) {
                    m_sys_log.warn("Got AccessControlException while trying to process GetFeatures for offline encoder: ", ace);
                    Response resp = new Response(msg, "not_authorized");
                    m_controller.routeResponse(resp);
                } catch (Exception e) {
                    m_sys_log.warn("Got exception while trying to process GetFeatures for offline encoder: ", e);
                    Response resp = new Response(msg, "unknown_error");
                    m_controller.routeResponse(resp);
                }
                return;
            }

            String result = null;
            // routeMessage returns null on success, otherwise an error code that becomes the error
            // of the reply.
            if ((result = m_controller.routeMessage(msg)) != null) {
                m_sys_log.warn("Cannot route {} message to: '{}' error = {}", msg.getCommandName(), msg.getTo(), result);
                try {
                    // Parsed again so the error reply can be built from the command; a parse
                    // failure is logged and the reply is still sent.
                    msg.createCommand();
                } catch (ParseException e) {
                    m_sys_log.warn("Could not parse message in order to send error response", e);
                }
                Response r = new Response(msg, result);
                m_controller.routeResponse(r);
            }

            return;
        }

        try {
            // A CameraLicenceException from these calls is answered with exceeds_camera_license; a
            // ParseException or any other exception is only logged, with no reply.
            filterServerMessage(msg);

            msg.createCommand();
            processMessage(msg);

        } catch (ParseException e) {
            m_sys_log.warn("Could not parse message: " + msg.getCommandName());
        } catch (CameraLicenceException e) {
            m_sys_log.warn("Blocked message - exceeds_camera_licence. msg: " + msg.getCommandName() + " From:  " + msg.getFrom() + " To: " + msg.getTo());
            Response response = new Response(msg.getCommand(), msg.getFrom(), msg.getTo(), "exceeds_camera_license");
            m_controller.routeResponse(response);
        } catch (Exception e) {
            m_sys_log.warn("Could not parse message: " + msg.getCommandName(), e);
        }
    }

    @SneakyThrows
    public void processMessage(Message msg) {

        // Command names are matched exactly and case-sensitively; any name not listed is answered
        // with invalid_command.
        String cmd_name = msg.getCommand().getCommandName();

        if (cmd_name.equals("authenticate")) {
            this.processAuthenticate(msg);
        } else if (cmd_name.equals("get_stream")) {
            this.processGetStream(msg);
        } else if (cmd_name.equals("drop_stream")) {
            this.processDropStream(msg);
        } else if (cmd_name.equals("stream_info")) {
            this.processStreamInfo(msg);
        } else if (cmd_name.equals("camera_control_info")) {
            this.processCameraControlInfo(msg);
        } else if (cmd_name.equals("connection_info")) {
            this.processConnectionInfo(msg);
        } else if (cmd_name.equals("control_info")) {
            this.processControlInfo(msg);
        } else if (cmd_name.equals("component_info")) {
            this.processComponentInfo(msg);
        } else if (cmd_name.equals("get_logs")) {
            Response r = new Response(msg, "not_implemented");
            m_controller.routeResponse(r);
        } else if (cmd_name.equals("get_stastics")) {
            Response r = new Response(msg, "not_implemented");
            m_controller.routeResponse(r);
        } else if (cmd_name.equals("get_settings")) {
            this.processGetSettings(msg);
        } else if (cmd_name.equals("publish")) {
            this.processPublish(msg);
        } else if (cmd_name.equals("unpublish")) {
            this.processUnpublish(msg);
        } else if (cmd_name.equals("update_publish")) {
            this.processUpdatePublish(msg);
        } else if (cmd_name.equals("keep_alive")) {
            this.processKeepAlive(msg);
        } else if (cmd_name.equals("time")) {
            this.processTime(msg);
        } else if (cmd_name.equals("get_encoder_status")) {
            this.processGetEncoderStatus(msg);
        } else if (cmd_name.equals("register_interest")) {
            this.processRegisterInterest(msg);
        } else if (cmd_name.equals("remove_interest")) {
            this.processRemoveInterest(msg);
        } else if (cmd_name.equals("system_event")) {
            this.processSystemEvent(msg);
        } else if (cmd_name.equals("power_save_notify")) {
            this.processPowerSaveNotify(msg);
        } else if (cmd_name.equals("get_archive_bookmarks")) {
            this.processGetBookmarks(msg);
        } else if (cmd_name.equals("add_archive_bookmark")) {
            this.processAddBookmark(msg);
        } else if (cmd_name.equals("delete_archive_bookmark")) {
            this.processDeleteBookmarks(msg);
        } else if (cmd_name.equals("add_camera_preset_info")) {
            this.processAddCameraPresetInfo(msg);
        } else if (cmd_name.equals("get_preset_info")) {
            this.processGetCameraPresetInfo(msg);
        } else if (cmd_name.equals("get_encoder_settings")) {
            this.processGetEncoderSettings(msg);
        } else if (cmd_name.equals("set_encoder_settings")) {
            this.processSetEncoderSettings(msg);
        } else if (cmd_name.equals("get_log_entries")) {
            this.processGetLogEntries(msg);
        } else if (cmd_name.equals("list_activations") || cmd_name.equals("set_activation") || cmd_name.equals("set_nickname")
                || cmd_name.equals("hide_activation")) {

            // These four commands get a deprecated error instead of being processed.
            Response r = new Response(msg, "deprecated");
            this.m_controller.routeResponse(r);

        } else if (cmd_name.equals("operations")) {
            this.processOperations(msg);
        } else if (cmd_name.equals("get_operations_message")) {
            this.processGetOpsMsg(msg);
        } else if (cmd_name.equals("get_operations_message_block")) {
            this.processGetOpsMsgBlock(msg);
        } else if (cmd_name.equals("get_last_operations_message_id")) {
            this.processGetLastOpsMsgId(msg);
        } else if ("rest_api_command".equals(cmd_name)) {
            processRestAPICommand(msg);
        } else if ("hello".equals(cmd_name) || "switch_stream".equals(cmd_name)) {
            // hello and switch_stream are not accepted once the session is running and are
            // rejected by throwing.
            throw new IOException("Invalid Command received: " + cmd_name + ", closing session");
        } else if (cmd_name.equals("goodbye")) {
            this.processGoodbye(msg);
        } else if (cmd_name.equals("get_alarm_actions")) {
            // Alarm queries are accepted without a reply.
        } else if (cmd_name.equals("get_encoders_for_alarm_action")) {
        } else if (cmd_name.equals("get_alarm_actions_for_encoder")) {
        } else if (cmd_name.equals("get_encoders_with_contact_triggers")) {
        } else if (cmd_name.equals("get_license")) {
            this.processGetLicense(msg);
        } else if (cmd_name.equals("get_deep_sleep_time")) {
            this.processGetDeepSleepSettings(msg);
        } else if (cmd_name.equals("request_license")) {
            this.processRequestLicense(msg);
        } else if (cmd_name.equals("get_license_allocations")) {
            this.processGetLicenseAllocations(msg);
        } else if (cmd_name.equals("get_license_info")) {
            this.processGetLicenseInfo(msg);
        } else if (cmd_name.equals("generate_device_password")) {
            this.processGenerateDevicePassword(msg);
        } else {
            Response r = new Response(msg, "invalid_command");
            m_controller.routeResponse(r);
        }

    }

    /**
     * Returns one allocation per licence edition, optionally filtered by class; each count is the
     * free amount in the pool keyed by the edition's product.
     */
    protected void processGetLicenseAllocations(Message incomingMessage) {

        GetLicenseAllocations getLicenseAllocations = (GetLicenseAllocations) incomingMessage.getCommand();

        // State 4 is answered with not_authenticated before any licence data is read.
        if (getState() == 4) {
            Response resp = new Response(incomingMessage, "not_authenticated");
            this.m_controller.routeResponse(resp);
            return;
        }

        final Map<String, LicencePool> pools = m_licenceManager.getAllPools();

        // When no class matches the requested name, fromClassName yields null and every edition is
        // listed.
        final LicenceClass classFilter = LicenceClass.fromClassName(getLicenseAllocations.getLicenseClass());

        Stream<LicenceEdition> stream = Stream.of(LicenceEdition.copyValues());

        if (classFilter != null) {
            stream = stream.filter(licenseDefinition -> licenseDefinition.getLicenceClass().equals(classFilter));
        }

        final List<LicenseAllocation> allocations = stream.map(licenseDefinition -> {

            final LicenseAllocation licenseAllocation = new LicenseAllocation();

            licenseAllocation.setLicenseClass(licenseDefinition.getLicenceClass().getClassName());
            // An edition without a level is sent with a null level name.
            licenseAllocation.setLicenseLevel(licenseDefinition.getLevel() == null ? null : licenseDefinition.getLevel().getLevelName());
            // The UNLICENSED edition is listed without a licence count.
            if (licenseDefinition != LicenceEdition.UNLICENSED) {
                final LicencePool pool = pools.get(licenseDefinition.getProduct());
                licenseAllocation.setLicenseCount(pool.getFree());
            }

            return licenseAllocation;

        }).collect(Collectors.toList());

        getLicenseAllocations.setAllocations(allocations);

        Response resp = new Response(getLicenseAllocations, incomingMessage.getFrom(), incomingMessage.getTo());

        this.m_controller.routeResponse(resp);
    }

    protected void processGetLicenseInfo(Message incomingMessage) {

        GetLicenseInfo getLicenseInfo = (GetLicenseInfo) incomingMessage.getCommand();

        if (getState() == 4) {
            Response resp = new Response(incomingMessage, "not_authenticated");
            this.m_controller.routeResponse(resp);
            return;
        }

        final List<LicenseInfo> licenseDefinitions = new ArrayList<>();

        getLicenseInfo.setInfo(licenseDefinitions);

        for (LicenceEdition definition : LicenceEdition.copyValues()) {
            licenseDefinitions.add(mapLicenceDefinitionToInfo(definition));
        }

        Response resp = new Response(getLicenseInfo, incomingMessage.getFrom(), incomingMessage.getTo());

        this.m_controller.routeResponse(resp);
    }

    protected void processGenerateDevicePassword(Message incomingMessage) {
        GenerateDevicePassword generateDevicePassword = (GenerateDevicePassword) incomingMessage.getCommand();

        // Requires both a state other than 4 and a non-empty custom host id.
        if (getState() == 4 || StringUtils.isEmpty(getCustomHostId())) {
            this.m_controller.routeResponse(new Response(incomingMessage, "not_authenticated"));
            return;
        }

        // Versions are split on commas without trimming, so only an exact "1" element selects
        // version 1; " 1" would not match.
        List<String> versions = Arrays.asList(generateDevicePassword.getSupportedVersions().split(","));
        if (versions.contains("1")) {
            try {
                // The principal's stored SCRAM record is required; without it the reply is
                // server_error and no device password is created.
                ScramPassword scramPassword = AppDataManager.getInstance().getScramPasswordDAO().get(getPrincipal().getUuid());
                if (scramPassword == null) {
                    this.m_controller.routeResponse(
                            new Response(generateDevicePassword, incomingMessage.getFrom(), incomingMessage.getTo(),
                                    "server_error"));
                    return;
                } else {
                    // Generate Encoder Device Password
                    DevicePassword password = this.m_controller.getDevicePasswordService().createPassword(getPrincipal(),
                            getCustomHostId(), "System Generated");
                    // A fresh salt is generated per request; 16 bytes encode to 24 base64
                    // characters including padding.
                    byte[] encoderSalt = PasswordUtils.generateSalt(16);
                    // The SCRAM server key is the secret for encrypting the device password, whose
                    // text is encoded as UTF-8.
                    byte[] key = PasswordUtils.encryptDevicePassword(encoderSalt, scramPassword.getServerKey().toCharArray(),
                            password.getPassword().getBytes("UTF8"));

                    generateDevicePassword.setPassword(Base64.encodeBase64String(key));
                    generateDevicePassword.setSalt(Base64.encodeBase64String(encoderSalt));
                    generateDevicePassword.setId(password.getPasswordId());
                    this.m_controller.routeResponse(new Response(generateDevicePassword, incomingMessage.getFrom(),
                            incomingMessage.getTo()));
                }

            } catch (UnsupportedEncodingException | DevicePasswordServiceException e) {
                this.m_controller.routeResponse(
                        new Response(generateDevicePassword, incomingMessage.getFrom(), incomingMessage.getTo(),
                                "server_error"));
            } catch (RuntimeException e) {
                this.m_controller
                        .routeResponse(new Response(generateDevicePassword, incomingMessage.getFrom(),
                                incomingMessage.getTo(), "server_error"));
            }
        } else {
            this.m_controller
                    .routeResponse(new Response(generateDevicePassword, incomingMessage.getFrom(), incomingMessage.getTo(),
                            "no_supported_version"));
        }

    }

    protected LicenseInfo mapLicenceDefinitionToInfo(final LicenceEdition licenseEdition) {

        final LicenseInfo info = new LicenseInfo();

        info.setLicenseClass(licenseEdition.getLicenceClass().getClassName());
        info.setLicenseLevel(licenseEdition.getLevel() == null ? null : licenseEdition.getLevel().getLevelName());
        info.setRestrictions(licenseEdition.getSettings());
        // Every extension the edition supports is listed with the count "0", since no licence is
        // assigned at this point.
        info.setExtensions(Stream.of(LicenceExtension.getAll()).filter(ext -> ext.supports(licenseEdition))
                .collect(Collectors.toMap(LicenceExtension::name, ext -> Integer.toString(0))));

        return info;
    }

    protected void processRequestLicense(Message incomingMessage) {

        RequestLicense requestLicense = (RequestLicense) incomingMessage.getCommand();

        if (getState() == 4) {
            this.m_controller.routeResponse(new Response(incomingMessage, "not_authenticated"));
            return;
        }

        // A session that already holds a licence of any class other than UNLICENSED is refused
        // with license_conflict before the request is examined.
        if (m_licence != null && m_licence.getEdition().getLicenceClass() != LicenceClass.UNLICENSED) {
            this.m_controller.routeResponse(new Response(incomingMessage, "license_conflict"));
            return;
        }

        final LicenceClass requestedClass = LicenceClass.fromClassName(requestLicense.getLicenseClass());
        if (requestedClass != null) {

            // The licence is marked as checked as soon as the class is recognised, even when
            // allocation below then fails.
            setLicenceChecked(true);

            final LicenceLevel level = LicenceLevel.fromLevelName(requestLicense.getLicenseLevel());

            // Attempt to determine the LicenceEdition.
            final LicenceEdition definition;
            try {
                definition = LicenceEdition.fromTypes(requestedClass, level);
            } catch (Exception ex) {
                this.m_controller.routeResponse(new Response(incomingMessage, "license_allocation_failed"));
                return;
            }

            final int count = requestLicense.getLicenseCount();

            // Parse requested extensions from the incoming message.
            final LicenceExtensionEntry[] requestedExtensions
                    = requestLicense.getLicenceExtensions().entrySet().stream()
                            .map(entry -> entry.getKey() + ":" + entry.getValue())
                            .map(LicenceExtensionEntry::parse)
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .toArray(LicenceExtensionEntry[]::new);

            if (m_licenceManager.assignLicence(m_principal, definition, count, requestedExtensions)) {

                // After a successful assignment the licence is reloaded from storage rather than
                // built from the request, so the session holds whatever the manager stored.
                final Licence assignment = LicenceManager.loadAssignment(m_principal.getUuid());

                setLicence(assignment);

                final Response response = new Response(requestLicense, incomingMessage.getFrom(), incomingMessage.getTo());
                this.m_controller.routeResponse(response);
                licenceAllocated();
                return;
            } else {
                // On failure the stored assignment is still reloaded, so m_licence reflects
                // storage, possibly null or UNLICENSED.
                final Licence not_assigned = LicenceManager.loadAssignment(m_principal.getUuid());
                setLicence(not_assigned);
                this.m_controller.routeResponse(new Response(incomingMessage, "license_allocation_failed"));
                return;
            }

        } else {
            // An unrecognised or missing class also gets license_conflict, after the stored
            // assignment has been loaded into the session.
            Licence not_assigned = LicenceManager.loadAssignment(m_principal.getUuid());
            setLicence(not_assigned);
            this.m_controller.routeResponse(new Response(incomingMessage, "license_conflict"));
        }
    }

    /**
     * Review the expected and actual license of this device and take suitable action.
     * 
     * @param incomingMessage the incoming response containing the expected license
     */
    @SneakyThrows
    protected void processGetLicense(Message incomingMessage) {

        Slf4jLoggerManager.getSystemLogger().warn("Get license request for {}", incomingMessage.getFrom());

        // Encoder's expectation
        final GetLicense getLicense = (GetLicense) incomingMessage.getCommand();

        if (getState() == 4) {
            Response resp = new Response(incomingMessage, "not_authenticated");
            this.m_controller.routeResponse(resp);
            Slf4jLoggerManager.getSystemLogger().warn("Can't get license for {} NOT_AUTHENTICATED", incomingMessage.getFrom());
            return;
        }

        // Every get_license replaces the session licence with the stored assignment, discarding
        // whatever the session held before.
        m_licence = LicenceManager.loadAssignment(m_principal.getUuid());
        LicenceClass expectedClass = LicenceClass.fromClassName(getLicense.getLicenseClass());

        Slf4jLoggerManager.getSystemLogger().info("Expected license for {} {} {}", incomingMessage.getFrom(), getLicense.getLicenseClass(), expectedClass);

        // A missing or unknown class is treated as UNLICENSED, and that is what gets stored as the
        // expected class.
        if (expectedClass == null) {
            expectedClass = LicenceClass.UNLICENSED;
        }
        LicenceManager.storeExpectedClass(m_principal.getUuid(), expectedClass);

        // Store supported extensions.
        Set<LicenceExtension> supportedExtensions = getEncoderCapabilities(this)
                .map(EncoderCapabilities::getSupportedExtensions)
                .orElse(Collections.emptySet());

        try {
            m_licenceManager.setSupportedExtensions(m_principal.getUuid(),
                    supportedExtensions);
        } catch (SQLException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Can't get license for {} failed to set supported extensions", incomingMessage.getFrom());
            // A storage failure aborts the request with no response to the sender; the exception
            // escapes through @SneakyThrows.
            throw new SystemEventProcessException("Failed to set supported extensions", ex);
        }

        // No provisioned license. Where the class allows it, attempt to
        // obtain one automatically.
        if (m_licence == null || m_licence.getEdition().getLicenceClass() == LicenceClass.UNLICENSED) {

            Slf4jLoggerManager.getSystemLogger().warn("No license assigned for {} {}", incomingMessage.getFrom(), m_licence);

            // Auto-assignment is tried only for classes where isMultiple() holds, using the
            // edition's own licence count.
            if (expectedClass.isMultiple()) {

                Slf4jLoggerManager.getSystemLogger().warn("Auto assigning {} to {}", expectedClass, incomingMessage.getFrom());

                final LicenceEdition definition = expectedClass.getEdition();
                final int count = definition.getLicenceCount();
                if (m_licenceManager.assignLicence(m_principal, definition, count)) {
                    Slf4jLoggerManager.getSystemLogger().warn("Assign license for {} success", incomingMessage.getFrom());
                    m_licence = LicenceManager.loadAssignment(m_principal.getUuid());
                } else {
                    Slf4jLoggerManager.getSystemLogger().warn("Assign license for {} failed", incomingMessage.getFrom());
                }

            } else {
                Slf4jLoggerManager.getSystemLogger().warn("Can't auto assign {} to {}", expectedClass, incomingMessage.getFrom());
            }

            // Review license
            if (m_licence == null || m_licence.getEdition().getLicenceClass() == LicenceClass.UNLICENSED) {

                // Still not licensed. Send back not_licensed response
                this.m_controller.routeResponse(new Response(incomingMessage, "not_licensed"));

                // Raise SE_ENCODER_UNLICENCED and put the encoder into maintenance mode.
                final SystemEvent se = new SystemEvent();
                se.setType(SystemEvent.SystemEventType.SE_ENCODER_UNLICENCED);
                se.setTime(System.currentTimeMillis());
                se.setSource(getID().getName());
                se.setDomain(m_id.getDomainUUID());
                se.addParam("maintenance", "true");

                // licenceAllocated is not called on this path, so deferred publish notifications
                // stay queued.
                handleSystemEvent(se);

                Slf4jLoggerManager.getSystemLogger().warn("Encoder not licensed {}", incomingMessage.getFrom());
                return;
            }
        }

        Slf4jLoggerManager.getSystemLogger().info("License checked for {}", incomingMessage.getFrom());

        // Reached only with a non-null licence whose class is not UNLICENSED.
        setLicenceChecked(true);

        // A provisioned class that differs from the expected one gets license_conflict plus a
        // maintenance system event, and licenceAllocated is not called.
        if (m_licence.getEdition().getLicenceClass() != expectedClass) {

            m_sys_log.warn("Encoder '{}' requested a licence class other than provisioned class: requested: {}, provisioned: {}",
                    (m_principal == null ? "(null)" : m_principal.getName()), expectedClass, m_licence.getEdition().getLicenceClass());

            this.m_controller.routeResponse(new Response(incomingMessage, "license_conflict"));

            final SystemEvent se = new SystemEvent();
            se.setType(SystemEvent.SystemEventType.SE_ENCODER_LICENCE_CONFLICT);
            se.setTime(System.currentTimeMillis());
            se.setSource(getID().getName());
            se.setDomain(m_id.getDomainUUID());
            se.addParam("maintenance", "true");
            handleSystemEvent(se);

        } else {

            // Unsupported provisioned extensions are only logged; the licence is still returned
            // and allocation proceeds.
            if (!supportedExtensions.containsAll(m_licence.getExtensions())) {
                m_sys_log.warn("Encoder '{}' provisioned a licence with extensions {} but only supports {}",
                        m_principal.getName(), m_licence.getExtensions().toString(), supportedExtensions);
            }

            getLicense.setLicenseInfo(mapLicenceInfo(m_licence));
            this.m_controller.routeResponse(new Response(getLicense, incomingMessage.getFrom(), incomingMessage.getTo()));
            licenceAllocated();
        }
    }

    /**
     * Runs after a licence is granted: requests settings and alarm rules, then replays each queued
     * publish notification once and clears the queue so a later call does not repeat them.
     */
    private void licenceAllocated() {

        // take steps following the license check
        sendGetSettings();
        sendGetAlarmRules();

        if (m_deferred_client_publish != null) {
            m_deferred_client_publish.forEach(m -> notifyClientsOfPublishEvent(m));
            m_deferred_client_publish.clear();
        }
    }

    protected void processGetDeepSleepSettings(Message incomingMessage) {
        GetDeepSleepTime getDeepSleepTime = (GetDeepSleepTime) incomingMessage.getCommand();

        if (getState() == 4) {
            this.m_controller.routeResponse(new Response(incomingMessage, "not_authenticated"));
            return;
        }

        // The remaining deep-sleep time is looked up for this session's principal.
        getDeepSleepTime
                .setRemainingTime(AppDataManager.getInstance().getDeepSleepController().getRemainingSleepTime(m_principal));

        Response deepResponse = new Response(getDeepSleepTime, incomingMessage.getFrom(), incomingMessage.getTo());
        this.m_controller.routeResponse(deepResponse);
    }

    private LicenseInfo mapLicenceInfo(Licence licence) {
        LicenseInfo info = new LicenseInfo();
        info.setLicenseClass(licence.getEdition().getLicenceClass().getClassName());
        info.setLicenseLevel(licence.getEdition().getLevel() == null ? null : licence.getEdition().getLevel().getLevelName());
        info.setLicenseCount(licence.getCount());
        info.setRestrictions(licence.getSettings());
        // Keys come from each entry's extension key and counts are sent as decimal strings, e.g.
        // count 3 becomes "3"; Collectors.toMap throws IllegalStateException if two entries share
        // a key.
        info.setExtensions(licence.getExtensions()
                .stream()
                .collect(Collectors.toMap(
                        entry -> entry.getExtension().getKey(),
                        entry -> Integer.toString(entry.getCount()))));

        return info;
    }

    private void processCamsMessage(Message incomingMessage) {

        RestApiCommand cmd = (RestApiCommand) incomingMessage.getCommand();

        // The REST API command is passed to the controller as is.
        m_controller.sendMessageToCams(this, cmd);

    }

}
