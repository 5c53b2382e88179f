/*
 * Declares the server controller's contract. On top of the event, message, response, cluster
 * message and feedback listener roles it inherits, it creates and closes local, remote and
 * cluster-wide control sessions, routes messages, responses and events, and opens, publishes and
 * drops streams. It also forwards system events, drives firmware updates and keeps per-node
 * caches. Collaborators such as the ControlLookup, routing policy, cluster server, policy manager,
 * firmware repo and tracker, rule checker, and device password and alarm arming services are
 * supplied through setters instead of constructor arguments. closeControlSession(ControlID) is the
 * only method with a body.
 */
package com.fennoza.server.controller;

import com.fennoza.server.controller.exceptions.StreamInUseException;
import com.fennoza.server.controller.exceptions.WakeUpEncoderException;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.control.EventListener;
import com.fennoza.protocol.control.MessageListener;
import com.fennoza.protocol.control.ResponseListener;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.GetAlarmRules;
import com.fennoza.protocol.xml.commands.Notification;
import com.fennoza.protocol.xml.commands.Operations;
import com.fennoza.protocol.xml.commands.Publish;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.commands.UpdatePublish;
import com.fennoza.protocol.xml.data.ControlData;
import com.fennoza.protocol.xml.data.DataConnectionData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.data.ServerSettings;
import com.fennoza.protocol.xml.data.VideoConnectionData;
import com.fennoza.protocol.xml.events.Event;
import com.fennoza.server.cluster.ClusterMessageListener;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.MobileDeviceConfigurationManager;
import com.fennoza.server.configuration.encoder.alarms.RuleConsistencyChecker;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.user.UserConfigurationManager;
import com.fennoza.server.firmware.FirmwareRepo;
import com.fennoza.server.firmware.FirmwareUpdateTracker;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.session.FeedbackListener;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.service.AlarmArmingService;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.events.CheckAliveEvent;
import com.fennoza.utils.events.EventTimerTask;
import com.fennoza.utils.firmware.FirmwareStatus;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.ws.rs.client.Entity;

import org.json.JSONObject;

/**
 * The Controller is responsible of managing the connections between the
 * sessions and it also receives commands from the ControlSession and distributes
 * it to other PNAV/VSTR devices.
 *
 */
