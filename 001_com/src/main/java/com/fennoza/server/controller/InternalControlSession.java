package com.fennoza.server.controller;

import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.data.ControlData;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.selector.SelectorInterface;

import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import java.io.IOException;

/**
 * A class for having control sessions that are internal to the server.
 * 
 * The internal control session uses an incoming queue and a response queue.
 * Methods are provided for queueing commands and waiting on their responses.
 * 
 */
public class InternalControlSession extends ControlSession {
    private boolean m_closed = false;

    /** The incoming messages. */
    protected BlockingQueue<ProtocolUnit> m_incoming = new LinkedBlockingQueue<ProtocolUnit>();

    /* the response queue messages. */
    private ConcurrentMap<ResponseKey, List<Response>> m_rsp_queue = new ConcurrentHashMap<ResponseKey, List<Response>>();

    private String m_salt_base64 = null;

    /* Keep alive info */
    private long m_last_request_time = System.currentTimeMillis();
    private long m_last_response_time = System.currentTimeMillis();

    /* used to create unique command sequence numbers */
    private AtomicLong m_cmd_number = new AtomicLong();

    /**
     * Returns the commands of all the messages sent to this control session
     * and removes those messages from the incoming queue.
     * 
     * @return all the messages sent to this session
     */
    public Collection<? extends Command> clearMessages() {
        List<? extends ProtocolUnit> messages;

        // Only Message units are taken and removed; EventWrapper units stay in the queue.
        messages = m_incoming.stream()
                             .filter(c -> c instanceof Message)
                             .collect(Collectors.toList());

        // remove messages from incoming queue
        m_incoming.removeAll(messages);

        Collection<Command> commands;

        // Commands are returned in the order their messages were queued.
        commands = messages.stream()
                           .map(c -> ((Message) c).getCommand())
                           .collect(Collectors.toList());

        return commands;
    }

    /**
     * Get the session closed status.
     * 
     * @return true if this session is closed.
     */
    public boolean isClosed() {
        return m_closed;
    }

    /**
     * Standard constructor.
     * 
     * @param login_manager the global login manager.
     */
    public InternalControlSession(LoginManager login_manager, PrincipalManagementProvider management_provider, AccessControlProvider access_control_provider, PolicyManager policy_manager, PublicKeysDelegate keys_delegate) {
        super(login_manager, management_provider, access_control_provider, policy_manager, keys_delegate);
    }

    /**
     * Constructor using the system principal, a controller interface and no
     * remote address.
     * 
     * @param login_manager the global login manager.
     * @param controller the controller interface.
     */
    public InternalControlSession(LoginManager login_manager, PrincipalManagementProvider management_provider, AccessControlProvider access_control_provider, ControllerInterface controller, PolicyManager policy_manager, PublicKeysDelegate keys_delegate) {
        // Uses the system principal and no remote address.
        this(login_manager, management_provider, access_control_provider, controller, RBACPrincipal.SYSTEM, policy_manager, keys_delegate, null);
    }

    /**
     * Standard constructor, that starts with an RBAC Principal and a controller
     * interface.
     * 
     * @param login_manager the global login manager.
     * @param m_controller the controller interface.
     * @param rbac_principal RBAC Principal for the internal session to use
     */
    public InternalControlSession(LoginManager login_manager, PrincipalManagementProvider management_provider, AccessControlProvider access_control_provider, ControllerInterface m_controller, RBACPrincipal rbac_principal, PolicyManager policy_manager, PublicKeysDelegate keys_delegate, SocketAddress socketAddress) {
        // Chains to the base constructor first so the inherited managers exist before the
        // controller, id and principal are set.
        this(login_manager, management_provider, access_control_provider, policy_manager, keys_delegate);

        // set the controller
        this.m_controller = m_controller;

        // create the control id
        m_id = new ControlID(null, "monitor", "1.0", 60000, null);

        // add meta data and a valid name
        String meta_data = "internal:server," + "app:REST-API" + ",app_ver:" + VersionInfo.getVersion();
        m_id.addMetaData(meta_data);
        m_id.setRemoteAddress(socketAddress);

        // no license
        setLicence(null);

        // set the hard coded principal
        setPrincipal(rbac_principal);
    }

