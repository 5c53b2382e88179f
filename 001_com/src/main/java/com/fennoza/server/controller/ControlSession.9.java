package com.fennoza.server.controller;
import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.EncryptChannel;
import com.fennoza.protocol.xml.commands.GetAlarmRules;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.protocol.xml.events.BandwidthAdjust;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.protocol.evp.RemoveSAEvent;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.crypto.SATimeOutEvent;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.utils.events.EventTimerTask;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Base for control sessions. It dispatches command responses and drives SA negotiation and channel
 * encryption at three levels. A command is addressed by stream name, by stream session ID, or with
 * session ID -200 to the control session itself.
 */
abstract public class ControlSession extends Session {

    protected ControlID            m_id;
    protected ControllerInterface  m_controller;
    /**
     * Holds the handle of the control-session SA timeout only, so it can be cancelled when a new
     * SA is activated.
     */
    protected EventTimerTask       m_sa_timeout = null;
    /**
     * Holds the handle of the control-session event that removes the previous SA.
     */
    protected EventTimerTask       m_remove_sa = null;
    protected Logger               m_sys_log;
    protected PublicKeysDelegate   publicKeysDelegate;

    /**
     * Utility method to handle bandwidth adjust messages.  If the stream is known in the cluster,
     * the message is routed to the owner of the stream, otherwise it is dropped.
     *
     * @param adjust the bandwidth adjust message
     */

    protected void processBandwidthAdjust(BandwidthAdjust adjust) {

        //   reject these messages from a client that isn't authenticated

        if (getState() == 4) {
            // Only state 4 is rejected here; every other state goes on to the lookup.
            m_sys_log.warn(
                "Got bandwidth adjust from unauthenticated client, rejecting: {}, {}",
                adjust.getStreamName(),
                m_id.getName()
            );

            return;
        }

        StreamLookup   lookup = StreamLookup.instance();
        // The lookup is cluster-wide, so streams owned by other nodes are found too. A null result
        // means the stream is unknown and the message is dropped.
        StreamID       sid = lookup.getStreamIDInCluster(adjust.getStreamName());

        // The stream index is copied onto the message before it is routed, so the owner receives
        // it with the index filled in.
        if(sid != null){adjust.setStreamIndex(sid.getStreamIndex()); }

        if (sid != null) {
            m_sys_log.debug(
                "ControlSession '{}' has received Bandwidth Adjust for stream: {}",
                m_id.getName(),
                adjust.getStreamName()
            );

            // The message is routed to the stream owner's name, with this session's name as the
            // source.
            m_controller.routeEvent(
                new EventWrapper(
                    adjust,
                    sid.getOwner().getName(),
                    m_id.getName()
                )
            );
        } else {
            m_sys_log.debug(
                "ControlSession '{}' has received BandwidthAdjust for unknown stream {}",
                m_id.getName(),
                adjust.getStreamName()
            );
        }
    }

    /**
     * Dispatches a response to the handler for the command it answers.  Responses to
     * 'keep_alive', 'configure_profiles' and 'configure' are ignored.
     */

    protected void processResponse(@NotNull Response response) {

        // The command name must not be null, since each comparison below calls equals on it.
        String cmd_name = response.getCommandName();

        if (cmd_name.equals("open_stream")) {
            processOpenStreamResponse(response);
        } else if (cmd_name.equals("repair_stream")) {
            // A repair_stream response is handled exactly like an open_stream response.
            processOpenStreamResponse(response);
        } else if (cmd_name.equals("drop_stream")) {
            processDropStreamResponse(response);
        } else if (cmd_name.equals("s_a_negotiation")) {
            processSANegotiationResponse(response);
        } else if (cmd_name.equals("encrypt_channel")) {
            processEncryptChannelResponse(response);
        } else if (cmd_name.equals("destroy_s_a")) {
            processDestroySAResponse(response);
        } else if (cmd_name.equals("component_info")) {
            processComponentInfoResponse(response);
        } else if (cmd_name.equals("get_settings")) {
            processGetSettingsResponse(response);
        } else if (cmd_name.equals("keep_alive")) {
            // Do nothing.
        } else if (cmd_name.equals("configure_profiles")) {
            // Do nothing.
        } else if (cmd_name.equals("configure")) {
            // Do nothing.
        } else if (cmd_name.equals("get_alarm_rules")) {
            processGetAlarmRulesResponse(response);
        } else if (cmd_name.equals("get_profiles")) {
            // get_profiles responses are only cached; nothing else acts on them here.
            handleResponseCaching(response);
        } else if (cmd_name.equals("rest_api_command")) {
            processRestAPIResponse(response);
        } else if (cmd_name.equals("start_update")) {
            processStartUpdateResponse(response);
        } else if (cmd_name.equals("cancel_update")) {
            processCancelUpdateResponse(response);
        } else if (cmd_name.equals("apply_update")) {
            processApplyUpdateResponse(response);
        } else {
            // Unknown command names are only logged; the response is otherwise dropped.
            m_sys_log.info(
                "response received to " + cmd_name + " command, DOING NOTHING - NOT IMPLEMENTED"
            );
        }
    }

