/*
 * Runs the handshake on newly accepted channels before they become control sessions. readXML
 * drains the bytes the channel has into an XMLProcessor and dispatches each complete unit.
 * SANegotiation and EncryptChannel responses build up encryption on securable connections, and
 * Echo messages are answered. A Hello is either rejected with a delayed error response or turned
 * into a new or repaired EVPControlSession. On success the channel leaves the selector, the
 * session is added and the Connection is tidied up. Pending SessionTokens sit in the inherited
 * m_allowed_tokens map, which cancelConnection and close release.
 */
package com.fennoza.server.protocol.evp;

import com.codahale.metrics.Meter;
import com.fennoza.protocol.Channel;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.control.Control;
import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.protocol.udp.RUDPChannel;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.commands.Echo;
import com.fennoza.protocol.xml.commands.EncryptChannel;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.protocol.xml.commands.SwitchStream;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.UUID;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.connector.ConnectionManager;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.logging.model.beans.FailedConnectionMetaData;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.FeedbackListener;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.utils.events.EventThread;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.number.Base64Decoder;
import com.fennoza.utils.number.Base64Encoder;
import com.fennoza.utils.selector.SelectorInterface;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.slf4j.Logger;

import unnamed.LicenceCheck;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Handles incoming connections: reads the XML handshake (SANegotiation,
 * EncryptChannel, Hello, Echo) from each new channel and, once a Hello is
 * accepted, hands the channel over to a new or repaired control session.
 *
 * Pending connections are identified by SessionTokens.
 */
public abstract class EVPConnectionManager extends ConnectionManager implements CryptoModuleCallback
{

    /**
     * System logger, set in the constructor and used for handshake warnings and for the XML trace
     * when m_log_xml is on.
     */
    protected Logger m_sys_log;

    /**
     * A flag to note that the XML is to be logged, just so it's easy to flick
     * on the spot for debugging.
     */
    private boolean m_log_xml = Boolean.parseBoolean(System.getProperty ("LOG_XML"));

    /**
     * Used to check Encoder principals on repair and for new encoders, and passed into every
     * session built in processHello.
     */
    protected PrincipalManagementProvider m_pmp;

    /**
     * Only passed through to the sessions constructed in processHello.
     */
    private AccessControlProvider m_acp;

    /**
     * get() is called each time processHello constructs a session, so the LoginManager is resolved
     * at Hello time, not at construction.
     */
    private Supplier<LoginManager> m_login_manager;

    /**
     * Supplies the public keys sent in EncryptChannel, and the key lookup and signing this class
     * does as a CryptoModuleCallback.
     */
    private final PublicKeysDelegate m_public_keys_delegate;
    /**
     * Every Hello response, accepted or rejected, is delayed through this tracker per remote host;
     * see sendHelloResponse.
     */
    private ResponseDelayRequestTracker m_hello_response_tracker;

    /**
     * Gives processHello the ControlLookup for session IDs and pending names, and the web UI info
     * returned in the Hello.
     */
    protected ControllerInterface m_controller;
    
    protected final Metrics m_metrics;

    /*
     * Viewer / Encoder reconnection meter,
     * marked each time a session is repaired.
     */
    private final Meter m_viewer_reconnect_meter;

    /**
     * The selector must also be an EventThread, because it is cast to one for the response
     * tracker; any other selector makes the constructor throw ClassCastException.
     */
    public EVPConnectionManager(Supplier<LoginManager> login_manager,
                                PrincipalManagementProvider pmp,
                                AccessControlProvider acp,
                                SelectorInterface selector,
                                FeedbackListener fl,
                                ControllerInterface cntrlr,
                                LicenceManager licence_manager,
                                PolicyManager policy_manager,
                                PublicKeysDelegate public_keys_delegate, Metrics metrics) {
        // The base class keeps the selector, licence manager and policy manager, which
        // processHello later uses as m_selector, m_licence_manager and policyManager.
        super(selector, fl, licence_manager,policy_manager );
        m_login_manager = login_manager;
        m_pmp = pmp;
        m_acp = acp;
        m_controller=cntrlr;
        m_public_keys_delegate= public_keys_delegate;
        m_sys_log=Slf4jLoggerManager.getSystemLogger();
        m_hello_response_tracker = new ResponseDelayRequestTracker(TimerTaskManagerFactory.instance(), (EventThread)selector);
        // The reconnect meter is fetched once here and marked in processHello for each compatible
        // session repair.
        m_viewer_reconnect_meter = metrics.getMetric(Metrics.VIEWERS_RECONNECTIONS);
        m_metrics = metrics;
    }