    @Override
    public void sendKeepAlive() {};

    public boolean wasOpenCancelled() {
        return m_closed;
    }

    /**
     * Returns early in state 2; in any other state the session registers itself with the
     * controller.
     */
    public void open() throws ServerFullException {
        // if open and already being used just return
        if (getState() == OK_STATE) {
            return;
        }

        // notify the control session that we are open
        m_controller.newControlSession(this);
    }

    /**
     * The flag is set before the controller is told, so isActive and wasOpenCancelled report
     * closed from here on, even when m_id is null.
     */
    public void close() {
        // tag control session as closed
        m_closed = true;

        // close just this internal control session
        if (m_id != null) {
            m_controller.closeControlSession(m_id);
        }
    }

    /**
     * Simple access point for messages not wanting to have access to the
     * internals of the ControlInterface.
     * 
     * @param p_message message received by server and being passed to the
     *            incoming message queue
     */
    public void queueMessage(Message p_message) {
        m_incoming.add(p_message);

        // dataReady is signalled only once a session controller is set; until then the message
        // just waits in the queue.
        if (m_session_ctrl != null) {
            m_session_ctrl.dataReady(this);
        }
    }

    /**
     * Will queue up the message's command to the local server and will wait
     * for the response from message.getTo() using the timeout length. If the
     * timeout time is reached, a null value will be returned.
     * 
     * @param message the message to send
     * @param timeout maximum wait time for this thread before a null
     *            message is returned.
     * @return EVS Response found waiting for the specified command.
     */
    public Response queueAndWaitOnLocalResponse(Message message, long timeout) {
        // queue up message
        queueLocalCommand(message);

        // return response
        return waitForResponse(message.getTo(), message.getCommand(), timeout);
    }

    /**
     * Will queue up the command to the local server and will wait for the
     * target response specified using the timeout length. If the timeout time
     * is reached, a null value will be returned.
     * 
     * @param command the command to send
     * @param timeout maximum wait time for this thread before a null
     *            message is returned.
     * @return EVS Response found waiting for the specified command.
     */
    public Response queueAndWaitOnLocalResponse(Command command, long timeout) {
        // queue up message
        queueLocalCommand(command);

        // return response
        return waitForLocalResponse(command, timeout);
    }

    /**
     * Will queue up the command the to the specified responder endpoint, and
     * wait for the target response specified using the timeout length. If the
     * timeout time is reached, a null value will be returned.
     * 
     * @param command the command to send
     * @param timeout maximum wait time for this thread before a null
     *            message is returned.
     * @param responder the name of the node to write the command to.
     * @return EVS Response found waiting for the specified command.
     */
    public Response queueAndWaitOnResponse(Command command, String responder, long timeout) {
        // queue up message
        queueCommand(command, responder);

        // return response
        return waitForResponse(responder, command, timeout);
    }

    /**
     * Will queue up a message using the message.getTo() endpoint and will wait
     * for the target response specified using the timeout length. If the
     * timeout time is reached, a null value will be returned.
     * 
     * @param message the message to send
     * @param timeout maximum wait time for this thread before a null
     *            message is returned.
     * @return EVS Response found waiting for the specified command.
     */
    public Response queueAndWaitOnResponse(Message message, long timeout) {
        // queue up message
        queueCommand(message.getCommand(), message.getTo());

        // return response
        return waitForResponse(message.getTo(), message.getCommand(), timeout);
    }

    public void queueLocalCommand(Message message) {
        Command command = null;

        try {
            command = message.createCommand();
        } catch (ParseException pe) {
            ParseException ex = pe;
            ex.printStackTrace();
            // falls through to a null pointer exception below
        }

        // queue up local command
        queueLocalCommand(command);
    }

