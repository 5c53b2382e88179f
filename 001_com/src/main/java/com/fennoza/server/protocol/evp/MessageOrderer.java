/*
 * Orders outgoing traffic on one control link so that nothing else is sent while a request we sent
 * awaits its reply, or while a request we received awaits our reply. Two pieces of state gate
 * every send: m_waiting_to_recv_rsp holds the key of the one outstanding outgoing message, and
 * m_allowed_rsps_to_send maps keys of received messages to their send-timeout tasks. Blocked items
 * wait in one FIFO queue, which is drained when a reply arrives, an allowed response is sent or a
 * timeout clears a wait. setControl must be called before any send.
 */
package com.fennoza.server.protocol.evp;

import com.fennoza.protocol.control.Control;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.utils.events.EventTimerTask;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.HashMap;
import java.util.LinkedList;

import org.slf4j.Logger;

public class MessageOrderer {
    protected Control m_control = null;

    /**
     * Holds Message, Response and EventWrapper objects in arrival order; dispatchUnsent tells them
     * apart with instanceof.
     */
    protected LinkedList<Object> m_unsent_items = null;
    protected HashMap<String, EventTimerTask> m_allowed_rsps_to_send = null;
    protected String m_waiting_to_recv_rsp = null;
    protected EventTimerTask m_recv_task = null;
    protected TimeoutListener m_timeout_listener = null;
    protected Logger m_sys_log = null;

    public MessageOrderer(TimeoutListener listener) {
        m_timeout_listener = listener;

        m_unsent_items = new LinkedList<>();
        m_allowed_rsps_to_send = new HashMap<>();

        m_sys_log = Slf4jLoggerManager.getSystemLogger();
    }

    public void setControl(Control ctrl) {
        m_control = ctrl;
    }

    public void sendMessage(Message msg) {
        if (m_waiting_to_recv_rsp == null && 
            m_allowed_rsps_to_send.size() == 0) {
            //send
            m_control.sendMessage(msg);
            // The waiting key and the timeout share the message's key, so responseReceived and
            // recvRspTimeout can match against it.
            m_waiting_to_recv_rsp = getKey(msg);
            int t = Command.parseInt(Configuration.getProperty("control_response_timeout"));
            m_recv_task = m_timeout_listener.scheduleRecvTimeout(
                    getKey(msg), t);
            m_sys_log.debug("Sending msg, waiting to recv response: " + 
                    m_waiting_to_recv_rsp + ", timeout = " + t);
        }
        else {
            //queue
            m_sys_log.info("Cannot send message: " + getKey(msg) + " just now");
            m_unsent_items.add(msg);
        }
    }

    public void sendResponse(Response rsp) {
        // A reply to a message recorded by messageReceived goes out at once even while other waits
        // are active. Its send timeout is then cancelled and the queue retried.
        if (m_allowed_rsps_to_send.containsKey(getKey(rsp))) {
            //send - no need to worry about messed up order
            m_sys_log.debug("Sending allowed response: " + getKey(rsp));
            m_control.sendResponse(rsp);
            EventTimerTask task = m_allowed_rsps_to_send.remove(getKey(rsp));
            task.cancel();
            dispatchUnsent();
        }
        else { // !m_allowed_rsps_to_send.containsKey(getKey(rsp))
            if (m_waiting_to_recv_rsp == null && 
                m_allowed_rsps_to_send.size() == 0) {
                //send
                m_sys_log.debug("Sending response: " + rsp.getCommandName());
                m_control.sendResponse(rsp);
            }
            else {
                //queue
                m_sys_log.debug("Cannot send response: " + getKey(rsp) + " just now.");
                m_unsent_items.add(rsp);
            }
        }
    }

    public void sendEvent(EventWrapper evt) {
        if (m_waiting_to_recv_rsp == null && 
            m_allowed_rsps_to_send.size() == 0) {
            //send
            m_sys_log.debug("Sending event: " + evt.getCommandName());
            m_control.sendEvent(evt);
        }
        else {
            //queue
            m_sys_log.debug("Cannot send event: " + evt.getCommandName() + " just now.");
            m_unsent_items.add(evt);
        }
    }

