/*
 * Requests the newest Operations message id for an operations name. The message carries only the
 * name, and the reply only msg_id as a long. Each parse method reads just its own element, skips
 * non-element children and leaves the other field as it was. reset sets the id to -200 and clears
 * the name.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Description of get_last_operations_message_id command. This command queries the latest Operations message id
 * for the given operations name.
 * <p>
 * SYNTAX:
 * <pre>
 *
 * Request:
 *          <message command="get_last_operations_message_id">
 *              <name>SettingsManager</name>
 *          </message>
 *
 * Response:
 *           <reply command="get_last_operations_message_id" success="yes">
 *              <msg_id>45678</msg_id>
 *           </reply>
 * </pre>
 */
public class GetLastOperationsMessageId extends Command {

    protected String m_op_name;
    protected long m_msg_id;

    @Override
    public void reset() {
        // -200 stays in place when a parsed reply has no msg_id element.
        m_msg_id = -200L;
        m_op_name = null;
    }

    @Override
    public String getMessagePurpose() {
        return "Retrieving newest Operations message";
    }

    @Override
    public String getCommandName() {
        return "get_last_operations_message_id";
    }

    @Override
    protected boolean createReply(MessagePrinter printer) {
        // Only the id is written; the requested name is not repeated in the reply.
        printer.addParameter("msg_id", m_msg_id);
        return true;
    }

    @Override
    protected boolean createMessage(MessagePrinter printer) {
        printer.addParameter("name", m_op_name);
        return true;
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException {
        NodeList items = parser.getChildNodes(parser.getReplyContent());
        // The null check lets the loop run zero times when no child list comes back.
        for (int i = 0; (items != null) && i < items.getLength(); i++) {
            Node node = items.item(i);
            if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String tag = node.getNodeName();
            if (tag.equals("msg_id")) {
                // With several msg_id elements, each one overwrites the last, so the final one
                // wins.
                m_msg_id = parseLong(parser.getTextValue(node));
            }
        }
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
        NodeList items = parser.getChildNodes(parser.getMessageContent());
        for (int i = 0; (items != null) && i < items.getLength(); i++) {
            Node node = items.item(i);
            if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String tag = node.getNodeName();
            if (tag.equals("name")) {
                // parseMessage does not call reset, so a message without a name element leaves the
                // previous name in place; with several name elements the last one wins.
                m_op_name = parser.getTextValue(node);
            }
        }
    }

    public void setLastMsgId(long id) {
        m_msg_id = id;
    }

    public long getLastMsgId() {
        return m_msg_id;
    }

    public String getOpName() {
        return m_op_name;
    }

    public void setOpName(String op) {
        m_op_name = op;
    }
}