    /**
     * Sequence numbers come from a per-session counter starting at 0 (the first command gets 0,
     * the next 1). waitForResponse matches responses by this number, so it must be set before the
     * message is queued.
     */
    public void queueLocalCommand(Command command) {
        // assign unique sequence number
        command.setCommandSequenceNumber(m_cmd_number.getAndIncrement());

        // the local server is the target
        String server_name = Configuration.getProperty("server_name");

        // add message to incoming list
        queueMessage(new Message(command, server_name, getID().getName()));
    }

    /**
     * Numbered from the same counter as local commands, so numbers never repeat within one
     * session.
     */
    public void queueCommand(Command command, String to) {
        // assign unique sequence number
        command.setCommandSequenceNumber(m_cmd_number.getAndIncrement());

        // add message to incoming list
        queueMessage(new Message(command, to, getID().getName()));
    }

    /**
     * Events get no sequence number and are never waited on.
     */
    public void queueEvent(Command command, String to) {
        // add event to incoming list
        m_incoming.add(new EventWrapper(command, to, getID().getName()));

        if (m_session_ctrl != null) {
            m_session_ctrl.dataReady(this);
        }
    }

    /**
     * Only a non-empty queue refreshes the time reported by getLastReadTime. Each unit is taken
     * off the queue as it is handled, so it is routed once. Units that are neither Message nor
     * EventWrapper are skipped.
     */
    public void processIncoming() throws IOException, SystemEventProcessException {
        // if data is waiting keep alive is active
        if (m_incoming.size() > 0) {
            m_last_request_time = System.currentTimeMillis();
        }

        for (ProtocolUnit puni; (puni = m_incoming.poll()) != null; ) {
            if (puni instanceof Message) {
                handleMessage((Message) puni);
            } else if (puni instanceof EventWrapper) {
                handleEvent((EventWrapper) puni);
            }
        }
    }

    @Override
    public Protocol getPreferredVideoProtocol() {
        return Protocol.EV_UDP;
    }

    @Override
    public Protocol getPreferredDataProtocol() {
        return Protocol.TCP;
    }

    /**
     * Closing overrides the state: a closed session is never active.
     */
    @Override
    public boolean isActive() {
        // active only in states 2 and 4, and only while not closed
        if (getState() == OK_STATE || getState() == UNAUTHENTICATED_STATE) {
            if (m_closed == false) {
                return true;
            }
        }

        return false;
    }

    @Override
    public long getLastReadTime() {
        return m_last_request_time;
    }

    @Override
    public long getLastSendTime() {
        return m_last_response_time;
    }

    @Override
    public void openStream(SessionToken session_token) {
        // not supported for internal control session.
    }

    @Override
    public void repairStream(SessionToken session_token) {
        // not supported for internal control session.
    }

    @Override
    public void prepareForClosing() {
        // not supported for internal control session.
    }

    @Override
    public ControlData getControlData() {
        // not supported for internal control session.
        return null;
    }

    @Override
    protected void authComplete(Authenticate auth_cmd) {
        // not supported for internal control session.
    }

    @Override
    protected void authFailed() {
        // not supported for internal control session.
    }

    @Override
    protected void processOpenStreamResponse(Response response_for_controlling_client) {
        // not supported for internal control session.
    }

    @Override
    protected void sendMessage(Message message) {
        // not required for an internal control session
    }

    /**
     * Create a response list if one doesn't already exist for this command.
     * 
     * @param key the response key
     * @return the list to find the response associated with.
     */
    private List<Response> getList(ResponseKey key) {
        List<Response> responses;

        // Creating the list on first use lets a waiter block on it before any response has
        // arrived.
        if ((responses = m_rsp_queue.get(key)) == null) {
            // add responses
            responses = m_rsp_queue.computeIfAbsent(key, k -> new LinkedList<Response>());
        }

        return responses;
    }