    /**
     * Adds nothing to the base initialisation, and the result is the base class's.
     */
    @Override
    public boolean initialise()
    {
        return super.initialise();    
    }
    
    /**
     * Cancels a connection entirely
     * @param st the token of the connection to cancel
     */
    @Override
    public void cancelConnection(SessionToken st) {
        m_sys_log.info("EVPConnectionManager, cancelling connection: " + st );
        // Tokens are keyed by their ID number boxed as an Integer, and a token that is not pending
        // leaves the map unchanged.
        m_allowed_tokens.remove(Integer.valueOf(st.getIDNumber()));
        // The connection ID may not be assigned yet, so it is released only when present, and
        // always before the token itself.
        if (st.getConnectionID() != null) {
            st.getConnectionID().release();
        }
        st.release();
    } 

    /**
     * Close and release all resources
     */
    @Override
    public void close()
    {
        // Base resources are closed first. Then every still-pending token is released the same way
        // cancelConnection releases one.
        super.close();

        //Release all pending tokens
        if (m_allowed_tokens != null) {
            Set<Integer> keys=m_allowed_tokens.keySet();
            for (Integer fred : keys) {
                SessionToken st = m_allowed_tokens.get(fred);
            if (st.getConnectionID() != null) {
                st.getConnectionID().release();
            }
            st.release();
            }
            // Cleared after the loop rather than removing entries inside it, since the loop
            // iterates the map's live key set.
            m_allowed_tokens.clear();
        }
    }
    
    /**
     * Reads whatever XML is available from the new connection and processes
     * every complete protocol unit parsed so far.
     */
    @SneakyThrows
    protected void readXML(Channel channel, XMLProcessor processor, Connection connection) throws IOException {
        channel.doRead(channel);
        
        byte[] buffer = new byte[2048];
        // Starts at 1 so the drain loop runs at least once. It stops when readBytes returns 0 or
        // less.
        int bytes_read = 1;
        while (bytes_read > 0) {
            bytes_read = channel.readBytes(buffer);
            if (bytes_read > 0) {
                if (m_log_xml) {
                    m_sys_log.info ("Read XML: "+new String (buffer, 0, bytes_read));
                }
                // Bytes go to the processor as they arrive. Only units it has completed come back
                // from getNext below, so a unit split across reads is handled on a later call.
                processor.parseBytes(buffer, 0, bytes_read);
                // Counts chunks read, not bytes, and the count carries over across calls on the
                // same connection; the junk check below relies on it.
                ++(connection.read_count);
            }    
        }
        ProtocolUnit pu;
        while ((pu = processor.getNext()) != null) {
            if (pu instanceof Response) {
                Response r = (Response)pu;
                r.createCommand();
                // The command class is compared exactly, so a subclass of SANegotiation or
                // EncryptChannel does not match and fails with IOException.
                if (r.getCommand().getClass() == SANegotiation.class) {
                    processSANegotiation (r, channel, connection);
                } else if (r.getCommand().getClass() == EncryptChannel.class) {
                    processEncryptChannel (r, channel, connection);
                } else {
                    throw new IOException("Unexpected cmd: "+r.getCommand().getClass().getName());
                }
            } else if (pu instanceof Message) {
                Message m = (Message)pu;
                m.createCommand();
                // Only Hello, SwitchStream and Echo are accepted as messages during the handshake,
                // and anything else ends the read with IOException.
                if (m.getCommand().getClass() == Hello.class) {
                    processHello (m, channel, connection);
                } else if (m.getCommand().getClass() == SwitchStream.class) {
                    processSwitchStream(m, channel, connection);
                } else if (m.getCommand().getClass() == Echo.class){
                    processEcho(m, channel, connection);
                } else {
                    throw new IOException("Unexpected cmd: "+m.getCommand().getClass().getName());
                }
            } else {
                // Any other unit is junk. It is tolerated while the connection has read 10 chunks
                // or fewer; after the eleventh chunk, the next junk unit throws ParseException.
                if (connection.read_count > 10) {
                    m_sys_log.warn ("EVPConnectionManager, Closing connection, read too much junk");
                    throw new ParseException("Too much junk read on connection");
                }
            }
        }
    }

