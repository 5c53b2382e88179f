package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class handling the time sync command. Both client and server sides of the commands are handled by this class.
 */
public class Time extends Command
{
    /**
     * -200 marks "not set"; reset() restores the same value.
     */
    private long            m_send_time = -200;
    private long            m_time = -200;
    /**
     * The three lists stay null until the first value is added, so their getters can return null.
     */
    private List<Long>      m_send_times = null;            // Send times of client
    private List<Long>      m_times = null;                 // Server times somewhere along way to server
    private List<Long>      m_recv_times = null;            // Receive times

    /**
     * Reset all reply fields
     */
    public void reset() {
        m_send_time = -200;
        m_time = -200;

        // Dropping the lists to null means outputLists writes no s/t/r entries until values are
        // added again.
        m_send_times = null;
        m_times = null;
        m_recv_times = null;
    }

    public String getMessagePurpose() {
        return "Synchronizing time with server";
    }

    public String getCommandName() {
        return "time";
    }

    /**
     * The reply repeats the client's list entries and send_time, and adds the server's curr_time.
     */
    protected boolean createReply(MessagePrinter printer) {
        outputLists(printer);
        printer.addParameter("send_time", m_send_time);
        printer.addParameter("curr_time", m_time);
        return true;
    }

    protected boolean createMessage(MessagePrinter printer) {
        outputLists(printer);
        printer.addParameter("send_time", m_send_time);
        return true;
    }

    /**
     * Writes the lists interleaved by position: s0, t0, r0, s1, t1, r1 and so on. The lists may
     * differ in length or be null. For example, two send times and one server time give s0, t0,
     * s1.
     */
    private void outputLists(MessagePrinter printer) {
        ListIterator<Long> send_it = (m_send_times != null ? m_send_times.listIterator() : null);
        ListIterator<Long> time_it = (m_times != null ? m_times.listIterator() : null);
        ListIterator<Long> recv_it = (m_recv_times != null ? m_recv_times.listIterator() : null);

        while ( (send_it != null && send_it.hasNext()) ||
                (time_it != null && time_it.hasNext()) ||
                (recv_it != null && recv_it.hasNext()) )
        {
            // nextIndex() is read before next(), so the suffix is the zero-based position of the
            // value being written.
            if (send_it != null && send_it.hasNext()) { printer.addParameter("s" + send_it.nextIndex(), send_it.next().longValue()); }
            if (time_it != null && time_it.hasNext()) { printer.addParameter("t" + time_it.nextIndex(), time_it.next().longValue()); }
            if (recv_it != null && recv_it.hasNext()) { printer.addParameter("r" + recv_it.nextIndex(), recv_it.next().longValue()); }
        }
    }

    public void parseReply(final MessageParser parser) throws ParseException {
        NodeList items = parser.getChildNodes(parser.getReplyContent());

        for (int i = 0; i < items.getLength(); i++)
        {
            Node node = items.item(i);
            String tag = node.getNodeName();
            try {
                // "send_time" and "curr_time" must be tested before the prefix checks, or
                // "send_time" would be taken as an "s" list entry. Tags starting with any other
                // letter are ignored.
                if (tag.equals("send_time")) m_send_time = Long.parseLong(parser.getTextValue(node));
                else if (tag.equals("curr_time")) m_time = Long.parseLong(parser.getTextValue(node));
                else if (tag.startsWith("s")) addSendTime(Long.parseLong(parser.getTextValue(node)));
                else if (tag.startsWith("t")) addTime(Long.parseLong(parser.getTextValue(node)));
                else if (tag.startsWith("r")) addRecvTime(Long.parseLong(parser.getTextValue(node)));
            } catch (NumberFormatException nfe) {
                // Any non-numeric value aborts the parse, whatever the tag. Fields parsed before
                // it keep their new values.
                throw new ParseException("Failed to parse send time: " + parser.getTextValue(node));
            }
        }
    }
    /**
     * A message carries only send_time and the lists. curr_time is not read here and falls through
     * every check.
     */
    public void parseMessage(final MessageParser parser) throws ParseException {
        NodeList items = parser.getChildNodes(parser.getMessageContent());

        for (int i = 0; i < items.getLength(); i++)
        {
            Node node = items.item(i);
            String tag = node.getNodeName();
            try {
                if (tag.equals("send_time")) m_send_time = Long.parseLong(parser.getTextValue(node));
                else if (tag.startsWith("s")) addSendTime(Long.parseLong(parser.getTextValue(node)));
                else if (tag.startsWith("t")) addTime(Long.parseLong(parser.getTextValue(node)));
                else if (tag.startsWith("r")) addRecvTime(Long.parseLong(parser.getTextValue(node)));
            } catch (NumberFormatException nfe) {
                throw new ParseException("Failed to parse send time: " + parser.getTextValue(node));
            }
        }
    }

    /**
     * Get the client send time
     * @return Client time when the request was sent to the server
     */
    public long getSendTime() {
        return m_send_time;
    }

    /**
     * Set the client send time
     * @param send      Client time when the request was sent to the server
     */
    public void setSendTime(long send) {
        m_send_time = send;
    }

    /**
     * Get the server time
     * @return Server time
     */
    public long getTime() {
        return m_time;
    }

    /**
     * Set the server time
     * @param time      Server time
     */
    public void setTime(long time) {
        m_time = time;
    }

    /**
     * Add a value to the list of client send times.
     * @param time          Send time to add
     */
    public void addSendTime(long time) {
        // Lists are created on first use, so a command with no entries sends no s/t/r parameters.
        if (m_send_times == null) { m_send_times = new LinkedList<Long>(); }
        m_send_times.add(time);
    }

    /**
     * Get the send times list
     * @return                      Current send time list
     */
    public List<Long> getSendTimes() {
        return m_send_times;
    }

    /**
     * Add a value to the list of server times.
     * @param time          Value to add
     */
    public void addTime(long time) {
        if (m_times == null) { m_times = new LinkedList<Long>(); }
        m_times.add(time);
    }

    /**
     * Get the time values list
     * @return                      Current time list
     */
    public List<Long> getTimes() {
        return m_times;
    }

    /**
     * Add a value to the list of receive times.
     * @param time          Value to add
     */
    public void addRecvTime(long time) {
        if (m_recv_times == null) { m_recv_times = new LinkedList<Long>(); }
        m_recv_times.add(time);
    }

    /**
     * Get the receive times list
     * @return                      Current receive time list
     */
    public List<Long> getRecvTimes() {
        return m_recv_times;
    }
}