    /**
     * Sends responses and adds them the to response queue.
     * 
     * @param response the response to add to the response queue.
     */
    @Override
    protected void sendResponse(Response response) {
        // Records the time reported by getLastSendTime.
        m_last_response_time = System.currentTimeMillis();

        // lookup the response associated with this command.
        ResponseKey key = new ResponseKey(response.getFrom(), response.getCommandName());
        // The key is responder plus command name, so all outstanding commands of one name to one
        // responder share a list and are told apart by sequence number.
        List<Response> responses = getList(key);

        synchronized (responses) {
            // queue up the response
            responses.add(response);

            // notify all potential waiting responses of this new message
            responses.notifyAll();

            // add the list back, in case it was removed from m_rsp_queue
            // meanwhile
            m_rsp_queue.put(key, responses);
        }
    }

    /**
     * Removes and clears the responses queued for the given responder and
     * command.
     */
    public void clearResponses(String responder, String command) {
        // Removing the list first means a waiter still holding it sees it emptied, while the next
        // sendResponse or getList creates a fresh list under the same key.
        List<Response> responses = m_rsp_queue.remove(new ResponseKey(responder, command));

        if (responses == null) {
            return;
        }

        synchronized (responses) {
            // clear the responses for this command
            responses.clear();
        }
    }

    /**
     * Waits (up to given time limit) for the local server to respond to
     * the given command Will check if responses were already received.
     * 
     * @param timeout the amount of time to wait for a response before timing
     *            out.
     * @return the Response from the given responder or null if a response was
     *         not found/timed out.
     */
    public Response waitForLocalResponse(Command command, long timeout) {
        return waitForResponse(Configuration.getProperty("server_name"), command, timeout);
    }

    /**
     * Waits (up to given time limit) for the specified responder to respond to
     * the given command Will check if responses were already received.
     * 
     * @param timeout the amount of time to wait for a response before timing
     *            out.
     * @return the Response from the given responder or null if a response was
     *         not found/timed out.
     */
    public Response waitForResponse(String to, Command command, long timeout) {
        // A null command yields null at once, without waiting.
        if (command == null) {
            return null;
        } else {
            Response response;

            // reference to the command name
            String command_name = command.getCommandName();

            // This number pairs a response with its command, so the command must have been queued
            // through this session before waiting.
            long command_sequence_number = command.getCommandSequenceNumber();

            // The remaining time is measured from the start of the call: with a timeout of 5000
            // and 1200 ms already spent, the next wait is 3800 ms. A timeout of zero or less
            // returns null without looking at queued responses.
            try {
                // list of responses, fetched again on each pass
                List<Response> responses;

                // start time of the wait
                long last_wait_time = System.currentTimeMillis();

                // time remaining
                long timeout_remaining = timeout;

                // true only on the first pass of the outer loop
                boolean first_pass = true;

                // found response
                boolean found_response = false;

                // last queued response seen by the previous scan
                Response last_seen = null;

                // outer loop
                while (timeout_remaining > 0) {
                    // get list of responses, it may have been replaced in the queue
                    responses = getList(new ResponseKey(to, command_name));

                    // The list lock pairs with sendResponse, which adds and calls notifyAll under
                    // the same lock; waiting outside it would throw IllegalMonitorStateException
                    // and could miss the notification.
                    synchronized (responses) {
                        // wait if nothing is queued, or after the first pass
                        // when nothing was added since the previous scan
                        if (responses.size() == 0 || (first_pass == false && responses.get(responses.size() - 1) == last_seen)) {
                            // On the first pass a response that is already queued is checked
                            // without waiting. Later passes wait unless a response was added
                            // since the previous scan, as only a newly added response can match.
                            responses.wait(timeout_remaining);
                        }

                        first_pass = false;

                        // inner loop, this will loop ones only, but will help
                        // breaking the loop clean
                        while (responses.size() > 0) {
                            response = null;

                            // Responses for other commands of the same name stay queued for their
                            // own waiters. A response is taken only on an equal sequence number,
                            // or when its sequence number is -200, which any waiter on this key
                            // takes.
                            Iterator<Response> iterator = responses.iterator();

                            // loop over responses
                            while (iterator.hasNext()) {
                                // get next response if found will break out of
                                // this loop and with a true for having a
                                // response
                                if ((response = iterator.next()).getCommandSequenceNumber() == command_sequence_number) {
                                    // found the correct response, break out now
                                    // and return the response in a valid state
                                    found_response = true;
                                    break;
                                } else if (response.getCommandSequenceNumber() == -200L) {
                                    // handle failure
                                    found_response = true;
                                    break;
                                }
                            }

                            // if there was a valid response
                            if (found_response) {
                                // remove from response list, return this
                                // response
                                responses.remove(response);
                                // Parsing happens after removal, so a ParseException here drops
                                // the response and ends the wait with null.
                                response.createCommand();

                                return response;
                            }

                            break;
                        }

                        // remember the last response scanned
                        last_seen = responses.size() > 0 ? responses.get(responses.size() - 1) : null;

                        // remove empty response lists from the queue
                        if (responses.size() == 0) {
                            // An emptied list is dropped from the map. sendResponse puts its list
                            // back after adding, so a response added to a removed list is still
                            // found by later waiters.
                            m_rsp_queue.remove(new ResponseKey(to, command.getCommandName()));
                        }
                    }

                    // if this point is reached a response hasn't been found,
                    // compute the time still left to wait
                    timeout_remaining = timeout - (System.currentTimeMillis() - last_wait_time);
                }

                // if it makes it here, just return null (timed out)
                return null;
            } catch (InterruptedException | ParseException e1) {}

            // Reached on interruption or a parse failure; both end the wait with null, the same as
            // a timeout.
            return null;
        }
    }