    /**
     * Process a switch stream message; does nothing by default.
     */
    protected void processSwitchStream(Message message, Channel channel, Connection connection) throws IOException {
    }
    
    
    
    /**
     * Answers an Echo keep-alive message, at most once every 500 ms.
     */
    protected void processEcho(Message message, Channel channel,Connection connection) {
        
        // A last_echo of -1 means no Echo has been answered yet. Echoes within 500 ms of the last
        // answered one are dropped without reply: answered at 1000, one at 1400 is ignored, one at
        // 1500 is answered and resets the time to 1500.
        if(connection.last_echo == -1 || System.currentTimeMillis() - connection.last_echo >= 500){
            connection.last_echo=System.currentTimeMillis();
        }else{
            return;
        }
        
        Response r = new Response(message.getCommand());
        String response = r.createResponse();
        byte[] bytes = response.getBytes();
        try {
            channel.sendBytes(bytes);
            // doWrite is polled until it reports the buffer written, which holds the calling
            // thread for that time.
            while (!channel.doWrite(channel)) {
                // Spin
            }
        } catch (IOException ie) {
            // A write failure is only logged; the connection is left open here.
            m_sys_log.warn("Got IOException writing response to Echo: "+ie.getMessage(),ie);
        }
    }
    
    /**
     * Process an EncryptChannel command.
     */
    @SneakyThrows
    protected void processEncryptChannel(Response r, Channel channel, Connection connection) throws IOException {
        EncryptChannel enc_chan = (EncryptChannel)r.getCommand();
        // Only securable connections act on the response; on others it is ignored and secured
        // stays false.
        if (connection.securable) {
            if (r.getError() != null) {
                throw new IOException("Got an error response from EncryptChannel: "+r.getError());
            }
            // Activating the negotiated SA and then setting secured is what lets processHello
            // accept a Hello on a securable connection.
            channel.getCryptoManager().setActiveSA(enc_chan.getSAID());    
            connection.secured = true;
        }
    }

    /**
     * Handles an SANegotiation response: continues the negotiation, or once it
     * is complete, sends an EncryptChannel carrying this server's public keys.
     */
    @SneakyThrows
    protected void processSANegotiation(Response r, Channel channel, Connection connection) throws IOException, JsonProcessingException {
        SANegotiation sa_neg = (SANegotiation)r.getCommand();
        if (connection.securable) {
            try {
                Message m;
                if (r.getError() != null) {
                    String err =  "Got an error response from SANegotiation: "+r.getError();
                    // The access log entry uses "unknown" for the user and principal, since no
                    // Hello has identified the client yet.
                    LogHelper.LogEntryToAccessLog("unknown", channel.getRemoteAddress().toString(), "unknown", AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR, err, "");
                    throw new IOException(err);
                }
                // negotiateResponse returns the next SANegotiation step, or null when negotiation
                // is finished. In that case an EncryptChannel with the same SA, stream and session
                // IDs is sent instead.
                SANegotiation next_neg = channel.getCryptoManager().negotiateResponse(sa_neg);
                if (next_neg == null) {
                    EncryptChannel chan_enc = new EncryptChannel();
                    chan_enc.setSAID(sa_neg.getSAID());
                    chan_enc.setStreamName(sa_neg.getStreamName());
                    chan_enc.setSessionID(sa_neg.getSessionID());
                    // The delegate's public keys are serialised to a JSON string with Jackson; a
                    // serialisation failure propagates to the caller.
                    String publicKeys=new ObjectMapper().writeValueAsString(m_public_keys_delegate.getPublicKeys());
                    chan_enc.setPublicKeys(publicKeys);
                    m = new Message(chan_enc);
                } else {
                    m = new Message(next_neg);
                }
                m.setTo("");
                m.setFrom("");
                String out_sa_neg_response = m.createMessage();
                if (m_log_xml) {
                    m_sys_log.info("Sending XML:\n"+out_sa_neg_response);
                }
                channel.sendBytes(out_sa_neg_response.getBytes());
                while (!channel.doWrite(channel)) {
                    //Spin until it's sent
                }
            } catch (NegotiationException ne) { 
                // Wrapped so that readXML's caller sees every negotiation failure as an
                // IOException.
                throw new IOException ("Exception thrown while negoitiating encryption: "+ne.getMessage(), ne);
            }
        }
    }

