/*
 * Extends the unpublish command with a transport on the request side and a readable stream user on
 * the reply side. The parent builds and parses the request first, and this class then adds the
 * transport parameter. parseReply also lets the parent parse first and then picks up stream_user.
 * A successful reply adds nothing, while an error reply carries the stream user when one is known.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.GetStreamBuilder;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** @brief Represents `get_stream` command of MDP protocol.
 * 
 */
@PermissionRequired(builder = GetStreamBuilder.class)
public class GetStream extends Unpublish
{
    /** Transport protocol
     */
    protected String m_transport = null;
    /**
     * Filled by parseReply or setStreamUser; reset does not clear it.
     */
    private String m_stream_user;
    
    @Override
	public void reset()
	{
    	super.reset();
    	m_transport = null;
	}
	
	@Override
	public String getMessagePurpose() {
		return "Now Opening Stream";
	}

	@Override
	public String getCommandName() {
		return "get_stream";
	}

	@Override
	public void parseReply(MessageParser reply) throws ParseException
	{
		super.parseReply(reply);
		
		NodeList items = reply.getChildNodes(reply.getReplyContent());
		for (int i = 0; items != null && i < items.getLength(); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			// Any other reply elements are left to the parent's parsing.
			if (tag.equals("stream_user"))
				m_stream_user = reply.getTextValue(node);
		}
	}

	@Override
	public void parseMessage(MessageParser message) throws ParseException
	{
		super.parseMessage(message);
		
		NodeList items = message.getChildNodes(message.getMessageContent());
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			if (tag.equals("transport"))
				m_transport = message.getTextValue(node);
		}
	}

	@Override
	protected boolean createReply(MessagePrinter reply)
	{
		// A successful reply adds no fields of its own.
		return true;
	}
	
	@Override
	protected boolean createErrorReply(MessagePrinter reply)
	{
		// Without a known stream user, the error reply gets no extra parameter.
		if (m_stream_user != null)
			reply.addParameter("stream_user", m_stream_user);
		
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter command)
	{
		super.createMessage(command);
		
        // Written after the parent's fields.
        command.addParameter("transport", m_transport);
        
        return true;
	}

	public String getTransport() {
        return m_transport;
    }

	public void setTransport(String transport) {
        this.m_transport = transport;
    }
	
	public String getStreamUser() {
	     return m_stream_user;
	}
	
	public String getEncoderName() {
		if (m_stream_name == null)
			return m_stream_name;
		
		// The text after the last dash is dropped, so "lobby-hd" gives "lobby". A name with no
		// dash, or whose only dash is its first character, is returned whole because the index
		// must be above zero.
		int stream_type_separator = m_stream_name.lastIndexOf("-");
		if (stream_type_separator > 0) {
			return m_stream_name.substring(0, stream_type_separator);
		} else {
			return m_stream_name;
		}
	}
	
	/** build human readable user name
	 * @param human_readable_user
	 * @param remote_address
	 */
	@SuppressWarnings("javadoc")
    public void setStreamUser(String human_readable_user, SocketAddress remote_address) {
	    String address = null;
	    if( remote_address instanceof InetSocketAddress ) {
	        InetSocketAddress addr = ((InetSocketAddress)remote_address);
	        // Uses the host name when there is one, else the text form of the IP address.
	        if (addr.getHostName() != null) {
	        	address = addr.getHostName();
	        } else {
	        	address = addr.getAddress().toString();
	        }
	    } else {
	        // Non-IP addresses use their own toString. A null address also lands in this branch
	        // and throws NullPointerException.
	        address = remote_address.toString();
	    }
	    
	    if( human_readable_user != null ) {
	        // For example, user "viewer" with host "studio" gives "viewer@studio". With no user,
	        // the result is just "studio".
	        m_stream_user = human_readable_user + "@" + address;
	    } else {
	        m_stream_user = address;
	    }
	}
}