    @Override
    protected void sendEvent(EventWrapper event) {
        // not required for an internal control session

    }

    @Override
    protected boolean isUsingSecurity() {
        return false;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    public void repairSession(Session session) {
        // not required for an internal control session
    }

    @Override
    public void closeSession() {
        m_encoder_events_manager.purgeClient(m_id);

        // close it
        if (m_id != null) {
            m_id.release();
        }
    }

    @Override
    public boolean doWrite(SelectableChannel channel) {
        // not required for local client

        return true;

    }

    @Override
    public void doRead(SelectableChannel channel) {
        // not required for local client
    }

    @Override
    public void registerChannels(SelectorInterface selector) {
        // not required for local client
    }

    @Override
    public void removeChannels(SelectorInterface selector) {
        // not required for local client
    }

    @Override
    public void setTimerTaskListener(EventTimerTaskListener time_task) {
        // not required for local client
    }

    /**
     * Events are always attributed to the system principal, whatever principal this session was
     * built with.
     */
    @Override
    protected String getEventSourceName() {
        return RBACPrincipal.SYSTEM.getName();
    }

    /**
     * Key of the response queue: responder name and command name.
     */
    class ResponseKey {
        protected final String m_responder;

        protected final String m_cmd;

        protected ResponseKey(String responder, String command) {
            m_responder = responder;
            m_cmd = command;
        }

        @Override
        public int hashCode() {
            // Concatenation makes ("ab", "c") and ("a", "bc") hash alike; equals still tells them
            // apart. A null part hashes as the text "null".
            return (m_responder + m_cmd).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ResponseKey) {
                ResponseKey key = (ResponseKey) obj;

                // Null-safe comparison: two null responders, or two null command names, count as
                // equal.
                if (!(key.m_responder == m_responder || (key.m_responder != null && key.m_responder.equals(m_responder)))) {
                    return false;
                } else if (!(key.m_cmd == m_cmd || (key.m_cmd != null && key.m_cmd.equals(m_cmd)))) {
                    return false;
                }

                return true;

            } else {
                return false;
            }
        }
    }

};
