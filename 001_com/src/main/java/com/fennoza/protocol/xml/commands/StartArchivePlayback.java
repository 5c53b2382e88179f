/*
 * Carries the start-playback command: the message sends only a start time, and the reply returns
 * that time with the archive input playback begins from. Incoming times are normalised through a
 * UTC "yyyy/MM/dd-HH:mm:ss" formatter and fall back to the raw text when they do not parse.
 * reset() returns both fields to their unset values, null and -200, and StopArchivePlayback
 * inherits the reply handling.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Declares VIEW_ARCHIVE_CONTENT as the permission this command needs; StopArchivePlayback repeats
 * the same annotation.
 */
@PermissionRequired(list = Permission.PermissionType.VIEW_ARCHIVE_CONTENT)
public class StartArchivePlayback extends Command {
    /**
     * Default constructor - undefined playback start time.
     */
    public StartArchivePlayback() {
        // Field initialisers run before the constructor body, so the formatter already exists.
        // Parsing and formatting both in UTC lets a time pass through unchanged instead of being
        // moved by the local offset.
        m_ts_format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * @see Command#getCommandName()
     */
    public String getCommandName() {
        return "start_archive_playback";
    }

    /**
     * @see Command#getMessagePurpose()
     */
    public String getMessagePurpose() {
        return "Starting remote archive playback";
    }

    /**
     * @see Command#parseMessage
     */
    public void parseMessage(MessageParser parser) throws ParseException {
        NodeList items;
        Node node;
        String tag;
        Date d;

        items = parser.getChildNodes(parser.getMessageContent());

        for (int i = 0; (items != null) && (i < items.getLength()); i++) {
            node = items.item(i);
            tag = node.getNodeName();

            // Only the time tag is read from a message; other tags are ignored.
            if (tag.equals("time")) {
                try {
                    // Parsing then reformatting stores a canonical string; SimpleDateFormat is
                    // lenient by default, so an out-of-range field such as hour 25 carries over
                    // into the next day.
                    d = m_ts_format.parse(parser.getTextValue(node));
                    m_time = m_ts_format.format(d);
                } catch (java.text.ParseException e) {
                    // Text that does not parse is kept as sent rather than dropped.
                    m_time = parser.getTextValue(node);
                }
            }
        }
    }

    /**
     * @see com.fennoza.protocol.xml.commands.Command#createMessage(com.fennoza.protocol.xml.MessagePrinter) 
     */
    protected boolean createMessage(MessagePrinter printer) {
        printer.addParameter("time", m_time);

        return true;
    }

    /**
     * @see Command#parseReply
     */
    @Override
    public void parseReply(MessageParser parser) throws ParseException {
        NodeList items;
        Node node;
        String tag;
        Date d;

        items = parser.getChildNodes(parser.getReplyContent());

        for (int i = 0; (items != null) && (i < items.getLength()); i++) {
            node = items.item(i);
            tag = node.getNodeName();

            if (tag.equals("time")) {
                try {
                    d = m_ts_format.parse(parser.getTextValue(node));
                    m_time = m_ts_format.format(d);
                } catch (java.text.ParseException e) {
                    m_time = parser.getTextValue(node);
                }
            } else if (tag.equals("input") || tag.equals("archive_input")) {
                // Either tag name sets the input.
                m_input = parseInt(parser.getTextValue(node));
            }
        }
    }

    /**
     * @see Command#reset
     */
    @Override
    public void reset() {
        m_time = null;
        m_input = -200;
    }

    /**
     * @see Command#createReply(com.fennoza.protocol.xml.MessagePrinter)
     */
    protected boolean createReply(MessagePrinter printer) {
        printer.addParameter("time", m_time);
        // Written as archive_input, which parseReply also accepts.
        printer.addParameter("archive_input", m_input);

        return true;
    }

    /**
     * Returns the start time of this playback command.
     * 
     * @return The start time this playback command will return. <p>
     *         <i>You should not change this directly. Change this via {@link #setTime(String)} </i>
     */
    public String getTime() {
        return m_time;
    }

    /**
     * Sets the starting time for this playback command.
     * 
     * @param time
     *            The new start time
     */
    public void setTime(String time) {
        m_time = time;
    }

    /**
     * Returns the input of this playback command, as parsed from a reply.
     * 
     * @return The input this playback command will return. <p>
     *         <i>You should not change this directly. Change this via {@link #setInput(int)} </i>
     */
    public int getInput() {
        return m_input;
    }

    /**
     * Sets the input which should start getting archive data.
     * 
     * @param i
     *            New input
     */
    public void setInput(int i) {
        m_input = i;
    }

    /**
     * Each command has its own formatter instance.
     */
    private SimpleDateFormat m_ts_format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss"); // Timestamp format for
                                                                                        // outgoing
    // times
    private String m_time = null; // time to start playback
    /**
     * -200 means no input is set.
     */
    private int m_input = -200; // input to start archiving from
}
