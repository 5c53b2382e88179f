/*
 * Ends a session and tells the peer why, with an optional hint about where to move. The sender
 * writes the reason and move hint as CDATA, the receiver reads them back through parseContent, and
 * the reply carries no data in either direction. Both the constructor and reset run init, which
 * sets the reason to unknown and the hint to empty.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents `goodbye` command of MDP protocol.
 * 
 */
public class Goodbye extends Command
{
    /**
     * Known reason values; setReason still accepts any string.
     */
    public final static String REASON_UNKNOWN   = "unknown";
    public final static String REASON_REBALANCE = "rebalance";
    public final static String REASON_KICKED    = "kicked";
    
    private String m_reason;
    private String m_move_hint;

    public Goodbye()
    {
      init();
    }
    
    private void init() {
        m_reason = REASON_UNKNOWN;
        m_move_hint = "";
    }

    public void setReason(String reason) { m_reason = reason; }
    public String getReason() { return m_reason; }

    public void setMoveHint(String hint) { m_move_hint = hint; }
    public String getMoveHint() { return m_move_hint; }
    
    @Override
    public void reset()
    {
        init();
    }
    @Override
    public String getMessagePurpose() {
        return "Closing Session.";
    }

    @Override
    public String getCommandName() {
        return "goodbye";
    }

    @Override
    protected boolean createReply(MessagePrinter reply) {
        return true;
    }

    @Override
    protected boolean createMessage(MessagePrinter command) {
    
        // CDATA lets the reason and hint hold XML control characters without escaping.
        command.addCDataParameter("reason", m_reason);
        command.addCDataParameter("move_hint", m_move_hint);
        return true;
    }

    /**
     * Replies carry no data, so nothing is read.
     */
    @Override
    public void parseReply(MessageParser reply) throws ParseException {
    }

    @Override
    public void parseMessage(MessageParser message) throws ParseException
    {
        // reset is not called first, so any tag missing from the message keeps its previous value.
        parseContent(message, message.getMessageContent());
    }

    protected void parseContent(MessageParser message, Node content) throws ParseException
    {
        NodeList items = message.getChildNodes(content);
        if (items != null) {
            for (int i = 0; i < items.getLength(); i++) {
                Node node = items.item(i);
                String tag = node.getNodeName();

                switch (tag) {
                    case "reason":
                        // Only the first child's value is taken, and an empty element leaves the
                        // current value unchanged.
                        Node data = node.getFirstChild();
                        if (data != null) m_reason = data.getNodeValue();
                        break;
                    case "move_hint":
                        data = node.getFirstChild();
                        if (data != null) m_move_hint = data.getNodeValue();
                        break;
                    // Unknown tags are ignored.
                    default:
                        break;
                }
            }
        }
    }
}