    /**
     * Processes the hello.
     * Validates it and, if accepted, turns the connection from a basic
     * socket into a full control session.
     */    
    private void processHello(Message message, Channel channel, Connection connection) {
        Hello hello = (Hello)message.getCommand();
        // The same lookup answers repair checks and holds pending session names for the duplicate
        // check further down.
        ControlLookup cl = m_controller.getControlLookup();

        // Here we generate the hello response
        // and send it.

        String server_name = Configuration.getProperty("server_name");
        // A missing server_name is replaced so that server_name.equals below is never called on
        // null.
        if (server_name == null) {
            server_name = new String();
        }

        // A non-null reason rejects the Hello before any session is built; the checks are in an
        // else-if chain, so only the first failing one sets it.
        String reason = null;
        EVPControlSession cs = null;

        /**
         * Ensure the client has requested a supported compression type.
         */
        String compression = getCompression(hello);

        // Set only on the repair path and reused later, so the ControlID is not looked up a second
        // time.
        ControlID id = null;

        // A securable connection must have finished EncryptChannel first; connections that are not
        // securable skip this check.
        if (connection.securable && !connection.secured) { //If this connection has not yet been secured
            m_sys_log.warn("Got a Hello on a channel that isn't secured, channel: "+connection.token);
            reason = "channel_not_secure";
        } else if (hello.getSessionID() > 0) {  // repair

            // A repair needs the session ID known and local to this server. Encoder and decoder
            // repairs also need an Encoder principal with the stored name. The Hello's role, name,
            // host ID and device type are then overwritten from the stored ControlID, so the
            // client's own values are not used.
            if (( id = cl.getControlID(hello.getSessionID())) != null &&
                    cl.doesExistLocally(hello.getSessionID())) {
                // ok
                if (
                        (id.getRole().equalsIgnoreCase("encoder") || id.getRole().equalsIgnoreCase("decoder")) &&
                        ! m_pmp.getPrincipal(id.getName(), PrincipalType.Encoder).isPresent()) {
                    Slf4jLoggerManager.getSystemLogger().warn("EVPConnectionManager, Encoder tried to connect with an unknown name: " + id.getName());
                    reason = "unknown_principal";
                }
                hello.setRole(id.getRole());
                hello.setName(id.getName());
                hello.setCustomHostid(id.getCustomHostID());
                hello.setDeviceType(id.getLicenceType());
            } else {
                // not locally available
                m_sys_log.warn("EVPConnectionManager, Client tried to connect with session id that does not exist");
                reason = "invalid_session";
            }
        } else if (!Control.isRoleValid(hello.getRole())) {
            // New connections are checked in order: a valid role, a name different from this
            // server's, and a client version accepted for that role.
            m_sys_log.warn("EVPConnectionManager, Client tried to connect with unknown role: " + hello.getRole());
            reason = "unknown_role";
        } else if (server_name.equals(hello.getName())){
            m_sys_log.warn("EVPConnectionManager, Client tried to connect with the same name as this server: " + server_name);
            reason = "name_in_use";
        } else if (!VersionCompare.isVersionOK(hello.getRole(), hello.getClientVersion())) {
            m_sys_log.warn( "EVPConnectionManager, Client '" +hello.getName()+"' tried to connect with incompatible version: '" + hello.getVersion()+"' and role: '"+hello.getRole()+"'" );
            // The rejection response carries a minimum_version entry so the client learns the
            // version it needs.
            Map<String,String> hm = new HashMap<>();
            hm.put("minimum_version","7.1.0");
            hello.setCustomParams(hm);
            reason = "incompatible_version";
        }

        // Every rejection goes through sendHelloResponse, which delays the reply and closes the
        // connection only after it is written.
        if (reason != null) {
            sendHelloResponse(channel, new Response(hello, hello.getName(), server_name, reason), () -> close(connection));
            return; // finish here, no further processing.
        }
        // A name already pending with this host and session ID is refused. Unlike the checks
        // above, the connection closes at once with no Hello response. A null name skips the
        // check.
        if(hello.getName()!=null && !cl.checkAndAddPendingSession(hello.getName(),hello.getCustomHostid(),hello.getSessionID())){
            m_sys_log.warn("EVPConnectionManager, Client tried to connect with a session that was already pending: {} ({})" ,hello.getName(), hello.getSessionID() );
            close(connection);
            return; // no more processing
        }

        // Looked up once here: it gates new encoders below and drives the version capture later.
        Optional<RBACPrincipal> principal = m_pmp.getPrincipal(hello.getName(), PrincipalType.Encoder);

        String error;
        // A new encoder without an Encoder account is refused; repairs had this checked against
        // the stored name above.
        if ("encoder".equalsIgnoreCase(hello.getRole()) && ! principal.isPresent()) {
            m_sys_log.warn("Encoder '" +hello.getName()+"' tried to connect but the server doesnt have an encoder account with that name");
            error = "unknown_principal";
        }
        else if (!LicenceCheck.isHostAuthorized (hello.getCustomHostid())){
            error = "not_authorized";
        }
        else {
            // Repair keeps the existing session ID and ControlID name, so no challenge or
            // maintenance date is set on this path.
            if (hello.getSessionID() > 0) { // repair
                // Normally already set by the repair validation above; it is looked up again only
                // if it is still null.
                if (id == null) {
                    id = m_controller.getControlLookup().getControlID(hello.getSessionID()); // find
                }
                // Cleared before the repair session is built, which then gets the params as they
                // stand after this point. The new-session path builds its session first and clears
                // afterwards.
                hello.clearCustomParams();

                /*
                 * inform client of stream profiles and api level
                 */
                hello.addCustomParam("stream_profiles_api_levels", "1,2");

                hello.setServer(Configuration.getProperty("server_name"));
                hello.setServerVersion(Configuration.getProperty("server_product_version"));
                hello.setName(id.getName());
                hello.setServerUUID(UUID.getServerUUID().toString());
                hello.setWebUI(m_controller.buildWebUIInfo());

                // Compatibility on repair is judged by the version stored in the ControlID, not by
                // what this Hello reports.
                if (isClientIncompatible(id.getVersion())) {
                    // older clients get an IncompatibleClientControlSession
                    cs = new IncompatibleClientControlSession(m_login_manager.get(), m_pmp, m_acp,hello.getSessionID(), hello.getCustomParams(), hello.getCustomHostid(),hello.getMetaData(),compression,channel, policyManager, m_public_keys_delegate);
                } else {
                    cs = new EVPControlSession(m_login_manager.get(), m_pmp, m_acp,hello.getSessionID(), hello.getCustomParams(), hello.getCustomHostid(),hello.getMetaData(),compression,channel, policyManager, m_public_keys_delegate);
                    // The reconnect meter counts only compatible repairs; repairs falling back to
                    // IncompatibleClientControlSession are not marked.
                    m_viewer_reconnect_meter.mark();
                }
                // Both paths hand the session the channel's crypto manager, so it keeps the SA
                // negotiated during the handshake.
                cs.setLicenceManager(m_licence_manager);
                cs.setCryptoManager(channel.getCryptoManager());
                m_sys_log.debug("EVPConnectionManager, ControlSession repair: " + hello.getName() + " role: " + hello.getRole() + " id: " + hello.getSessionID());
            } else { // new
                m_sys_log.debug("EVPConnectionManager, new ControlSession: " + hello.getName() + " role: " + hello.getRole() + " id: " + hello.getSessionID());
                // A new session is judged by the client version in the Hello itself.
                if(isClientIncompatible(hello.getClientVersion())){
                    cs = new IncompatibleClientControlSession(m_login_manager.get(), m_pmp, m_acp,hello.getName(), hello.getRole(), hello.getClientVersion(),hello.getCloseTimeout(),hello.getCustomParams(), hello.getCustomHostid(),hello.getMetaData(),hello.getDeviceType(),compression,channel, policyManager, m_public_keys_delegate);
                }else{
                    cs = new EVPControlSession(m_login_manager.get(), m_pmp, m_acp,hello.getName(), hello.getRole(), hello.getClientVersion(),hello.getCloseTimeout(), hello.getCustomParams(), hello.getCustomHostid(),hello.getMetaData(),hello.getDeviceType(),compression,channel, policyManager, m_public_keys_delegate);
                }
                cs.setLicenceManager(m_licence_manager);
                cs.setCryptoManager(channel.getCryptoManager());
                hello.clearCustomParams();
                /*
                 * inform client of stream profiles and api level
                 */
                hello.addCustomParam("stream_profiles_api_levels", "1,2");

                // The ID returned here is what the client sends back as its session ID in a later
                // repair Hello.
                hello.setSessionID(cs.getID().getIDNumber());

                hello.setServer(Configuration.getProperty("server_name"));
                hello.setServerVersion(Configuration.getProperty("server_product_version"));

                hello.setServerUUID(UUID.getServerUUID().toString());

                // Replaced by the computed answer, or null when the client sent no challenge.
                hello.setChallenge(processChallenge(hello.getChallenge()));
                hello.setMaintenanceEnds(m_licence_manager.getCounts().getMaintenanceEnds());

                // add support for webUI
                hello.setWebUI(m_controller.buildWebUIInfo());

                // set missing name
                if ( hello.getName() == null || hello.getName().length() == 0)
                    hello.setName(cs.getID().getName());
            }

            // Both paths report cluster capability; a missing property parses as false.
            hello.setClusterCapable(Boolean.parseBoolean(Configuration.getProperty("cluster_capable")));

            // Set server features if this is a viewer/client on the control channel.
            if( "viewer".equalsIgnoreCase( hello.getRole() )  ) {
                // Server features are added for viewers only, after the custom params were reset
                // above.
                hello.getCustomParams().put("features", VersionInfo.getServerFeatures());
            }

            // For encoders, the preferred-servers policy value decides switching while streaming,
            // and is false when the policy gives none.
            if ("encoder".equalsIgnoreCase( hello.getRole())) {
                m_pmp.getPrincipal(hello.getName())
                    .ifPresent(principal2 -> hello.setSwitchToPreferredWhileStreaming(policyManager.getEffectivePolicyElement(PolicyType.PREFERRED_SERVERS_POLICY,
                         principal2,
                         "switch_to_preferred_while_streaming",
                         Boolean.class,
                         Boolean.FALSE).booleanValue()));
            }

            //Capture the encoder version info

            principal.ifPresent(p -> {
                try
                {
                    // A database failure while storing encoder version info is logged only and
                    // does not reject the Hello.
                    AppDataManager.getInstance().getEncoderSettingsDAO().captureVersionInfo(p, hello);
                } catch (SQLException e)
                {
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to store encoder version info", e);
                }
            });

            // The deep sleep controller has the last word. A non-null return becomes the error;
            // null lets the session proceed.
            error = AppDataManager.getInstance().getDeepSleepController().processHelloCommand(hello);
        }
        // Second-stage errors use the same delayed response and close as the rejections above.
        if( error != null ){
            sendHelloResponse(channel,new Response(hello,hello.getName(),server_name, error), () -> close(connection));
            return;
        }

        cs.setHello(hello);

        EVPControlSession sessionToAdd = cs;

        // RUDP channels deliver their events to the session
        if (channel instanceof RUDPChannel) {
            ((RUDPChannel)channel).setRUDPListener(sessionToAdd);
            // Only RUDP channels record the session on the Connection, matching the listener set
            // just above.
            connection.session = sessionToAdd;
        } 
        
        // Protocol and port come from the subclass and are the same values used for
        // failed-connection audit entries.
        sessionToAdd.setProtocol(getProtocol());
        sessionToAdd.setServerPort(getServerPort(channel));

        //Stop listening for events from the Channel as the session takes over from here
        m_selector.removeChannel(channel.getSelectableChannel());

        // The channel was removed from the selector first, so readXML is not driven again for a
        // channel the session now handles.
        addSession(sessionToAdd);

        tidyUpConnection(connection);
        
    }