public interface ControllerInterface extends EventListener, MessageListener, ResponseListener, ClusterMessageListener,
                                             FeedbackListener{

    // Creates control sessions //
    /**
     * Add a new clientSession to the Controller
     *
     * @param session session to add
     */
    public void newControlSession(Session session) throws ServerFullException;

    /**
     * Register session, that resides on a remote server.
     * @param controlSession remote session to register.
     */
    public void newRemoteControlSession(RemoteControlSession controlSession);

    /**
     * Close the session associated with the ControlID.
     *
     * @param controlID controlID associated with the session
     */
    public default void closeControlSession(ControlID controlID) {
        // Forwards with delay 0, so a plain close is an immediate close and implementers supply
        // only the delayed overload.
        closeControlSession(controlID, 0);
    }

    /**
     * Cluster method
     * @param controlID
     */
    public void closeAnyControlSession(ControlID controlID);

    /**
     * Same as closeAnyControlSession(ControlID) but with a reason string.
     */
    public void closeAnyControlSession(ControlID sessionName, String reason);

    /**
     * Close the session associated with the ControlID specifying the delay
     * before to sync and close it.
     * @param controlID controlID associated with the session
     * @param delay milliseconds to wait before close it
     */
    public void closeControlSession(ControlID controlID, long delay);

    /**
     * Cluster method
     * @param sessionId
     */
    public void closeControlSessionInCluster(int sessionId);

    /**
     * Cluster method
     * @param sessionId
     */
    public void closeControlSessionInCluster(int sessionId, String reason);
    /**
     * Overloads that identify the session by ControlID instead of its int number, with or without
     * a reason.
     */
    public void closeControlSessionInCluster(ControlID id);
    public void closeControlSessionInCluster(ControlID id, String reason);


    /**
     * Takes the closing session's ControlID and its name, together with a reason and a grace time.
     */
    public void closeControlSession(ControlID closingSessionID, String closingSessionName, String reason, long graceTime);

    /**
     * Counterpart keyed by the int session number, with no grace time.
     */
    public void closeControlSession(int closingSessionID, String closingSessionName, String reason);

    public boolean canEncoderBeMoved(int remoteID);

    /**
     * Compares the firmware of the session with the given number against a version string.
     */
    public boolean isFirmwareVersionGreaterThanOrEqual(int sessionNumber, String version);

    /**
     * Close all the sessions, called before closing the Controller.
     */
    public void closeAllControlSessions();



    /**
     * A clientSession signaled it want to close its session, close all its streams
     * and then signal it to the subscribed clients (if needed)
     *
     * @param session
     */
    public void prepareForClosing(ControlSession session);


    ////////// Manage messages ////////////
    public String routeMessage(Message m);
    /**
     * Like routeMessage, these return a String; the matching ControllerRoutingPolicy methods also
     * take the sending session's ID.
     */
    public String routeResponse(Response r);
    public String routeEvent(EventWrapper ew);



    ////////// Manage stream /////////
    public boolean requestVideoStream(StreamID streamId, Protocol main, ControlID controlId) throws WakeUpEncoderException;
    /**
     * Both stream requests take the stream ID, a Protocol and the requesting ControlID and return
     * a boolean; the video request may throw WakeUpEncoderException and the data request may throw
     * StreamInUseException.
     */
    public boolean requestDataStream(StreamID streamId, Protocol main, ControlID controlId) throws StreamInUseException;
    /**
     * Stream outcome callbacks keyed by SessionToken; a failure carries a reason.
     */
    public void    streamOpened(SessionToken sessionToken);
    public void    streamFailed(SessionToken id, String reason);
    /**
     * Identifies the stream by name and server name plus a collection of device names, whereas
     * isStreamOpen takes a StreamID.
     */
    public boolean dropStream(String streamName, String serverName, Collection<String> devices, ControlID controlId, String reason);
    public boolean isStreamOpen(StreamID streamId, ControlID sessionToken);
    public boolean isSupportedProtocol(Protocol protocol);

    /**
     * Returns the EventTimerTask for the delayed event, so callers keep a handle to it.
     */
    public EventTimerTask scheduleEvent(EventObject eventObject, ControlSession controlSession, long delay);

    public List<ControlData> getControlInfo(String myName);

    ////////// Update data in response to events /////////////
    public StreamID publishStream(Publish publish, ControlSession publishingSession);
    /**
     * publishStream returns a StreamID for the published stream; unpublishing names the stream and
     * its originator and reports the outcome as a boolean.
     */
    public boolean unpublishStream(String publishingStreamName, String originator, ControlSession publishingSession);
    // update - but not on respond
    public boolean updatePublishedStream(UpdatePublish update, ControlSession publishingSession);

    public void notifyStreamError(String streamName, ControlSession publishingSession);

    /**
     * updateSystemEvent addresses a set of node names, while handleSystemEvent takes the sending
     * principal and may throw SystemEventProcessException.
     */
    public void updateSystemEvent(SystemEvent event, Set<String> nodes);
    public void handleSystemEvent(SystemEvent event, RBACPrincipal sender) throws SystemEventProcessException;

    /**
     * Both forwarding methods address a set of node names and name the sender.
     */
    public void forwardCommandAsEvent(Command command, Set<String> nodes, String sender);

    public void forwardEvent(Event event, Set<String> nodes, String sender);

    /**
     * Video connections are filtered by session name; data connections take no filter.
     */
    public List<VideoConnectionData> getVideoConnectionsInCluster(String sessionName);

    public List<DataConnectionData> getDataConnectionsInCluster();

    public ServerSettings getSettings();

    public String stateToString();

    public void isAlive(CheckAliveEvent e);

    /**
     * Returns the session itself rather than an Optional, unlike the getters on ControlLookup.
     */
    public ControlSession getControlSession(ControlID id);

    public void runOnThread(Runnable task);

    /**
     * Delayed variant of runOnThread, with the delay given as a long.
     */
    public void runOnThread(Runnable task, long delay);

    public void sendOperationsMessage(Operations m_message);

    /**
     * Takes a session name and two long bounds, min and max.
     */
    public Operations getOpsMessage(String sessionName, long min, long max);

    /**
     * Takes a server ID, a start, a count and a max, and returns a LinkedList of operations
     * messages.
     */
    public LinkedList<Operations> getOpsMessageBlock(String serverID, long start, int count, long max);

    /**
     * Last operations message ID for a server, as a long.
     */
    public long getLastOpsMessageId(String serverID);

    /**
     * Sends the notification to the listed ControlIDs.
     */
    public void sendNotification(List<ControlID> subsription, Notification notification);

    public void sendMessageToCams(ControlSession session, RestApiCommand command);

    public void sendEventToCams(SystemEvent event, long timeout, String session);

    public void registerForPush(String registrationId, String devicetoken, String deviceId, String platform, RBACPrincipal principal);

    /**
     * Returns a Future of a JAX-RS Response so the caller can wait for the reply; parameters is a
     * Guava Multimap, so one name can carry several values.
     */
    public Future<javax.ws.rs.core.Response> sendRequestToCams(String nodeName, String method, Multimap<String, Object> parameters, Entity payload, String path, String theParameter);

    public void notifyGetAlarmRules(String session, GetAlarmRules gar);

    public UserConfigurationManager getUserConfigurationManager();

    public MobileDeviceConfigurationManager getMobileDeviceConfigurationManager();

    /**
     * Returns an Optional, so a missing principal is expressed as empty.
     */
    public Optional<String> principalNameForSessionName(String node);

    /**
     * Session IDs listed in excludeIDs are left out of the broadcast.
     */
    void broadcastSystemEvent(SystemEvent event, List<Integer> excludeIDs);

    /**
     * Setters for the cluster server, session lookup and routing policy the controller works with.
     */
    void setClusterServer(ClusterServer clusterServer);

    void setControlLookup(ControlLookup controlLookup);

    void setControlRoutingPolicy(ControllerRoutingPolicy routingPolicy);

    /**
     * This method gets RemoteControlSession for the given Session, or creates a new one, if it doesn't exist
     * @param sessionData - Always session which represents remote node session
     * @return RemoteControlSession which can be either updated or newly created.
     */
    RemoteControlSession getOrCreateRemoteControlSession(com.fennoza.server.cluster.Session sessionData);

    /**
     * Getter matching setControlLookup.
     */
    ControlLookup getControlLookup();

    EncoderEventsManager getEncoderEventsManager();

    /**
     * Web token for a given session ID; getSystemJWT returns one without a session argument.
     */
    String getJsonWebToken(ControlID controlID);

    String getSystemJWT();

    /**
     * Three per-node caches follow, for component info, encoder settings and connection profiles.
     * Each is keyed by node UUID and has an update method, an Optional getter and an invalidate
     * method.
     */
    void updateComponentInfoCache(UUID nodeId, ComponentInfo component);

    Optional<ComponentInfo> getCachedComponentInfo(UUID nodeId);

    void invalidateComponentInfoCache(UUID nodeId);

    void updateEncoderSettingsCache(UUID nodeId, EncoderSettings encoderSettings);

    Optional<EncoderSettings> getCachedEncoderSettings(UUID nodeId);

    void invalidateEncoderSettingCache(UUID nodeId);

    void updateEncoderProfilesCache(UUID nodeId, List<ConnectionProfile> profiles);

    Optional<List<ConnectionProfile>> getCachedEncoderProfiles(UUID nodeId);

    void invalidateEncoderProfilesCache(UUID nodeId);

    /**
     * Setter paired with getPolicyManager.
     */
    void setPolicyManager(PolicyManager policyManager);

    /**
     * Firmware update keyed by node name, without a pre-check.
     */
    FirmwareStatus updateFirmware(String nodeName,
                                         String actualName,
                                         int priority);
    /**
     * Keyed by encoder UUID and given a preCheck function from RBACPrincipal to Boolean.
     */
    FirmwareStatus updateFirmware(UUID encoderID,
                                         String actualName,
                                         int priority,
                                         Function<RBACPrincipal, Boolean> preCheck);
    /**
     * Same shape as the UUID overload except for the key type, so the static type of the first
     * argument picks between them.
     */
    FirmwareStatus updateFirmware(String serialNumber,
                                         String actualName,
                                         int priority,
                                         Function<RBACPrincipal, Boolean> preCheck);
    /**
     * Cancels by serial number and returns a boolean, while restart is keyed by encoder name.
     */
    boolean cancelFirmwareUpdate(String serialNumber);
    void restartFirmwareUpdate(String encoderName);
    void setFirmwareRepo(FirmwareRepo repo);
    void setFirmwareUpdateTracker(FirmwareUpdateTracker tracker);
    /**
     * Reports a firmware update error for the named encoder, along with the principal involved.
     */
    void firmwareUpdateError(RBACPrincipal principal, String encoderName);

    void setRuleConsistencyChecker(RuleConsistencyChecker ruleConsistencyChecker);

    PolicyManager getPolicyManager();

    /**
     * Getters for the stream service and the Jackson ObjectMapper.
     */
    StreamService getStreamService();

    ObjectMapper getObjectMapper();

    /**
     * Returns web UI information as an org.json JSONObject.
     */
    JSONObject buildWebUIInfo();

    /**
     * Getter and setter pairs for the device password and alarm arming services.
     */
    DevicePasswordService getDevicePasswordService();

    void setDevicePasswordService(DevicePasswordService devicePasswordService);

    void setAlarmArmingService(AlarmArmingService alarmArmingService);

    AlarmArmingService getAlarmArmingService();
}
