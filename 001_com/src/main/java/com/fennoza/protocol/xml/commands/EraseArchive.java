package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@PermissionRequired(list=Permission.PermissionType.MANAGE_RECORDING_STORAGE)
/**
 * <p>Used to erase media from a target drive (archive)
 */
public class EraseArchive extends Command 
{
	/**
	 * Required command members
	 */
	protected String m_device = null;
	protected String m_type = null;
	

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.commands.Command#reset()
	 */
	public void reset()
	{
		m_device = null;
		m_type = null;	
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.commands.Command#getMessagePurpose()
	 */
	public String getMessagePurpose()
	{
		return "Erasing DVR Archive";
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.commands.Command#getCommandName()
	 */
	public String getCommandName()
	{
		return "erase_archive";
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.commands.Command#createReply(com.fennoza.protocol.xml.MessagePrinter)
	 */
	protected boolean createReply(MessagePrinter printer)
	{
		return true;
	}
	
	/**
	 * @see com.fennoza.protocol.xml.commands.Command#createMessage(com.fennoza.protocol.xml.MessagePrinter)
	 */
	protected boolean createMessage(MessagePrinter printer)
	{
		// Nothing here checks that device or type was set before they are written.
		printer.addParameter("device",m_device);
		printer.addParameter("type",m_type);

		return true;
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.commands.Command#parseReply(com.fennoza.protocol.xml.MessageParser)
	 */
	public void parseReply(MessageParser parser) throws ParseException
	{
		// The reply carries nothing, matching createReply, which writes no parameters.
		return;
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.commands.Command#parseMessage(com.fennoza.protocol.xml.MessageParser)
	 */
	public void parseMessage(MessageParser parser) throws ParseException
	{
		NodeList items  = parser.getChildNodes(parser.getMessageContent());
		for(int i=0; items!=null && i<items.getLength(); i++ )
		{
			Node node = items.item(i);
			// Only element children are read, so whitespace text and comments between tags are
			// skipped.
			if(node != null && node.getNodeType() == Node.ELEMENT_NODE)
			{
				// Tags must match exactly. Unknown tags are ignored, and a missing tag leaves its
				// field as it was, because parsing does not call reset.
				String tag = node.getNodeName();
				//get the section name as the tag
				if(tag.equals("device"))
				{
					m_device = parser.getTextValue(node);
				}
				else if(tag.equals("type"))
				{
					m_type = parser.getTextValue(node);
				}
			}
		}
	}

	/**
	 * Gets the device
	 * @return
	 */
	public String getDevice()
	{
		return m_device;
	}

	/**
	 * Sets the device
	 * @param str
	 */
	public void setDevice(String str)
	{
		m_device = str;
	}

	/**
	 * Gets the type
	 * @return
	 */
	public String getType()
	{
		return m_type;
	}

	/**
	 * sets the type
	 * @param str
	 */
	public void setType(String str)
	{
		m_type = str;		
	}


}