    /**
     * Handles an SA negotiation response
     *
     * @param response
     */

    protected void processSANegotiationResponse(Response response) {
        try {
            // The cast expects the command to be an SANegotiation. Anything else throws
            // ClassCastException, which the outer catch passes on.
            SANegotiation negotiation = (SANegotiation) response.getCommand();
            //get the target
            String sa_negot_targ_stream = negotiation.getStreamName();

            // A stream name in the command selects stream targeting. Without one, the session ID
            // decides between control-session and stream-session handling.
            if (sa_negot_targ_stream != null) { //targeted by stream
                StreamStateManager manager = StreamStateManager.instance();
                StreamID           sid = StreamLookup.instance().getStreamID(sa_negot_targ_stream);
                ConnectionID       id = manager.getConnection(sid, m_id);
                StreamState        ss = manager.getStreamState(sid, m_id);

                // Both the connection and the stream state must exist for this session. If either
                // is missing, the attempt is logged and nothing is sent.
                if (id != null && ss != null) {
                    if (response.getError() != null) {
                        m_controller.notifyStreamError(id.getName(), this);

                        String message = "SA Negotiation failed: " +
                                         sid.getName() + ", " + response.getError();

                        m_sys_log.warn(message);

                        LogHelper.LogEntryToAccessLog(
                            sid.getOwner().getName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            message, ""
                        );
                    } else {
                        try {
                            CryptoManager cm = ss.getCryptoManager();

                            if (cm != null) {
                                // A non-null result is the next negotiation message to send back.
                                // Null means this side has nothing more to send, so the peer is
                                // told which SA to switch to instead.
                                SANegotiation response_msg = cm.negotiateResponse(negotiation);

                                if (response_msg != null) { //target stream
                                    // The reply is addressed by stream name so the peer can match
                                    // it to the stream's negotiation.
                                    response_msg.setStreamName(sid.getName());
                                    m_controller.routeMessage(new Message(response_msg, m_id.getName(), ""));
                                } else {
                                    m_sys_log.debug("SA negotiation complete: " + negotiation.getSAID());

                                    // Tell the other side that the negotiation is complete
                                    // and which SA to use
                                    EncryptChannel encrypt_channel_msg = new EncryptChannel();

                                    encrypt_channel_msg.setSAID(negotiation.getSAID());
                                    encrypt_channel_msg.setStreamName(negotiation.getStreamName());
                                    // The public keys are serialised to JSON with Jackson. A
                                    // serialisation failure is a checked exception and leaves
                                    // through the outer catch.
                                    encrypt_channel_msg.setPublicKeys((new ObjectMapper()).writeValueAsString(publicKeysDelegate.getPublicKeys()));

                                    m_controller.routeMessage(new Message(encrypt_channel_msg, m_id.getName(), ""));
                                }
                            } else {
                                String message = "Attempted SA Negotiation for a connection " +
                                                 "that isn't securable: " +
                                                 negotiation.getStreamName() + ", " + m_id;

                                m_sys_log.warn(message);

                                LogHelper.LogEntryToAccessLog(
                                    sid.getOwner().getName(),
                                    m_id.getRemoteAddress().toString(),
                                    m_id.getMetaDataClientString(),
                                    AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                    message,
                                    ""
                                );
                            }
                        } catch (NegotiationException ex) {
                            String message = "SA Negotiation exception thrown: " +
                                             m_id.getName() + ", " + ex.getMessage();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                sid.getOwner().getName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );

                            m_controller.notifyStreamError(negotiation.getStreamName(), this);
                        }
                    }
                } else {
                    String message = "Attempted SA Negotiation for a connection " +
                                     "that doesn't exist: " +
                                     negotiation.getStreamName() + ", " + m_id;

                    m_sys_log.warn(message);

                    LogHelper.LogEntryToAccessLog(
                        sid.getOwner().getName(),
                        m_id.getRemoteAddress().toString(),
                        m_id.getMetaDataClientString(),
                        AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                        message,
                        ""
                    );
                }
            //targeted by control session
            } else {
                // A session ID of -200 selects the control session's own crypto. Any other ID is
                // looked up as a stream session below.
                if (negotiation.getSessionID() == -200) {
                    try {
                        //handle session level crypto management in control session
                        if (response.getError() != null) {
                            String message = "SA Negotiation failed: " + response.getError();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );

                            // This IOException is not caught by the NegotiationException handler.
                            // It leaves through the outer catch, so a failed control-session
                            // negotiation reaches the caller instead of being only logged.
                            throw new IOException("SA Negotiation failed");
                        }

                        //Get StreamID
                        StreamLookup   lookup = StreamLookup.instance();
                        StreamID       sid = lookup.getStreamID(m_id.getName());

                        //Get StreamState
                        StreamStateManager manager = StreamStateManager.instance();
                        manager.getStreamState(sid, m_id);
                        CryptoManager      cm = getCryptoManager();

                        // Same convention as the stream case: non-null means another round, null
                        // means negotiation is finished here. The crypto manager here is the
                        // session's own, not a stream's.
                        SANegotiation response_msg = cm.negotiateResponse(negotiation);

                        if (response_msg != null) {
                            /* Send response message */
                            m_controller.routeMessage(new Message(response_msg, m_id.getName(), ""));
                        } else {
                            m_sys_log.debug("SA negotiation complete: " + negotiation.getSAID());

                            EncryptChannel encrypt_channel_msg = new EncryptChannel();

                            encrypt_channel_msg.setSAID(negotiation.getSAID());
                            encrypt_channel_msg.setPublicKeys((new ObjectMapper()).writeValueAsString(publicKeysDelegate.getPublicKeys()));

                            m_controller.routeMessage(new Message(encrypt_channel_msg, m_id.getName(), ""));
                        }
                    } catch (NegotiationException ex) {
                        String message = "SA Negotiation exception thrown: " +
                                         m_id.getName() + ", " + ex.getMessage();

                        m_sys_log.warn(message);

                        LogHelper.LogEntryToAccessLog(
                            getPrincipalName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            message,
                            ""
                        );

                        throw (new IOException("SA Negotiation exception thrown: " + ex.getMessage()));
                    }
                } else {
                    // stream level crypto, looked up through the session token of the stream state
                    SessionToken   token = null;
                    StreamStateManager manager = StreamStateManager.instance();
                    // An unknown session ID, or a stream state without a session token, ends in
                    // the unrecognised ID branch.
                    StreamState        ss = manager.getStreamState(negotiation.getSessionID());

                    if (ss != null) {
                        token = ss.session_token;
                    }

                    if (token != null) {
                        // Only the control session that owns the stream session may advance its
                        // negotiation. A response from any other session is logged and otherwise
                        // ignored.
                        if (token.getOwner().equals(m_id)) {
                            if (response.getError() != null) {
                                // Do callback to indicate failure
                                m_controller.streamFailed(token, response.getError());

                                String message = "SA Negotiation failed: " +
                                                 token.getName() + ", " + response.getError();

                                m_sys_log.warn(message);

                                LogHelper.LogEntryToAccessLog(
                                    getPrincipalName(),
                                    m_id.getRemoteAddress().toString(),
                                    m_id.getMetaDataClientString(),
                                    AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                    message,
                                    ""
                                );
                            } else {
                                try {
                                    // When the stream state has no crypto manager, response_msg
                                    // stays null and the EncryptChannel branch below runs.
                                    SANegotiation response_msg = null;

                                    CryptoManager cm = ss.getCryptoManager();

                                    if (cm != null) {
                                        response_msg = cm.negotiateResponse(negotiation);
                                    }

                                    if (response_msg != null) {
                                        // The reply carries the session ID so the peer can match
                                        // it to the stream session's negotiation.
                                        response_msg.setSessionID(negotiation.getSessionID());
                                        m_controller.routeMessage(new Message(response_msg, m_id.getName(), ""));
                                    } else {
                                        m_sys_log.debug("SA negotiation complete: " + negotiation.getSAID());

                                        EncryptChannel encrypt_channel_msg = new EncryptChannel();

                                        encrypt_channel_msg.setSAID(negotiation.getSAID());
                                        encrypt_channel_msg.setSessionID(negotiation.getSessionID());
                                        encrypt_channel_msg.setPublicKeys((new ObjectMapper()).writeValueAsString(publicKeysDelegate.getPublicKeys()));

                                        m_controller.routeMessage(new Message(encrypt_channel_msg, m_id.getName(), ""));
                                    }
                                } catch (NegotiationException ex) {
                                    String message = "SA Negotiation exception thrown: " +
                                                     m_id.getName() + ", " + ex.getMessage();

                                    m_sys_log.warn(message);

                                    // Do callback to indicate failure
                                    m_controller.streamFailed(token, "negotiation_failed");

                                    LogHelper.LogEntryToAccessLog(
                                        getPrincipalName(),
                                        m_id.getRemoteAddress().toString(),
                                        m_id.getMetaDataClientString(),
                                        AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                        message,
                                        ""
                                    );
                                }
                            }
                        } else {
                            String message = "Attempted SA Negotiation for a connection " +
                                             "that doesn't belong to control session: " +
                                             negotiation.getStreamName() + ", " +
                                             m_id + ", " + token.getOwner();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );
                        }
                    } else {
                        String message = "Received unrecognised session id in SA Negotiation, " +
                                         "id = '" + negotiation.getSessionID() + "'";

                        m_sys_log.warn(message);

                        LogHelper.LogEntryToAccessLog(
                            getPrincipalName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            message,
                            ""
                        );
                    }
                }
            }
        } catch (Throwable thrown) {
            // checked exceptions are passed on undeclared
            throw rethrow$(thrown);
        }
    }

    /**
     * Handles a Encrypt Channel response
     *
     * @param response
     */

    private void processEncryptChannelResponse(Response response) {
        try {
            // Sessions not using security ignore Encrypt Channel responses entirely, including
            // error responses.
            if (!isUsingSecurity()) {
                return;
            }

            // The cast expects an EncryptChannel command. Anything else throws ClassCastException,
            // which the outer catch passes on.
            EncryptChannel channel = (EncryptChannel) response.getCommand();
            String         sa_negot_targ_stream = channel.getStreamName();

            if (sa_negot_targ_stream != null) { //targeted
                StreamStateManager manager = StreamStateManager.instance();
                StreamID           sid = StreamLookup.instance().getStreamID(channel.getStreamName());
                ConnectionID       id = manager.getConnection(sid, m_id);
                StreamState        ss = manager.getStreamState(sid, m_id);

                // Only the connection is checked here; the stream state is used unchecked in the
                // success branch.
                if (id != null) {
                    if (response.getError() != null) {
                        m_sys_log.warn(
                            "Got an error response to an Encrypt Channel message: " +
                            m_id + ", " + sid.getName() + ", " + response.getError()
                        );

                        LogHelper.LogEntryToAccessLog(
                            getPrincipalName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            "error response to an Encrypt Channel message",
                            ""
                        );

                        m_controller.notifyStreamError(sid.getName(), this);
                    } else {
                        CryptoManager cm = ss.getCryptoManager();

                        // The SA is activated only if the crypto manager already holds an SA with
                        // that ID. An unknown ID takes the bad SA ID branch and leaves the active
                        // SA unchanged.
                        if ((cm != null) && (cm.getSA(channel.getSAID()) != null)) {
                            m_sys_log.debug("Encrypting stream: " + m_id + ", " + id.getName() + ", " + channel.getSAID());

                            // The old SA ID must be read before setActiveSA below replaces it.
                            // Otherwise the removal event would be scheduled for the SA that was
                            // just activated.
                            int   old_said = cm.getActiveSAID();

                            cm.setActiveSA(channel.getSAID());

                            // sa_lifetime must parse as a long. A missing or non-numeric property
                            // throws NumberFormatException, which the outer catch rethrows.
                            long  lifetime = Long.parseLong(Configuration.getProperty("sa_lifetime"));

                            // Stream-level timers are not kept in a field. Each event carries the
                            // connection name and ID number so it can be matched to its stream
                            // when it fires.
                            m_controller.scheduleEvent(
                                new SATimeOutEvent(this, id.getName(), id.getIDNumber()),
                                this,
                                lifetime
                            );

                            // Remember the previous SA's id to delete it in a bit
                            if (old_said != -200) {
                                // The removal delay is capped at half the lifetime, so the old SA
                                // is dropped well before the next SA timeout fires. With
                                // sa_lifetime 3600000 and sa_remove_delay 60000 the delay is
                                // 60000; with sa_lifetime 60000 it is 30000. The division
                                // truncates: a lifetime of 7 gives 3.
                                long  delay = Math.min(
                                                  lifetime / 2,
                                                  Long.parseLong(Configuration.getProperty("sa_remove_delay"))
                                              );

                                m_controller.scheduleEvent(
                                    new RemoveSAEvent(this, id.getName(), id.getIDNumber(), old_said),
                                    this,
                                    delay
                                );
                            }
                        } else if (cm == null) {
                            String message = "Got an Encrypt Channel for a non-securable " +
                                             "connection: " + m_id + ", " + sid.getName();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );

                            m_controller.notifyStreamError(sid.getName(), this);
                        } else {
                            String message = "Got an Encrypt Channel response with a bad SA ID: " +
                                             m_id + ", " + sid.getName() + ", " +
                                             channel.getSAID();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );
                        }
                    }
                } else {
                    String message = "Attempted Encrypt Channel for a connection " +
                                     "that doesn't exist: " + channel.getStreamName() +
                                     ", " + m_id;

                    m_sys_log.warn(message);

                    LogHelper.LogEntryToAccessLog(
                        getPrincipalName(),
                        m_id.getRemoteAddress().toString(),
                        m_id.getMetaDataClientString(),
                        AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                        message,
                        ""
                    );
                }

            //targeted by control session
            } else {
                // Any ID other than -200 is resolved to a stream session through the stream state
                // manager. -200 falls through to control-session level handling.
                if (channel.getSessionID() != -200) {
                    SessionToken   token = null;
                    StreamStateManager manager = StreamStateManager.instance();
                    StreamState        ss = manager.getStreamState(channel.getSessionID());

                    if (ss != null) {
                        token = ss.session_token;
                    }

                    if (token == null) {
                        String message = "Received unrecognised session id in Encrypt Channel " +
                                         "response, id = '" + channel.getSessionID() + "'";

                        m_sys_log.warn(message);

                        LogHelper.LogEntryToAccessLog(
                            getPrincipalName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            message,
                            ""
                        );
                    } else {
                        // The error is checked before ownership, so streamFailed is called
                        // whatever session owns the token.
                        if (response.getError() != null) {
                            String message = "Got an error response to an " +
                                             "Encrypt Channel message: " +
                                             m_id + ", " + token.getName() + ", " +
                                             response.getError();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );

                            // Indicate to the upper layer that a failure has occurred
                            m_controller.streamFailed(token, response.getError());
                        } else if (token.getOwner().equals(m_id)) {
                            CryptoManager cm = ss.getCryptoManager();

                            if ((cm != null) && (cm.getSA(channel.getSAID()) != null)) {
                                m_sys_log.debug(
                                    "Encrypting stream: " + m_id + ", " +
                                    token.getName() + ", " + channel.getSAID()
                                );

                                // Set the active SA for the stream session
                                cm.setActiveSA(channel.getSAID());
                                // Stream session successfully opened
                                m_controller.streamOpened(token);
                                // Start timer to negotiate a new SA
                                ConnectionID  id = token.getConnectionID();
                                long          lifetime = Long.parseLong(Configuration.getProperty("sa_lifetime"));

                                m_controller.scheduleEvent(
                                    new SATimeOutEvent(this, id.getName(), id.getIDNumber()),
                                    this,
                                    lifetime
                                );
                            }
                        } else {
                            String message = "Attempted SA Negotiation for a connection " +
                                             "that doesn't belong to control session: " +
                                             channel.getStreamName() + ", " + m_id +
                                             ", " + token.getOwner();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );
                        }
                    }
                } else {
                    //handle the response to the setting of crypto on the control session level

                    if (response.getError() != null) {
                        String message = "Got an error response to an Encrypt Channel message: " +
                                         m_id + ", " + response.getError();

                        m_sys_log.warn(message);

                        LogHelper.LogEntryToAccessLog(
                            getPrincipalName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            message,
                            ""
                        );

                        // Unlike the stream-level branches, an error at control-session level is
                        // thrown to the caller rather than only logged.
                        throw new IOException("Error rsp to Encrypt Channel message");
                    } else {
                        StreamLookup   lookup = StreamLookup.instance();
                        //Get StreamID
                        StreamID       sid = lookup.getStreamID(m_id.getName());

                        //Get StreamState
                        StreamStateManager manager = StreamStateManager.instance();
                        StreamState        ss = manager.getStreamState(sid, m_id);
                        CryptoManager      cm = null;

                        if (ss != null) {
                            cm = ss.getCryptoManager();
                        }

                        // The SA must already be known to this stream state's crypto manager. A
                        // missing state or manager and an unknown ID are logged separately below.
                        if ((cm != null) && (cm.getSA(channel.getSAID()) != null)) {
                            m_sys_log.debug("Encrypting control channel: " + m_id + ", " + channel.getSAID());

                            // Set the active SA for the session
                            int   old_said = cm.getActiveSAID();

                            cm.setActiveSA(channel.getSAID());

                            // Start timer to negotiate a new SA
                            if (m_sa_timeout != null) {
                                // Cancelling first keeps at most one SA timeout pending for the
                                // control session. Without it, every re-key would add another
                                // timer that later starts a further negotiation.
                                m_sa_timeout.cancel();
                                m_sa_timeout = null;
                            }

                            long  lifetime = Long.parseLong(Configuration.getProperty("sa_lifetime"));

                            // An SATimeOutEvent built with only the session marks a
                            // control-session re-key rather than a stream's.
                            m_sa_timeout =
                                m_controller.scheduleEvent(
                                    new SATimeOutEvent(this),
                                    this,
                                    lifetime
                                );

                            // Remember the previous SA's id to delete it in a bit
                            if (old_said != -200) {
                                // Same cap as the stream case: min(lifetime / 2, sa_remove_delay).
                                // For example, lifetime 40000 with remove delay 60000 gives 20000.
                                long  delay = Math.min(
                                                  lifetime / 2,
                                                  Long.parseLong(Configuration.getProperty("sa_remove_delay"))
                                              );

                                // Only the latest removal event's handle is kept in the field.
                                m_remove_sa =
                                    m_controller.scheduleEvent(
                                        new RemoveSAEvent(this, old_said),
                                        this,
                                        delay
                                    );
                            }
                        } else if (cm == null) {
                            String message = "Got an encrypt channel response for a non-securable channel: " +
                                             m_id;

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );
                        } else {
                            String message = "Got an encrypt channel response with a bad SA ID: " +
                                             m_id + ", " + channel.getSAID();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // checked exceptions are passed on undeclared
            throw rethrow$(thrown);
        }
    }


    /**
     * Passes the alarm rules of an encoder on to the controller.
     *
     * @param response
     */

    protected void processGetAlarmRulesResponse(Response response) {
        //if it's an encoder, pass the rules on
        if (m_id.getRole().equals("encoder")) {
            // Rules from roles other than encoder are dropped. The cast expects a GetAlarmRules
            // command and throws ClassCastException otherwise.
            m_controller.notifyGetAlarmRules(m_id.getName(), (GetAlarmRules) response.getCommand());
        }
    }

    /**
     * Caches the settings returned in a get_settings response.
     */

    protected void processGetSettingsResponse(Response response) {
        cacheGetSettings(response);
    }
}
