/*
 * Sends one control key string to an archive device and expects an empty reply. createMessage
 * writes m_key under key. parseMessage reads the last key child of the message content back into
 * it, and reset clears it to null.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ArchiveSendKey extends Command {

    /**
     * Null until it is set by setKey or parseMessage.
     */
    private String m_key = null;

    @Override
    public void reset() {
        m_key = null;
    }

    @Override
    public String getMessagePurpose() {
        return "Sending control key to Archive Device";
    }

    @Override
    public String getCommandName() {
        return "archive_send_key";
    }

    @Override
    protected boolean createReply(MessagePrinter printer) {
        return true;
    }

    @Override
    protected boolean createMessage(MessagePrinter printer) {
        printer.addParameter("key", m_key);
        return true;
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException {
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
        NodeList nlst = parser.getChildNodes(parser.getMessageContent());
        for (int i = 0; nlst != null && i < nlst.getLength(); i++) {
            Node node = nlst.item(i);
            String elm = node.getNodeName();
            // The match is case-sensitive and other tags are ignored. With several key children,
            // the last one is kept.
            if (elm.equals("key")) {
                m_key = parser.getTextValue(node);
            }
        }
    }

    public String getKey() {
        return m_key;
    }

    public void setKey(String key) {
        m_key = key;
    }
}