    /**
     * Records an incoming message's key so that the matching reply may jump the queue; until that
     * reply is sent or its send timeout fires, every other send is queued.
     */
    public void messageReceived(Message msg) {
        //timer to stop us waiting too long for a response
        int t = Command.parseInt(Configuration.getProperty("control_response_timeout"));
        EventTimerTask task = m_timeout_listener.scheduleSendTimeout(
                getKey(msg), t);
        m_allowed_rsps_to_send.put(getKey(msg), task);
        m_sys_log.debug("Message received: " + getKey(msg) + " allowing response");
    }

    public boolean responseReceived(Response rsp) {
        m_sys_log.debug("Received response: " + getKey(rsp));
        // Only a reply whose key equals the outstanding one clears the wait. Returns true only
        // when the wait was cleared and queued items were dispatched; it returns false even when
        // the wait cleared with an empty queue.
        if (m_waiting_to_recv_rsp != null && getKey(rsp).equals(m_waiting_to_recv_rsp)) {
            m_waiting_to_recv_rsp = null;
            //cancel timeout
            if (m_recv_task != null) {
                m_recv_task.cancel();
                m_recv_task = null;
            }

            //send any queued messages
            if (m_unsent_items.size() > 0) {
                dispatchUnsent();
                return (true);
            }
        }

        return (false);
    }

    public void sendRspTimeout(String key) {
        // The reply was never sent, and dropping the entry unblocks the queue. An unknown key,
        // such as one already removed by sendResponse, is only logged.
        if (m_allowed_rsps_to_send.containsKey(key)) {
            m_allowed_rsps_to_send.remove(key);
            dispatchUnsent();
        }
        else {
            m_sys_log.debug("sendRspTimeout, key = " + key + " allowed_rsps_to_send = "
                    + m_allowed_rsps_to_send);
        }
    }

    public void recvRspTimeout(String key) {
        if ((m_waiting_to_recv_rsp != null) && (m_waiting_to_recv_rsp.equals(key))) {
            m_sys_log.debug("recvRspTimeout reached on key: " + key);
            m_waiting_to_recv_rsp = null;
            // The timer has already fired, so the task is dropped rather than cancelled.
            m_recv_task = null;
            dispatchUnsent();
        }
        else {
            m_sys_log.warn("recvRspTimeout Failed! key = " + key + " waiting_to_recv_rsp = "
                    + m_waiting_to_recv_rsp);
        }
    }

    private void dispatchUnsent() {
        //send any queued messages
        Object o = null;
        // Limits the loop to one pass over the items present at entry. Each item goes back through
        // the public send methods, which re-append it to the tail if it is still blocked. Example:
        // with queue [M1, R1, E1] and nothing waiting, M1 is sent and sets the wait, so R1 and E1
        // are re-queued in order, leaving [R1, E1].
        int size = m_unsent_items.size(), numTries = 0;
        while (!m_unsent_items.isEmpty() && (numTries < size)) {
            o = m_unsent_items.removeFirst(); //FIFO
            numTries++;
            if (o instanceof Message) {
                m_sys_log.debug("Dispatching unsent msg: " + ((Message)o).getCommandName());
                sendMessage((Message) o);
            }
            else if (o instanceof Response) {
                m_sys_log.debug("Dispatching unsent rsp: " + ((Response)o).getCommandName());
                sendResponse((Response)o);
            }
            else if (o instanceof EventWrapper) {
                m_sys_log.debug("Dispatching unsent event: " + ((EventWrapper)o).getCommandName());
                sendEvent((EventWrapper) o);
            }
        }
    }

    /**
     * Message keys are command-to-from while response keys are command-from-to, so a reply whose
     * sender and recipient are the message's recipient and sender gets the same key, for example
     * time-srv-cli for both. A null argument yields an empty key.
     */
    private String getKey(Message msg) {
        if (msg==null) return (""); 
        return (msg.getCommandName() + "-" + msg.getTo() + "-" + msg.getFrom());
    }
    private String getKey(Response rsp) {
        if (rsp==null) return (""); 
        return (rsp.getCommandName() + "-" + rsp.getFrom() + "-" + rsp.getTo());
    }
}
