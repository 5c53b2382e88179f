/*
 * Bridges the server to a remote CAMS service through two server-sent-event broadcast streams and
 * REST calls. Once connect has opened the notification and command streams, each incoming
 * notification is expanded from user or group names to users. It is sent to their live connections
 * and, when new, fanned out as SMS, email and push messages to the recipients listed in each
 * user's configuration document. Bulk state updates are split per user and given a per-user
 * summary, and incoming commands become routed events or messages. Outgoing REST commands run on
 * the shared executor, are answered back to the sender and, when tied to a stored event, are
 * recorded and retried through the retry queue; the started flag set by connect gates the
 * queueing, email, SMS and push-registration entry points.
 */
package com.fennoza.server.cams;

import com.digitalbarriers.cams.action.notifier.EmailNotifier;
import com.digitalbarriers.cams.db.entity.Attachment;
import com.digitalbarriers.cams.web.dto.BulkStateUpdate;
import com.digitalbarriers.cams.web.dto.ContactNotifications;
import com.digitalbarriers.cams.web.dto.NotificationSummary;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.ms.api.amazonsns.core.AmazonSNSEndpoint;
import com.digitalbarriers.ms.api.amazonsns.requests.AmazonSNSMessage;
import com.digitalbarriers.ms.api.amazonsns.requests.AmazonSNSRegistration;
import com.digitalbarriers.ms.api.amazonsns.requests.AmazonSNSUpdateRegistration;
import com.digitalbarriers.ms.api.email.EmailMessage;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.Notification;
import com.fennoza.protocol.xml.commands.PTZControl;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.server.cams.data.CAMSNotification;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.cams.data.CommandMessage;
import com.fennoza.server.cams.data.SMSMessage;
import com.fennoza.server.configuration.MobileDeviceConfigurationManager;
import com.fennoza.server.configuration.user.UserConfiguration;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.controller.EncoderEventsManager;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.logger.model.beans.ExternalMessageMetaData;
import com.fennoza.utils.tuple.Tuple2;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.sse.InboundEvent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamsComms {

    /**
     * Token built once in the constructor for the SYSTEM principal with its CAMS permissions; it
     * is used to read user configuration and mobile device documents while fanning out
     * notifications.
     */
    private String systemJWT;

    /**
     * Maps the command name carried by an incoming command message to the class that
     * handleCommandEvent instantiates through its no-argument constructor; only the "PtzControl"
     * name is registered.
     */
    private static final Map<String, Class<? extends Command>> COMMAND_LOOKUP = new HashMap<>();
    static {
        COMMAND_LOOKUP.put("PtzControl", PTZControl.class);
    }

    private final ControllerInterface m_controller;
    private final CamsScheduledExecutor m_executor;
    private final ObjectMapper m_json_mapper;
    /**
     * Re-submits failed event commands; its callback feeds back into the private queueCommand with
     * an empty sender, so retries never produce a reply on success.
     */
    private final SystemEventRetryQueue m_retry_queue;

    /**
     * Both listeners stay null until connect runs, which is why disconnect checks them before use.
     */
    private SSEClientLoop m_notificationsListener;
    private SSEClientLoop m_commandListener;
    private final EncoderEventsManager m_events_manager;
    private final CamsRestClient m_cams_client;
    /**
     * Set only by connect; read from executor threads as well as callers, hence atomic. While
     * false, outgoing email, SMS, requests and commands are dropped or refused.
     */
    private final AtomicBoolean m_started = new AtomicBoolean(false);

    private final CamsPermissions m_cams_permissions;
    private final AccessControlProvider m_acp;
    private final PrincipalManagementProvider m_pmp;
    private final JWTManager m_jwt_manager;
    private final ServerSettingDAO serverSettings;



    public CamsComms(CamsScheduledExecutor executor, ControllerInterface controller, EncoderEventsManager events_manager,
                     CamsRestClient cams_client, AccessControlProvider acp, PrincipalManagementProvider pmp,
                     JWTManager jwtManager, ServerSettingDAO serverSettings) {
        m_executor = executor;
        m_controller = controller;
        m_events_manager = events_manager;
        m_cams_client = cams_client;
        // The json.org and JDK 8 modules let notifications holding JSONObject metadata and
        // Optional fields serialise into the Notification payload.
        m_json_mapper = new ObjectMapper().registerModules(new JsonOrgModule(), new Jdk8Module());
        // Retry callback: the event id arrives untyped and is widened to long so it matches the
        // private queueCommand overload with an empty sender.
        m_retry_queue = new SystemEventRetryQueue((retryCommand, eventId, principalName) -> {
            queueCommand(retryCommand, (long) eventId, principalName);
        }, m_events_manager::getEvents, m_executor);
        m_started.set(false);
        m_acp = acp;
        m_pmp = pmp;

        m_cams_permissions = new CamsPermissions(m_acp, m_pmp);
        m_jwt_manager = jwtManager;
        // The token carries SYSTEM's CAMS permission claims; the last argument is passed through
        // to the JWT manager unchanged.
        systemJWT = m_jwt_manager.createJWTFromClaims(m_cams_permissions.createCamsPermissions("SYSTEM"), RBACPrincipal.SYSTEM.getName(), 5.256E07F);

        this.serverSettings = serverSettings;
    }

    /**
     * Opens one loop per broadcast path and hands each event to its handler; returns true without
     * checking whether either stream connected.
     */
    private boolean connectBroadcastListeners(){
        m_notificationsListener = new SSEClientLoop(m_cams_client, "/notification/broadcast");
        m_notificationsListener.loopForEvents(this::onNotificationEvent);

        m_commandListener = new SSEClientLoop(m_cams_client, "/command/broadcast");
        m_commandListener.loopForEvents(this::onCommandEvent);
        return true;
    }


    /**
     * Order matters: the listeners start first, then the started flag is raised so queued work is
     * accepted, then the retry queue starts and is serviced once, 30 seconds later. The return
     * value is the flag just set.
     */
    public boolean connect() {
        connectBroadcastListeners();
        m_started.set(true);
        m_retry_queue.start();
        m_executor.schedule(() -> { m_retry_queue.service(); }, 30000, TimeUnit.MILLISECONDS);
        return m_started.get();
    }

    /**
     * Stops both event streams and then the shared executor, so work still queued for email, SMS
     * or commands is interrupted rather than drained.
     */
    public void disconnect() {
        if (m_commandListener != null) m_commandListener.disconnect();
        if (m_notificationsListener != null) m_notificationsListener.disconnect();
        if (m_executor != null) m_executor.shutdownNow();
    }

    public void onNotificationEvent(InboundEvent inboundEvent) {
        // The debug guard avoids reading the event body as a string when debug output is off.
        if (Slf4jLoggerManager.getSystemLogger().isDebugEnabled())
            Slf4jLoggerManager.getSystemLogger().debug("Got event from CAMS: {} {}", inboundEvent.getName(), inboundEvent.readData(String.class));
        // "Notification" and "NotificationUpdated" share one handler and differ only in the
        // updated flag, which limits updates to connected clients.
        switch (inboundEvent.getName()) {
            case "Notification": {
                CAMSNotification notification = inboundEvent.readData(CAMSNotification.class);
                handleNotificationEvent(notification, false);
                break;
            }
            case "NotificationUpdated": {
                CAMSNotification notification = inboundEvent.readData(CAMSNotification.class);
                handleNotificationEvent(notification, true);
                break;
            }
            case "BulkStateUpdate": {
                BulkStateUpdate update = inboundEvent.readData(BulkStateUpdate.class);
                handleBulkNotificationEvent(update);
                break;
            }
            default: {
                // Unknown event names are logged with their raw body and otherwise ignored.
                Slf4jLoggerManager.getSystemLogger().warn("Got unknown event from CAMS: " + inboundEvent.getName()
                        + "; '" + inboundEvent.readData(String.class) + "'");
            }
        }
    }

    public void onCommandEvent(InboundEvent inboundEvent) {
        // Only events named "Command" are acted on; any other name is logged with its raw body.
        if (Slf4jLoggerManager.getSystemLogger().isDebugEnabled())
            Slf4jLoggerManager.getSystemLogger().debug("Got Command from CAMS: {} {}", inboundEvent.getName(), inboundEvent.readData(String.class));
        switch (inboundEvent.getName()) {
            case "Command": {
                CommandMessage commandMessage = inboundEvent.readData(CommandMessage.class);
                handleCommandEvent(commandMessage);
                break;
            }
            default: {
                Slf4jLoggerManager.getSystemLogger().warn("Got unknown Command from CAMS: " + inboundEvent.getName()
                        + "; '" + inboundEvent.readData(String.class) + "'");
            }
        }
    }

    /**
     * Turns a command message into a routed protocol object: the command name picks a class from
     * COMMAND_LOOKUP, the type "Event" wraps it as an EventWrapper for routeEvent, and the type
     * "Message" wraps it as a Message for routeMessage; any other type builds the command but
     * routes nothing.
     */
    protected void handleCommandEvent(CommandMessage commandMessage) {
        try {
            String type = commandMessage.getCommandType();
            String destination = commandMessage.getDestination();
            String commandString = commandMessage.getCommandName();
            Map commandParams = commandMessage.getParams();

            Class commandClass = COMMAND_LOOKUP.get(commandString);
            Command command = (Command) commandClass.newInstance();
            if (type.equals("Event")) {
                EventWrapper event = new EventWrapper(command);
                event.setTo(destination);
                m_controller.routeEvent(event);
            }
            else if (type.equals("Message")) {
                Message message = new Message(command);
                message.setTo(destination);
                if (command instanceof PTZControl) {
                    try {
                        // A PTZ command needs five raw bytes taken from the integer params Byte0
                        // to Byte4. byteValue keeps only the low 8 bits, so a param of 200 becomes
                        // -56 and 255 becomes -1.
                        byte[] b = new byte[5];
                        b[0] = (Byte.valueOf(((Integer) commandParams.get("Byte0")).byteValue()));
                        b[1] = (Byte.valueOf(((Integer) commandParams.get("Byte1")).byteValue()));
                        b[2] = (Byte.valueOf(((Integer) commandParams.get("Byte2")).byteValue()));
                        b[3] = (Byte.valueOf(((Integer) commandParams.get("Byte3")).byteValue()));
                        b[4] = (Byte.valueOf(((Integer) commandParams.get("Byte4")).byteValue()));
                        ((PTZControl) command).setCommandStructure(b);
                    }
                    catch (Exception e) {
                        // A missing or non-integer byte param lands here; the stack trace is
                        // printed and the message is still routed below.
                        e.printStackTrace();
                    }
                }
                m_controller.routeMessage(message);


            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

    }

    /*
    Returns a flattened, resolved view of a name, which may refer to a user, group, or none
        none returns the empty Set
        users return themselves
        groups are checked for any constituent users (subgroups are not flattened)
     */
    private Set<RBACPrincipal> expand(String namesString) {
        // Wraps the single name in a list so both overloads share the lookup; a null name still
        // reaches getPrincipal as one entry.
        return expand(Collections.singletonList(namesString));
    }

    private Set<RBACPrincipal> expand(List<String> namesList) {
        if (namesList == null) {
            // A null recipient list means no one is notified, rather than an error.
            return Collections.emptySet();
        }

        return namesList.stream()
                .flatMap(name -> {
                    // Names with no known principal resolve to an empty Optional and contribute
                    // nothing.
                    Optional<RBACPrincipal> principle = m_pmp.getPrincipal(name);
                    return principle.<Stream<RBACPrincipal>>map(pp -> {
                        switch (pp.getType()) {
                            case Group:
                                return m_pmp.getMembers(pp).stream()
                                        .filter(p -> p.getType().equals(PrincipalType.User));
                            case User:
                                return Stream.of(pp);
                            default:
                                return Stream.empty();
                        }
                    }).orElseGet(Stream::empty);
                })
                .collect(Collectors.toSet());
    }

    /**
     * Delivers one notification to every user it expands to. Each user first gets it on all live
     * connections; for a new notification the user's configuration document then supplies
     * alarm-enabled phone numbers, email addresses and push devices, each channel only when
     * switched on in server settings. Recipients are gathered per channel so that one audit and
     * access log entry per channel is written after the loop.
     */
    protected void handleNotificationEvent(CAMSNotification notification, boolean updated) {
        // SMS counts as enabled when either of the two SMS gateway configurations is enabled.
        boolean smsEnabled = serverSettings.getCardboardFishConfig().isEnabled() || serverSettings.getSmppConfig().isEnabled();
        boolean emailEnabled = serverSettings.getMailConfig().isEnabled();
        boolean pushMessagingEnabled = serverSettings.getPushMessagingEnabled();

        try {
            // Serialised once and reused for every principal; a serialisation failure skips all
            // delivery and logging for this notification.
            Notification XNotification = new Notification(m_json_mapper.writeValueAsString(notification));
            Set<RBACPrincipal> expandedNotifyList = expand(notification.getToList());
            Set<String> pushSent = new HashSet<>();
            Set<String> emailsSent = new HashSet<>();
            Set<String> texstSent = new HashSet<>();
            for (RBACPrincipal principal : expandedNotifyList) {

                List<ControlID> connectionIDs = m_controller.getControlLookup().getControlIDs(principal);
                // Live delivery happens for every principal, before the updated check and whether
                // or not a configuration document exists.
                m_controller.sendNotification(connectionIDs, XNotification);

                // Updated notifications only go to connected clients; push, email and SMS are skipped.
                if (updated) continue;

                String principalUUID = principal.getUuid().toString();
                Optional<Document<UserConfiguration>> userConfig = m_controller.getUserConfigurationManager().retrieveDocument(principalUUID, systemJWT);

                // optString yields "" when the key is missing, and "" is also used without
                // metadata, so nothing is appended in those cases. With content "Door open" and
                // short id "R7", the SMS text is "Door openR7" and the email body is "Door open",
                // a newline, "Alert: R7".
                String shortID = notification.getMetaData()
                        .map(info -> info.optString("meta_rule_short_id"))
                        .orElse("");

                // A principal without a stored configuration document receives only the live
                // notification.
                if (userConfig.isPresent()) {
                    UserConfiguration userData = userConfig.get().getDocumentContent();

                    if (smsEnabled) {
                        Set<String> alarmNumbers = new HashSet<>();

                        // A missing phone list is treated as empty, so the loop simply does not
                        // run.
                        JSONArray phoneData = Optional.ofNullable(userData.getPhoneData()).orElseGet(JSONArray::new);
                        for (int i = 0; i < phoneData.length(); i++) {
                            JSONObject phoneEntry = phoneData.optJSONObject(i);

                            // Entries that are not JSON objects are skipped rather than failing
                            // the whole list.
                            if (phoneEntry == null) continue;

                            if (phoneEntry.optBoolean("enabledForAlarms", false)) {
                                if (phoneEntry.has("number")) {
                                    // optString with a null default skips an entry whose number is
                                    // JSON null; the set drops duplicate numbers for this user.
                                    Optional.ofNullable(phoneEntry.optString("number", null)).map(alarmNumbers::add);
                                }
                            }
                        }

                        if (alarmNumbers.size() > 0) {
                            sendSMSs(alarmNumbers, notification.getContent() + shortID);
                            // Recorded across all principals for the single SMS audit entry after
                            // the loop.
                            texstSent.addAll(alarmNumbers);
                        }
                    }

                    if (emailEnabled) {
                        Set<String> alarmEmails = new HashSet<>();

                        // Same filtering as phones: object entries with enabledForAlarms true and
                        // an "address" key; a JSON null address is skipped.
                        JSONArray emailData = Optional.ofNullable(userData.getEmailData()).orElseGet(JSONArray::new);
                        for (int i = 0; i < emailData.length(); i++) {
                            JSONObject emailEntry = emailData.optJSONObject(i);

                            if (emailEntry == null) continue;

                            if (emailEntry.optBoolean("enabledForAlarms", false)) {
                                if (emailEntry.has("address")) {
                                    Optional.ofNullable(emailEntry.optString("address", null)).map(alarmEmails::add);
                                }
                            }
                        }

                        if (alarmEmails.size() > 0) {
                            List<Attachment> attachments = notification.getAttachments();
                            // Null attachments are filtered out; each remaining one references the
                            // stored attachment by id rather than carrying its bytes, and is
                            // marked base64 for the email service.
                            List<com.digitalbarriers.ms.api.email.Attachment> attachmentList = attachments.stream()
                                    .filter(Objects::nonNull)
                                    .map(a -> {
                                        com.digitalbarriers.ms.api.email.Attachment attachment = new com.digitalbarriers.ms.api.email.Attachment();
                                        attachment.setMimeType(a.getMimeType());
                                        attachment.setBodyObjectRef(a.getId());
                                        attachment.setName(a.getName());
                                        attachment.setEncoding("base64");
                                        return attachment;
                                    })
                                    .collect(Collectors.toList());
                            // One email per user goes to all of that user's alarm addresses
                            // together.
                            sendEmails(alarmEmails.toArray(new String[0]), notification.getSubject(),
                                    notification.getContent() + "\nAlert: " + shortID, attachmentList);
                            emailsSent.addAll(alarmEmails);
                        }
                    }

                    if (pushMessagingEnabled) {
                        List<String> pushEndpoints = new ArrayList<>();

                        JSONArray pushData = Optional.ofNullable(userData.getPushData()).orElseGet(JSONArray::new);
                        for (int i = 0; i < pushData.length(); i++) {
                            JSONObject deviceLink = pushData.optJSONObject(i);

                            if (deviceLink == null) continue;

                            if (deviceLink.optBoolean("enabledForAlarms", false)) {
                                if (deviceLink.has("deviceId")) {
                                    // A device only receives the push when its metadata names this
                                    // principal as last_user, so a device handed to another user
                                    // is skipped even if still listed here.
                                    m_controller.getMobileDeviceConfigurationManager()
                                            .getDevice(deviceLink.optString("deviceId"), systemJWT)
                                            .ifPresent(deviceDocument -> {
                                                MobileDeviceConfigurationManager.MobileDeviceConfiguration deviceConfig = deviceDocument.getDocumentContent();

                                                if (deviceDocument.getMetadata().has("last_user")) {
                                                    String lastUserUUID = deviceDocument.getMetadata().optString("last_user");
                                                    if (StringUtils.isNotEmpty(lastUserUUID)) {
                                                        // UUID.fromString parses the stored last_user value;
                                                        // an empty value is filtered out just above.
                                                        UUID uuid = UUID.fromString(lastUserUUID);

                                                        if (principal.getUuid().equals(uuid)) {
                                                            pushEndpoints.add(deviceConfig.endpoint);
                                                        }
                                                    }
                                                }
                                            });
                                }
                            }
                        }

                        if (pushEndpoints.size() > 0) {
                            sendPush(pushEndpoints, notification);
                            // Unlike email and SMS, the push audit records the principal's name
                            // rather than the endpoints.
                            pushSent.add(principal.getName());
                        }
                    }
                }
            }
            String msgData;
            // A maintenance value of 0 selects the maintenance template filled with the events'
            // string form, or with "" when there are none; any other value selects the alarm
            // template filled with the notification id.
            if (notification.getMaintenance() == 0) {
                if (notification.getEvents() != null && notification.getEvents().size() > 0) {
                    msgData = ExternalMessageMetaData.sourceMaintenanceString.replace("EVENT_TYPE", notification.getEvents().toString());
                }
                else {
                    msgData = ExternalMessageMetaData.sourceMaintenanceString.replace("EVENT_TYPE", "");
                }

            }
            else {
                msgData = ExternalMessageMetaData.sourceAlarmString.replace("EVENT_TYPE", Long.toString(notification.getId()));
            }

            // RULE_TITLE is replaced only when metadata exists; a missing rule_title key yields ""
            // from optString.
            if (notification.getMetaData().isPresent()) {
                String ruleTitle = notification.getMetaData().get().optString("rule_title");
                msgData = msgData.replace("RULE_TITLE", ruleTitle);
            }

            // Each channel is audited only when at least one recipient was reached, with the same
            // message text in the audit log and the access log.
            if (!pushSent.isEmpty()) {
                AuditLog.log(AuditLog.AuditLogType.EXTERNAL_MESSAGE_SENT, new ExternalMessageMetaData(new ArrayList<>(pushSent), "PUSH", msgData));
                LogHelper.LogEntryToAccessLog(RBACPrincipal.SYSTEM.getName(), null, "PUSH", AccessLogInfo.AccessLogAction.EXTERNAL_MESSAGE_SENT, msgData, pushSent.toString());
            }
            if (!emailsSent.isEmpty()) {
                AuditLog.log(AuditLog.AuditLogType.EXTERNAL_MESSAGE_SENT, new ExternalMessageMetaData(new ArrayList<>(emailsSent), "EMAIL", msgData));
                LogHelper.LogEntryToAccessLog(RBACPrincipal.SYSTEM.getName(), null, "EMAIL", AccessLogInfo.AccessLogAction.EXTERNAL_MESSAGE_SENT, msgData, emailsSent.toString());
            }
            if (!texstSent.isEmpty()) {
                AuditLog.log(AuditLog.AuditLogType.EXTERNAL_MESSAGE_SENT, new ExternalMessageMetaData(new ArrayList<>(texstSent), "SMS", msgData));
                LogHelper.LogEntryToAccessLog(RBACPrincipal.SYSTEM.getName(), null, "SMS", AccessLogInfo.AccessLogAction.EXTERNAL_MESSAGE_SENT, msgData, texstSent.toString());
            }

        } catch (JsonProcessingException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to generate TVI Notification message.", e);
        }
    }

    /**
     * Splits a bulk state change so each user sees only the contact notifications addressed to
     * them. For contacts A naming user u1 and G naming a group of u1 and u2, u1 receives both A
     * and G, and u2 receives G, each copy carrying the same from and to states.
     */
    protected void handleBulkNotificationEvent(BulkStateUpdate update) {
        Map<RBACPrincipal, BulkStateUpdate> splitUpdates = new HashMap<>();
        for(ContactNotifications contact : update.getContactNotifications()){
            for (RBACPrincipal principal : expand(contact.getContact())){
                // The first contact for a principal creates that principal's own update with an
                // empty list; later contacts append to the same list.
                splitUpdates.computeIfAbsent(principal, p -> {
                    BulkStateUpdate newUpdate = new BulkStateUpdate();
                    newUpdate.setFromState(update.getFromState());
                    newUpdate.setToState(update.getToState());
                    newUpdate.setContactNotifications(new ArrayList<>());
                    return newUpdate;
                }).getContactNotifications().add(contact);
            }
        }

        splitUpdates.entrySet().forEach(e -> {
            try {

                BulkStateUpdate updateWithSummary = e.getValue();
                RBACPrincipal locationToSend = e.getKey();

                // The summary is fetched as the target principal, so each user's update carries
                // their own view; a non-2xx reply means that user gets no update at all.
                Response responseFromCamsServer = m_cams_client.processRequest("GET", "/notification/summary", null, null, locationToSend.getName(), null);
                if(responseFromCamsServer.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                    updateWithSummary.setSummary(responseFromCamsServer.readEntity(new GenericType<List<NotificationSummary>>() {}));

                    Notification XNotification = new Notification(m_json_mapper.writeValueAsString(e.getValue()));
                    List<ControlID> connectionIDs = ControlLookup.instance().getControlIDs(e.getKey());
                    m_controller.sendNotification(connectionIDs, XNotification);
                }
            } catch (Exception e1) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to generate TVI Notification message.", e1);
            }
        });

    }

    /**
     * Sends synchronously on the calling thread, unlike email and SMS, which are handed to the
     * executor.
     */
    private void sendPush(List<String> endpoints, CAMSNotification notification) {

        AmazonSNSMessage message = new AmazonSNSMessage();

        JSONObject metaData;
        try {
            // The copy is extended with the notification id so the device can refer back to it; if
            // the metadata cannot be copied or extended, an empty object is sent instead.
            metaData = notification.copyMetaData();
            metaData.put("notification_id", notification.getId());
        } catch (JSONException e) {
            metaData = new JSONObject();
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load metadata for push notification.");
        }
        message.setEndpoints(endpoints);
        message.setMetaData(metaData);
        message.setSubject(notification.getSubject());
        message.setMessage(notification.getContent());
        // A fresh random id is set on each push message.
        message.setId(UUID.randomUUID());

        m_cams_client.sendToMessagingServer("POST", "/amazonsns", message);

    }

    /**
     * Drops the email silently when not started; otherwise the message is built on the caller's
     * thread and posted on the executor, with any failure only logged.
     */
    public void sendEmails(String[] toList, String subject, String content, List<com.digitalbarriers.ms.api.email.Attachment> attachments) {
        if (!m_started.get()) return;

        final EmailMessage webMessage = EmailNotifier.buildEmailMessage(toList, subject, content, attachments);

        // The cast stops the logger from spreading the address array across its varargs
        // placeholders.
        Slf4jLoggerManager.getSystemLogger().debug("SENDING EMAIL TO {}", (Object) toList);
        m_executor.execute(() -> {
            try {
                m_cams_client.sendToMessagingServer("POST", "/email", webMessage);
            }
            catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception during sendEmails", e);

            }
        });
    }

    /**
     * Same pattern as sendEmails: nothing happens before connect, and delivery failures are only
     * logged from the executor thread.
     */
    public void sendSMSs(Set<String> toList, String alarmMessage) {
        if (!m_started.get()) return;

        final SMSMessage webMessage = new SMSMessage();
        // The set becomes an array, so duplicate numbers have already been removed.
        webMessage.setToList(toList.toArray(new String[0]));
        webMessage.setContent(alarmMessage);

        Slf4jLoggerManager.getSystemLogger().debug("SENDING SMS TO {}", toList);
        m_executor.execute(() -> {
            try {
                m_cams_client.sendToMessagingServer("POST", "/sms", webMessage);
            }
            catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception during sendSMSs", e);

            }
        });
    }

    /**
     * Returns null when not started, so callers must check before waiting on the Future; otherwise
     * the request runs on the executor with the caller's principal and token.
     */
    public Future<Response> queueRequest(String method, String path, Multimap<String, Object> queryParams, Entity postEntity, String principalName, String jwtToken) {
        if (m_started.get()) {
            return m_executor.submit(() -> {
                return m_cams_client.processRequest(method, path, queryParams, postEntity, principalName, jwtToken);
            });
        }
        return null;
    }

    /**
     * Ties the command to a stored event row so its outcome is recorded and failures are retried.
     */
    public void queueEvent(String from, RestApiCommand command, long eventDBPK, String msgPrincipalName) {
        queueCommand(from, command, eventDBPK, msgPrincipalName);
    }

    public void queueCommand(String from, RestApiCommand command, String msgPrincipalName) {
        // -1 marks the command as not tied to an event, so processCommand neither records a send
        // state nor retries it.
        queueCommand(from, command, -1, msgPrincipalName);
    }

    private void queueCommand(RestApiCommand command, long eventDBPK, String msgPrincipalName) {
        // Used by the retry queue; the empty sender means no reply is routed on success or while
        // not started.
        queueCommand("", command, eventDBPK, msgPrincipalName);
    }

    /**
     * While not started, a sender is answered with "not_supported"; otherwise the command is processed on the executor.
     */
    private void queueCommand(String from, RestApiCommand command, long eventDBPK, String msgPrincipalName) {
        if (!m_started.get()) {
            // Only a named sender is told; retries and other anonymous callers are dropped
            // silently.
            if (from.length() > 0) {
                // The content is cleared so the refusal reply does not echo the request body.
                command.setContent("");
                com.fennoza.protocol.xml.Response response = new com.fennoza.protocol.xml.Response(command, "not_supported");
                response.setTo(from);
                m_controller.routeResponse(response);
            }
            return;
        }

        m_executor.execute(() -> {
            processCommand(from, command, eventDBPK, msgPrincipalName);
        });
    }

    /**
     * Sends the command to CAMS as the given principal and turns the HTTP status into a reply for
     * the sender. 200 and 201 count as success, 404 becomes "not_found" and any other status is
     * thrown so the catch below replies "unknown_error". For example, a 500 for event 42 from a
     * known principal replies "unknown_error", stores FAIL for 42 and queues a retry.
     */
    public void processCommand(String from, RestApiCommand command, long eventDBPK, String msgPrincipalName) {
        CAMSSEND_STATE sendState = CAMSSEND_STATE.FAIL;

        Response httpResponse = m_cams_client.processRequest(command.getMethod(), command.getPathWithoutQueryString(), command.getQueryParams(),
                Entity.json(command.getContent()), msgPrincipalName, null);
        try {
            if (httpResponse.getStatus() == Response.Status.OK.getStatusCode()
                    || httpResponse.getStatus() == Response.Status.CREATED.getStatusCode()) {
                sendState = CAMSSEND_STATE.SUCCESS;
                // Success is only reported back when there is a sender; the response body replaces
                // the command content in the reply.
                if (from.length() > 0) {
                    command.setContent(httpResponse.readEntity(String.class));
                    com.fennoza.protocol.xml.Response response = new com.fennoza.protocol.xml.Response(command);
                    response.setTo(from);
                    m_controller.routeResponse(response);
                }
            } else if (httpResponse.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                // A 404 also counts as a failure, so an event command that gets one is recorded as
                // failed and retried.
                sendState = CAMSSEND_STATE.FAIL;
                command.setContent("");
                com.fennoza.protocol.xml.Response response = new com.fennoza.protocol.xml.Response(command, "not_found");
                response.setTo(from);
                m_controller.routeResponse(response);
            } else {
                throw new Exception(
                        "Got bad response to HTTP request: " + httpResponse.getStatusInfo());
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Sending CAMS message failed. From: {}, ID {}, method: {}, path: {}, queryParams: {}, content: {}", from, eventDBPK, command.getMethod(), command.getPath(), command.getQueryParams(), command.getContent(), e);
            command.setContent("");
            com.fennoza.protocol.xml.Response response = new com.fennoza.protocol.xml.Response(command, "unknown_error");
            response.setTo(from);
            m_controller.routeResponse(response);
        } finally {
            // Closed in every outcome so the connection is released even after a failed reply.
            if (httpResponse != null)
                httpResponse.close();
            // Send state and retries apply only to commands tied to a stored event whose principal
            // still exists, so commands from removed principals are not retried.
            if (eventDBPK > 0 && m_pmp.getPrincipal(msgPrincipalName).isPresent()) {
                m_events_manager.updateEventSendState(eventDBPK, sendState);
                if (sendState == CAMSSEND_STATE.FAIL) {
                    Slf4jLoggerManager.getSystemLogger().warn("Scheduling retry for failed event {}", eventDBPK);
                    m_retry_queue.add(command, eventDBPK, msgPrincipalName);
                }
            }
        }

    }

    /**
     * Returns empty when not started or push messaging is off; otherwise returns the endpoint ARN
     * from the registration reply when one was parsed, without checking the status.
     */
    public Optional<String> registerForPush(String deviceToken, String os) {
        if (!m_started.get() || !serverSettings.getPushMessagingEnabled()) return Optional.empty();
        final AmazonSNSRegistration webRequest = new AmazonSNSRegistration();
        webRequest.setDeviceToken(deviceToken);
        webRequest.setOS(os);

        Tuple2<Response.StatusType, Optional<AmazonSNSEndpoint>> response = m_cams_client.sendToMessagingServer("POST", "/amazonsns/register", webRequest, new GenericType<AmazonSNSEndpoint>() {
        });
        return response.right.map(AmazonSNSEndpoint::getArn);
    }

    /**
     * The old token is sent as the endpoint to update; the result, like registration, is the ARN
     * from the reply when present.
     */
    public Optional<String> updatePush(String oldToken, String newToken, String os) {
        if (!m_started.get() || !serverSettings.getPushMessagingEnabled()) return Optional.empty();
        final AmazonSNSUpdateRegistration webRequest = new AmazonSNSUpdateRegistration();
        webRequest.setEndpoint(oldToken);
        webRequest.setNewToken(newToken);
        webRequest.setOS(os);

        Tuple2<Response.StatusType, Optional<AmazonSNSEndpoint>> response = m_cams_client.sendToMessagingServer("POST", "/amazonsns/update", webRequest, new GenericType<AmazonSNSEndpoint>() {
        });
        return response.right.map(AmazonSNSEndpoint::getArn);
    }

    /**
     * Outcome stored against an event row; processCommand starts at FAIL and moves to SUCCESS only
     * on a 200 or 201 reply.
     */
    public enum CAMSSEND_STATE {
        DEFAULT,
        FAIL,
        SUCCESS
    }


}
