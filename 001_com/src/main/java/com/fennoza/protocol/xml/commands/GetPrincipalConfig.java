package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @brief Represents "get principal's config" command of MDP protocol.
 * 
 */
public class GetPrincipalConfig extends Command {

    private String m_name;
    private String m_configKey;
    /**
     * Kept as a raw string and written back as CDATA in the reply.
     */
    private String m_principalConfigValues;

    /**
     * @brief Fills the 'command' portion of the MDP xml message
     * on the client side.
     */
    @Override
    protected boolean createMessage(MessagePrinter message) {
        // Name and key are written without checking that they are set, and the method always
        // returns true.
        message.addParameter("name", m_name);
        message.addParameter("key", m_configKey);
        return true;
    }

    /**
     * @brief Creates reply 'command' portion of MDP xml message
     * from a command object.
     */
    @Override
    protected boolean createReply(MessagePrinter reply) {
        // No reply body is produced until config values are set or parsed, for example right after
        // reset.
        if (m_principalConfigValues == null) {
            return false;
        }

        // Only the name and content are echoed back; the key is not part of the reply.
        reply.addParameter("name", m_name);

        // use CDATA style to avoid need of escaping substitutions 
        // for xml control characters like <, >, &, etc.
        reply.addCDataParameter("content", m_principalConfigValues.toString());
        return true;
    }

    /**
     * @brief Returns unique command name that is used as a tag of command
     * "command" of MDP xml message.
     */
    @Override
    public String getCommandName() {
        return "get_principal_config";
    }

    /**
     * @brief Human readable purpose for selected MDP command.
     */
    @Override
    public String getMessagePurpose() {
        return "Retrieving the principal's settings";
    }

    /**
     * @brief Parse the command message content portion of MDP xml message
     * and populate the command object.
     * @param message The XML-formatted content of MDP message.
     */
    @Override
    public void parseMessage(MessageParser message) throws ParseException {
        // Resets first so that tags absent from the message leave fields null instead of stale.
        reset();
        Node commandNode = message.getMessageContent();
        NodeList items = message.getChildNodes(commandNode);
        for (int i = 0; items != null && i < items.getLength(); i++) {
            Node node = items.item(i);
            String tag = node.getNodeName();

            // Tag names match case-insensitively, so "Key" and "KEY" are accepted too. If a tag
            // repeats, the last one wins.
            if (tag.equalsIgnoreCase("key")) {
                m_configKey = getNodeStringValue(node);
            } else if (tag.equalsIgnoreCase("name")) {
                m_name = getNodeStringValue(node);
            }
        }
    }

    /**
     * @brief Parse the command message content portion of MDP xml message
     * reply to command from the server and populate the command object.
     * @param reply The XML-formatted content of MDP message.
     */
    @Override
    public void parseReply(MessageParser reply) throws ParseException {
        // The reset also clears name and key, so after parsing they hold only what the reply
        // carried.
        reset();
        Node commandNode = reply.getReplyContent();
        NodeList items = reply.getChildNodes(commandNode);
        for (int i = 0; items != null && i < items.getLength(); i++) {
            Node node = items.item(i);
            String tag = node.getNodeName();

            // Reads back the CDATA parameter that createReply writes.
            if (tag.equalsIgnoreCase("content")) {
                m_principalConfigValues = getNodeStringValue(node);
            } else if (tag.equalsIgnoreCase("name")) {
                m_name = getNodeStringValue(node);
            } else if (tag.equalsIgnoreCase("key")) {
                m_configKey = getNodeStringValue(node);
            }
        }
    }

    /**
     * @brief Resets the state of command object.
     */
    @Override
    public void reset() {
        m_name = null;
        m_principalConfigValues = null;
        m_configKey = null;
    }

    public String getPrincipalName() {
        return m_name;
    }

    public void setPrincipalName(String name) {
        m_name = name;
    }

    public String getPrincipalConfigValues() {
        return m_principalConfigValues;
    }

    public void setPrincipalConfigValues(String settings) {
        m_principalConfigValues = settings;
    }

    public String getConfigKey() {
        return m_configKey;
    }

    public void setConfigKey(String configKey) {
        m_configKey = configKey;
    }

}