    protected abstract int getServerPort(Channel channel);
    protected abstract String getProtocol();

    /**
     * A version below the minimum is incompatible, and the minimum is lowered when
     * client_compatibility_mode is true. With the mode off, 7.0.5 compares below 7.1.0 and returns
     * true; with it on, 7.0.5 is not below 7.0.0 and returns false.
     */
    public static boolean isClientIncompatible(String clientVersion){
        String minClientCompat = "7.1.0";
        if(Boolean.parseBoolean(Configuration.getProperty("client_compatibility_mode"))){
            minClientCompat = "7.0.0";
        }
        if(VersionCompare.compareVersions(clientVersion, minClientCompat) <0){
            return true;
        }
        return false;
    }


    /**
     * Failed Hellos are audit-logged with address, port, protocol and reason. The write and the
     * callback then run later through the tracker, keyed by host string. When the remote address
     * is null, nothing is sent and the callback never runs.
     */
    private void sendHelloResponse(Channel c, Response resp, Runnable r) {
        final String remoteAddress;
        if ((remoteAddress = getRemoteAddress(c)) != null) {
            if (resp.getError() != null) {
                AuditLog.log(AuditLog.AuditLogType.FAILED_CONNECTION, new FailedConnectionMetaData(remoteAddress, getServerPort(c), getProtocol(), resp.getError()));
            }
            m_hello_response_tracker.delay(() -> {
                writeHelloResponse(c, resp.createResponse());
                r.run();
            },
                    remoteAddress);
        }

    }


