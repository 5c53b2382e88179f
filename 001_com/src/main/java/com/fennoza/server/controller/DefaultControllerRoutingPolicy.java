/*
 * Routes protocol messages, responses and events between sessions held by a single controller.
 * Each route method returns null on success or an error code string. An item addressed to this
 * server's name, or to an empty address, is handled by the session it came from, found by the int
 * from id. Any other address is first mapped from a stream name to its owning encoder through
 * StreamService. If that encoder has a session in the ControlLookup, the item is passed to it
 * according to the session's state. The protected steps are separate so that subclasses can
 * override parts of the flow.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.xml.Addressable;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.session.Session;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;

public class DefaultControllerRoutingPolicy implements ControllerRoutingPolicy {

    /**
     * Not final, unlike the other fields; it is assigned once in the constructor.
     */
    protected Logger m_sys_log;
    /**
     * Holds the local control sessions, searched by destination name for routing and by int id for
     * local handling.
     */
    protected final ControlLookup m_lookup;
    /**
     * The name that marks an item as addressed to this controller itself.
     */
    protected final String m_server_name;
    protected final StreamService m_stream_service;


    public DefaultControllerRoutingPolicy(ControlLookup lookup , String server_name, StreamService streamService) {
        m_lookup = lookup;
        m_server_name = server_name;
        m_sys_log = Slf4jLoggerManager.getSystemLogger();
        m_stream_service = streamService;
    }

    @Override
    public String routeMessage(Message message, int from) {
        if(message == null){
            return "not_routable";
        }
        //handle message if Controller
        if (m_server_name.equals(message.getTo()) || "".equals(message.getTo())) {
            return handleMessageLocal(message, from);
        } // route message if to Encoder
        else {
            try {
                // A client may address a stream; getTo turns that stream name into the encoder
                // that owns it, and any name that is not a stream passes through unchanged.
                final String to = getTo(message);

                if (m_lookup.doesExistLocally(to )) {
                    return routeMessageLocal(message, to );
                }
                else if (canBeOffline(message)) {
                    return handleMessageLocal(message, from);
                }
                else {
                    m_sys_log.info("Cannot Route message: '" + message.getCommandName() +
                            "' to: '" + message.getTo() + "'"
                            + " from: '" + message.getFrom() + "' dest does not exist");
                    return "not_routable";
                }
            } catch (StreamException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while routing message: ", e);
                return "unknown_error";
            }
        }
    }

    /**
     * Only get_features may be handled while its target encoder has no local session.
     */
    protected static boolean canBeOffline(Message message){
        return message.getCommandName().equals("get_features");
    }

    @Override
    public String routeResponse(Response response, int from) {
        if(response == null){
            return "not_routable";
        }
        // request to controller server
        if (m_server_name.equals(response.getTo()) ||
                "".equals(response.getTo())) {
            return handleResponseLocal(response, from);
        }// Encoder
        else {
            try {
                final String to = getTo(response);

                if (m_lookup.doesExistLocally(to)) {
                    return routeResponseLocal(response, to);
                } else {
                    m_sys_log.info("Cannot Route response: '" + response.getCommandName() +
                            "' to: '" + response.getTo() + "'"
                            + " from: '" + response.getFrom() + "' dest does not exist");
                    return "not_routable";
                }
            } catch (StreamException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while routing response: ", e);
                return "unknown_error";
            }
        }
    }

    @Override
    public String routeEvent(EventWrapper message, int from) {
        if(message == null){
            return "not_routable";
        }
        if (m_server_name.equals(message.getTo()) || "".equals(message.getTo())) {
            return handleEventLocal(message, from);
        } else {
            try {
                final String to = getTo(message);
                if (m_lookup.doesExistLocally(to)) {
                    return routeEventLocal(message, to);
                } else {
                    m_sys_log.info("Cannot Route response: '" + message.getCommandName() +
                            "' to: '" + message.getTo() + "'"
                            + " from: '" + message.getFrom() + "' dest does not exist");
                    return "not_routable";
                }
            } catch(StreamException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while routing event: " , e);
                return "unknown_error";
            }
        }
    }

    /**
     * Returns null only when the session is in OK_STATE and accepts the message. For example, a
     * disconnected or errored session gives encoder_disconnected, an unauthenticated one gives
     * encoder_unauthenticated, and any other state, including AUTH_PASSWORD_UPDATE_STATE, gives
     * not_routable.
     */
    protected String routeMessageLocal(Message message, String to ) {
    	if(message == null){
            return "not_routable";
        }
        
        ControlSession session;
        Optional<ControlSession> optional;
        // A null Optional from the lookup is treated like an empty one: there is no session to
        // deliver to.
        if ((optional = m_lookup.getLocalControlSession(to)) == null || !optional.isPresent())
            return "not_routable";

        session = optional.get();
        switch (session.getState()) {
            case Session.DISCONNECTED_STATE:
            case Session.ERROR_STATE:
                m_sys_log.warn("Cannot route message: " + message.getCommandName() + " to: '"
                        + message.getTo() + "' from: '" + message.getFrom()
                        + "' dest is in unexpected state: " + Session.stateToString(session.getState()));
                return "encoder_disconnected";

            case Session.OK_STATE:
                try {
                    // The debug line below is logged only after delivery succeeds; a
                    // ParseException returns unknown_error first.
                    session.routeMessage(message);
                }
                catch(ParseException pe){
                    m_sys_log.warn(String.format("Cannot route message: %s to: '%s' from: '%s' The message could not be parsed" , message.getCommandName() , message.getTo() , message.getFrom()),pe);
                    return "unknown_error";
                }
                m_sys_log.debug("Routing message: '" + message.getCommandName() + "' to: '"
                        + message.getTo() + "' from: '" + message.getFrom() + "'");
                return null;

            case Session.UNAUTHENTICATED_STATE:
                m_sys_log.warn("Cannot route message: " + message.getCommandName() + " to: '"
                        + message.getTo() + "' from: '" + message.getFrom()
                        + "' dest is in unexpected state: " + Session.stateToString(session.getState()));
                return "encoder_unauthenticated";

            default:
                m_sys_log.warn("Cannot route message: " + message.getCommandName() + " to: '"
                        + message.getTo() + "' from: '" + message.getFrom()
                        + "' dest is in unexpected state: " + Session.stateToString(session.getState()));
                return "not_routable";
        }
    }

    /**
     * A null response yields unknown_error here, whereas the other local routing methods return
     * not_routable for null input.
     */
    protected String routeResponseLocal(Response response, String to) {
    	if(response == null){
            return "unknown_error";
        }
        ControlSession session;
        Optional<ControlSession> optional;
        if ((optional = m_lookup.getLocalControlSession(to)) == null || !optional.isPresent())
            return "not_routable";

        session = optional.get();

        int state = session.getState();
        switch (state) {
            case Session.DISCONNECTED_STATE:
            case Session.ERROR_STATE:
                m_sys_log.warn(
                        "Cannot route response: " + response.getCommandName() + " to: '" + response.getTo() + "' " +
                                "from: '" + response.getFrom() + "' " +
                                "dest is in unexpected state: " + Session.stateToString(state));
                return "encoder_disconnected";

            case Session.OK_STATE:
                session.routeResponse(response);
                m_sys_log.debug("Routing response: " + response.getCommandName() + " to: " + response.getTo() + " from: " + response.getFrom());
                return null;

            case Session.UNAUTHENTICATED_STATE:
            // AUTH_PASSWORD_UPDATE_STATE shares the authenticate exception only for responses.
            // Messages and events sent to a session in that state fall to default and get
            // not_routable.
            case Session.AUTH_PASSWORD_UPDATE_STATE:
                // allow 'authenticate' response to be delivered to authenticating clients
                if ("authenticate".equals(response.getCommandName())) {
                    session.routeResponse(response);
                    m_sys_log.debug("Routing response: " + response.getCommandName() + " to: " + response.getTo() + " from: " + response.getFrom());
                    return null;
                }

                m_sys_log.warn("Cannot route message: " + response.getCommandName()
                        + " to: '" + response.getTo() + "' from: '"
                        + response.getFrom() + "' dest is in unexpected "
                        + "state: " + Session.stateToString(state));
                return "encoder_unauthenticated";

            default:
                m_sys_log.warn("Cannot route response: " + response.getCommandName() + " to: '"
                        + response.getTo() + "' from: '" + response.getFrom()
                        + "' dest is in unexpected state: " + Session.stateToString(state));
                return "not_routable";
        }
    }

    /**
     * Mirrors routeMessageLocal, except that event delivery has no ParseException case.
     */
    protected String routeEventLocal(EventWrapper event, String to) {
    	if(event == null){
            return "not_routable";
        }
        ControlSession session;
        Optional<ControlSession> optional;
        if ((optional = m_lookup.getLocalControlSession(to))  == null || !optional.isPresent())
            return "not_routable";

        session = optional.get();
        switch (session.getState()) {
            case Session.DISCONNECTED_STATE:
            case Session.ERROR_STATE:
                m_sys_log.warn(
                        "Cannot route event: " + event.getCommandName() + " to: '" + event.getTo() + "' " +
                                "from: '" + event.getFrom() + "' " +
                                "dest is in unexpected state: " + Session.stateToString(session.getState()));
                return "encoder_disconnected";

            case Session.OK_STATE:
                session.routeEvent(event);
                m_sys_log.debug("Routing event: " + event.getCommandName() + " to: " + event.getTo() + " from: " + event.getFrom());
                return null;

            case Session.UNAUTHENTICATED_STATE:
                m_sys_log.warn("Cannot route event: " + event.getCommandName()
                        + " to: '" + event.getTo() + "' from: '"
                        + event.getFrom() + "' dest is in unexpected "
                        + "state: " + Session.stateToString(session.getState()));
                return "encoder_unauthenticated";

            default:
                m_sys_log.warn("Cannot route event: " + event.getCommandName() + " to: '"
                        + event.getTo() + "' from: '" + event.getFrom()
                        + "' dest is in unexpected state: " + Session.stateToString(session.getState()));
                return "not_routable";
        }
    }

    /**
     * The session that sent the message handles it. IOException or SystemEventProcessException is
     * printed and turned into not_routable instead of propagating.
     */
    protected String handleMessageLocal(Message message, int from) {
        if(message == null){
            return "not_routable";
        }
        // The lookup here is by the sender's int id, not by a destination name.
        Optional<ControlSession> session = m_lookup.getLocalControlSession(from);
        String error = null;

        if( session != null && session.isPresent())
            try {
                session.get().handleMessage(message);
            } catch(IOException | SystemEventProcessException e){
                e.printStackTrace();
                error = "not_routable";
            }
        else {
            error = "not_routable";
            Slf4jLoggerManager.getSystemLogger().warn("controller couldn't handle message for " + from + " session was null");
        }
        return error;


    }

    /**
     * Like handleMessageLocal, but only IOException is caught from the session.
     */
    protected String handleResponseLocal(Response response, int from) {
        if(response == null){
            return "not_routable";
        }
        Optional<ControlSession> handler = m_lookup.getLocalControlSession(from);
        String error = null;

        if( handler != null && handler.isPresent()) {
            try {
				handler.get().handleResponse(response);
			} catch (IOException e) {
				error = "not_routable";
				e.printStackTrace();
			}
        
        }
        else {
            error = "not_routable";
            Slf4jLoggerManager.getSystemLogger().warn("controller couldn't handle response for " + from + "session was null");
        }

        return error;
    }

    /**
     * Only a missing session produces an error code. Any runtime exception from handleEvent
     * reaches the caller.
     */
    protected String handleEventLocal(EventWrapper message, int from) {
        if(message == null){
            return "not_routable";
        }
        Optional<ControlSession> handler = m_lookup.getLocalControlSession(from);
        String error = null;

        if( handler != null && handler.isPresent())
            handler.get().handleEvent(message);
        else {
            error = "not_routable";
            Slf4jLoggerManager.getSystemLogger().warn("controller couldn't handle event for " + from + "session was null");
        }

        return error;
    }

    /**
     * A null destination returns null without calling the stream service. Otherwise, for example,
     * a stream name that encoderNameForStream maps to encoder E yields E, and a plain encoder name
     * comes back unchanged.
     */
    protected <T extends Addressable> String getTo(T addressable) throws StreamException {
        if( addressable.getTo() == null ) return null;
        return m_stream_service.encoderNameForStream(addressable.getTo()).orElse(addressable.getTo());
    }
}
