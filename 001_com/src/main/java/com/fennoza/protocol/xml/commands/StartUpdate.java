/*
 * Adds four values to ApplyUpdate's update message: total size, chunk size, maximum download rate
 * and a stop-encoding flag. parseMessage and createMessage call ApplyUpdate first so its own
 * fields are handled, then read or write these extra tags; the reply carries nothing. All four are
 * ints where -200 means unset. The stop flag is held as -200, 0 or 1, so an unset flag stays
 * distinct internally even though getStopEncoding reports it as false.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StartUpdate extends ApplyUpdate {
    /**
     * Creates the new start update command.
     */
    public StartUpdate() {
        // Puts the parent's fields and the three sizes to their defaults before use.
        reset();
    }

    /**
     * @see Command#getCommandName()
     */
    @Override
    public String getCommandName() {
        return "start_update";
    }

    /**
     * @see Command#getMessagePurpose()
     */
    @Override
    public String getMessagePurpose() {
        return "Starting Remote Update";
    }

    /**
     * @see Command#parseMessage
     */
    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
        NodeList items;
        Node node;
        String tag;

        // The parent parses the same message content first, so its tags are taken in before the
        // extra ones.
        super.parseMessage(parser);
        items = parser.getChildNodes(parser.getMessageContent());

        for (int i = 0; i < items.getLength(); i++) {
            node = items.item(i);

            // Whitespace text and other non-element nodes are skipped.
            if ((node == null) || (node.getNodeType() != Node.ELEMENT_NODE)) {
                continue;
            }

            tag = node.getNodeName();

            if (tag.equals("total_size")) {
                m_total_size = parseInt(parser.getTextValue(node));
            } else if (tag.equals("chunk_size")) {
                m_chunk_size = parseInt(parser.getTextValue(node));
            } else if (tag.equals("max_dl")) {
                m_max_dl_rate = parseInt(parser.getTextValue(node));
            } else if (tag.equals("stop")) {
                // parseBoolean's result is stored in the int flag rather than as a boolean.
                m_stop_encoding = parseBoolean(parser.getTextValue(node));
            }
        }
    }

    /**
     * @see Command#parseReply
     */
    @Override
    public void parseReply(MessageParser parser) throws ParseException {
        return;
    }

    /**
     * @see Command#reset()
     */
    @Override
    public void reset() {
        super.reset();

        // The sizes and rate go back to -200 after the parent's reset.
        m_total_size = -200;
        m_chunk_size = -200;
        m_max_dl_rate = -200;
    }

    /**
     * @see com.fennoza.protocol.xml.commands.ApplyUpdate#createMessage(com.fennoza.protocol.xml.MessagePrinter)
     */
    @Override
    protected boolean createMessage(MessagePrinter printer) {
        // The parent's parameters are printed first, ahead of these four.
        super.createMessage(printer);
        printer.addParameter("total_size", m_total_size);
        printer.addParameter("chunk_size", m_chunk_size);
        printer.addParameter("max_dl", m_max_dl_rate);
        // The int flag is written as a boolean parameter.
        printer.addParameterAsBool("stop", m_stop_encoding);

        return true;
    }

    /**
     * @see com.fennoza.protocol.xml.commands.ApplyUpdate#createReply(com.fennoza.protocol.xml.MessagePrinter)
     */
    @Override
    protected boolean createReply(MessagePrinter printer) {
        return true;
    }

    /**
     * Sets the total file size for the update. If this is unknown, may be -200.
     * 
     * @param size
     *            Size to inform the Encoder this file total is
     */
    public void setTotalSize(int size) {
        m_total_size = size;
    }

    /**
     * Returns the total file size for the update. Will only be known if we received a message for this command.
     * 
     * @return The total size in bytes or -200 if it is unknown.
     */
    public int getTotalSize() {
        return m_total_size;
    }

    /**
     * Sets the chunk size for the update. If unknown this may be -200.
     * 
     * @param size
     *            Size to inform the Encoder this update's chunksize is
     */
    public void setChunkSize(int size) {
        m_chunk_size = size;
    }

    /**
     * Return the chunk size which will be used to divide this file. Will only be known if we received a message for this command.
     * 
     * @return The size of the chunks which will be used to transfer this file in or -200 if it is unknown.
     */
    public int getChunkSize() {
        return m_chunk_size;
    }

    /**
     * Sets the maximum download rate (in bytes/second) to advertise for this download.
     * 
     * @param bytes_per_sec
     *            Maximum limit of this download rate
     */
    public void setMaxDownloadRate(int bytes_per_sec) {
        m_max_dl_rate = bytes_per_sec;
    }

    /**
     * Returns the maximum download rate we are allowed to use for this update in bytes/sec. May be -200 if not set.
     * 
     * @return The maximum limit of our download rate or -200 if one is not set.
     */
    public int getMaxDownloadRate() {
        return m_max_dl_rate;
    }

    /**
     * Sets the stop encoding flag for this command.
     * 
     * @param stop
     *            True if we should stop encoding
     */
    public void setStopEncoding(boolean stop) {
        // Once set, the flag is never -200 again unless assigned directly.
        m_stop_encoding = stop ? 1 : 0;
    }

    /**
     * Returns true if we are to stop this Encoder while updating. If not set will return false, so false could mean either not set or really false.
     * 
     * @return Value set or false if it is not set.
     */
    public boolean getStopEncoding() {
        // Only 1 counts as true; both 0 and the unset -200 return false.
        return m_stop_encoding == 1;
    }

    private int m_total_size = -200; // total file size to be downloaded
    private int m_chunk_size = -200; // size of the chunks to be sent
    private int m_max_dl_rate = -200; // suggested download rate
    /**
     * -200 unset, 1 stop, 0 keep encoding.
     */
    private int m_stop_encoding = -200; // stop encoding flag
}