    /**
     * A write failure is caught and logged at info level, so the callback queued after this call
     * in sendHelloResponse still runs.
     */
    private void writeHelloResponse(Channel c, String hello_response_xml) {
        try {
            if (m_log_xml) {
                m_sys_log.info("Sending XML:\n"+hello_response_xml);
            }
            c.sendBytes(hello_response_xml.getBytes());
            while (!c.doWrite(c)) {
                //Spin until it's sent
            }
        } catch (IOException e) {
            Slf4jLoggerManager.getSystemLogger().info("could not send hello response ", e);
        }
    }

    /**
     * getHostString returns the literal or given host without a reverse lookup. The address must
     * be an InetSocketAddress, or the cast throws.
     */
    private String getRemoteAddress(Channel c) {
        String address = null;
        final SocketAddress s ;
        if ((s = c.getRemoteAddress()) != null) {
            address = ((InetSocketAddress)s).getHostString();
        }
        return address;
    }

    /**
     * Decodes the Base64 challenge and hashes it with MD5. The digest is then hashed 18 more
     * times, 19 digests in all, and the last is returned Base64 encoded. A null challenge or a
     * missing MD5 provider yields null.
     */
    private String processChallenge(String challenge) {
        String rc = null;
        if (challenge == null) {
            rc = null;
        } else {
            Base64Decoder dec = new Base64Decoder();
            byte[] bytes = dec.decode(challenge);

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] code_bytes = md.digest(bytes);
                for (int i=0; i<18; ++i) {
                    code_bytes = md.digest(code_bytes);
                }
                Base64Encoder enc = new Base64Encoder();
                rc = enc.encode(code_bytes);
            } catch (NoSuchAlgorithmException nsae) {
                rc = null;
            }
        }
        return rc;
    }

    /**
     * The chosen compression is written back into the Hello so the client sees it. It is null when
     * nothing requested is supported, and that null is also passed to the session.
     */
    private String getCompression(Hello hello) {
        String requested = hello.getCompression();
        String compression = requested;
        if (requested != null) {
            // find best
            compression = selectBestCompression(requested);
            hello.setCompression(compression);
            if (compression == null) {
                m_sys_log.warn("Control channel cannot use unsupported compression: "+requested);
            } else {
                m_sys_log.debug("Control channel using compression "+compression);
            }
        }
        return compression;
    }

    private String selectBestCompression(String compression) {
        // Splits on commas with optional surrounding spaces and sorts the result, because
        // binarySearch needs a sorted array. Preference is Deflate3, Deflate2, Deflate, then
        // Huffman, matched case-sensitively: "Huffman, Deflate2" sorts to Deflate2, Huffman and
        // picks Deflate2.
        String [] split = compression.split("\\s*,\\s*");
        Arrays.sort(split);
        if (Arrays.binarySearch(split, "Deflate3") >= 0) {
            compression = "Deflate3";
        } else if (Arrays.binarySearch(split, "Deflate2") >= 0) {
            compression = "Deflate2";
        } else if (Arrays.binarySearch(split, "Deflate") >= 0) {
            compression = "Deflate";
        } else if (Arrays.binarySearch(split, "Huffman") >= 0) {
            compression = "Huffman";
        } else {
            compression = null;
        }
        return compression;
    }

    /**
     * Runs after every rejected Hello response and directly on a pending-name conflict.
     */
    protected abstract void close(Connection connection);

    /**
     * Test for ability to write to a channel
     * @return true if nothing more to do, false otherwise
     */
    @Override
    public boolean doWrite(Object o) { return true; }

    /**
     * Test for ability to resume connect to a channel
     * @return true if nothing more to do, false otherwise
     */
    @Override
    public boolean doConnect(Object o) { return false; }
     
    /**
     * Test for ability to resume accepting on a channel
     * @return true if nothing more to do, false otherwise 
     */
    @Override
    public boolean doAccept(Object o) { return false; }

    /**
     * Returns the actual channel associated with this ConnectionManager
     * Effectively returns null as there is no associated channel.
     * @return null
     */
    public SelectableChannel getSelectableChannel() { return null; }

    /**
     * Reports only the number of pending tokens.
     */
    @Override
    public String stateToString() {
        return new StringBuilder()
                .append("  EVPConnectionManager\n    Allowed Tokens = ").append(m_allowed_tokens.size()).append("\n")
                .toString();
    }

    /**
     * Has no effect for this manager.
     */
    public void cancel() {}

    /**
     * Entity ID of the running NetworkServer, supplied to the crypto module through
     * CryptoModuleCallback.
     */
    public String getEntityID() {
        return NetworkServer.getInstance().getEntityID();
    }

    /**
     * Always returns null: no per-server key is offered here.
     */
    public String getServerKey(String s) {
        return null;
    }

    /**
     * Keys come from the public keys delegate; a SQLException there is rethrown as a
     * CallbackException.
     */
    public String getKey(EVKeyName keyName) throws CryptoModuleCallback.CallbackException {
        try {
            return m_public_keys_delegate.getKey(keyName);
        }
        catch ( SQLException e)
        {
            throw new CryptoModuleCallback.CallbackException(e);
        }
    }

    /**
     * Always signs with LOCAL_PRIVATE_RSA_KEY_V4, whatever the caller is negotiating.
     */
    public String sign(byte[] bytes) {
        return m_public_keys_delegate.sign(bytes, EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4);
    }



    /**
     * Always throws, so keys can never be stored through this callback.
     */
    public void storeKey(EVKeyName keyName, String key) {
        throw new IllegalArgumentException("Store key not allowed on ConnectionManager.");
    }

    /**
     * Always returns false, so a new server key is never accepted through this manager.
     */
    public boolean verifyNewServerKey(String s, String s1, String s2, String s3) {
        return false;
    }

    /**
     * Always returns false, so a server key change is never accepted here either.
     */
    public boolean verifyServerKeyChange(String s, String s1, String s2, String s3) {
        return false;
    }
}
