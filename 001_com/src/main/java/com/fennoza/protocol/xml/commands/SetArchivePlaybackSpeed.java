/*
 * Adds a playback speed, held as a double, on top of StartArchivePlayback and requires permission
 * to view archive content. A message holds only the speed parameter; a reply holds the parent's
 * reply parameters followed by the speed. parseReply lets the parent read its fields first and
 * then scans the reply content for speed.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@PermissionRequired(list = Permission.PermissionType.VIEW_ARCHIVE_CONTENT)
public class SetArchivePlaybackSpeed extends StartArchivePlayback
{
	/**
	 * -200.0 marks the speed as unset; createMessage prints whatever value is held.
	 */
	private double m_speed;
	
	public SetArchivePlaybackSpeed()
	{
		m_speed = -200.0;
	}

	@Override
	public void reset()
	{
		m_speed = -200.0;
	}	
	@Override
	public String getMessagePurpose()
	{
		return "Changing the speed of archive playback";
	}

	@Override
	public String getCommandName()
	{
		return "set_archive_playback_speed";
	}

	@Override
	protected boolean createReply(MessagePrinter printer)
	{
		// The parent's return value is not checked, so this reply reports success whatever the
		// parent printed.
		super.createReply(printer);
		printer.addParameter("speed", m_speed);
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer)
	{
		printer.addParameter("speed", m_speed);
		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException
	{
		super.parseReply(parser);
		NodeList items = parser.getChildNodes(parser.getReplyContent());
		for(int i=0; items != null && i<items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			// If speed appears more than once, each later element overwrites the earlier, so the
			// last one wins.
			if ( tag.equals("speed")) m_speed = parseDouble(parser.getTextValue(node));
		}
	}
	
	@Override
	public void parseMessage(MessageParser parser) throws ParseException 
	{
		// Unlike parseReply, the parent's parser is not called here, so only speed is read from a
		// message.
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		for(int i=0; items != null && i<items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			if ( tag.equals("speed")) m_speed = parseDouble(parser.getTextValue(node));
		}
	}	
	
	public double getSpeed()
	{
		return m_speed;
	}
	
	public void setSpeed(double speed)
	{
		m_speed = speed;
	}
}
