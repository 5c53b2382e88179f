/*
 * Carries an account name and password for "set_password". setPassword stores the password after
 * PasswordUtils encrypts it with a key built from the name, createMessage sends that stored form
 * unchanged, and getPassword decrypts with the same key. The reply has no content.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.auth.PasswordUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetPassword extends Command
{
    private String m_name;
    private String m_password;

    public void reset()
    {
        m_name = null;
        m_password = null;
    }

    public String getMessagePurpose()
    {
        return "Setting the account password";
    }

    public String getCommandName()
    {
        return "set_password";
    }

    protected boolean createReply(MessagePrinter printer)
    {
        return true;
    }

    protected boolean createMessage(MessagePrinter printer)
    {
        printer.addParameter("name", m_name);
        printer.addParameter("password", m_password);
        return true;
    }

    public void parseReply(MessageParser parser) throws ParseException
    {
        reset();
    }

    public void parseMessage(MessageParser parser) throws ParseException
    {
        reset();
        NodeList nodes = parser.getChildNodes(parser.getMessageContent());
        // Both elements must be present; an unknown tag is ignored, and a repeated tag keeps its
        // last value.
        for(int i=0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            if(n.getNodeName().equals("name"))
                m_name = parser.getTextValue(n);
            else if(n.getNodeName().equals("password"))
                m_password = parser.getTextValue(n);
        }

        // The name is checked first, so a message lacking both fields reports only the missing
        // username.
        if(m_name == null)
            throw new ParseException("Set Password message is missing the username.");
        else if(m_password == null)
            throw new ParseException("Set Password message is missing the password.");
    }

    public void setPassword(String name, String password)
    {
        m_name = name;
        // The key is the name with "SET_PASSWORD" appended, so getPassword works only while m_name
        // is the same name that was given here.
        m_password = PasswordUtils.encryptPassword(name+"SET_PASSWORD", password);
    }

    public String getName()
    {
        return m_name;
    }

    public String getPassword()
    {
        // After parseMessage, m_password holds the text as received, so this decrypts using the
        // name read from the same message.
        return PasswordUtils.decryptPassword(m_name+"SET_PASSWORD", m_password);
    }

}
