/*
 * Requests the archive bookmarks for one encoder and camera input: the message carries
 * encoder_name and input, and the reply carries one archive_bookmark element per bookmark, each
 * built and parsed by ArchiveBookmark. Each parse method starts with reset, so values from an
 * earlier use never carry into a parse, and after parseMessage the bookmark list is null again.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.domain.ArchiveBookmark;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@PermissionRequired(list=Permission.PermissionType.ARCHIVE_BOOKMARK)
/**
 * <p>Retrieves a list of archive bookmarks.
 */
public class GetArchiveBookmarks extends Command {
	
	private List<ArchiveBookmark> m_bookmarks = null;
	private String m_encoderName;
	private int m_cameraInputId;
	
	public GetArchiveBookmarks()
	{
		reset();
	}
	
	public void reset() {
		m_bookmarks = null;
		m_encoderName = null;
		// reset is also called from the constructor, so a fresh instance has -200 as its input
		// until it is set or parsed.
		m_cameraInputId = -200;
	}

	public String getMessagePurpose() {
		return "Retrieving list of archive bookmarks";
	}
	
	public String getCommandName() {
		return "get_archive_bookmarks";
	}
	
	protected boolean createReply(MessagePrinter printer) {
		// A null list writes no bookmarks but still returns true.
		if( m_bookmarks != null)
		{
			for( ArchiveBookmark ab : m_bookmarks )
				ab.createXML(printer);
		}
		return true;
	}

	protected boolean createMessage(MessagePrinter printer) {
		printer.addParameter("encoder_name", m_encoderName);
		printer.addParameter("input", m_cameraInputId);
		return true;
	}

	public void parseReply(MessageParser parser) throws ParseException {
		reset();
		// Created after reset, so a reply with no bookmark elements leaves an empty list rather
		// than null.
		m_bookmarks = new LinkedList<ArchiveBookmark>();
		NodeList items  = parser.getChildNodes(parser.getReplyContent());
		for(int i=0; items!=null && i<items.getLength(); i++ )
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			if( tag.equals("archive_bookmark") )
			{
				ArchiveBookmark ab = new ArchiveBookmark();
				// Bookmarks whose parseXML returns false are dropped; three archive_bookmark
				// elements with one failing give a list of two.
				if( ab.parseXML(node) )
					m_bookmarks.add(ab);
			}
		}
	}

	public void parseMessage(MessageParser parser) throws ParseException {
		reset();
		NodeList items  = parser.getChildNodes(parser.getMessageContent());
		for(int i=0; items!=null && i<items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			// Request tags match regardless of case, while the reply tag archive_bookmark must
			// match exactly.
			if( tag.equalsIgnoreCase("encoder_name"))
				m_encoderName = Command.getNodeStringValue(node);	
			else if( tag.equalsIgnoreCase("input"))
				m_cameraInputId = Command.getNodeIntValue(node);
		}
	}

	/** Gets the list of archive bookmarks */
	public List<ArchiveBookmark> getBookmarks() {
		return m_bookmarks;
	}
	/** Sets the list of archive bookmarks */
	public void setBookmarks(List<ArchiveBookmark> bookmarks) {
		m_bookmarks = bookmarks;
	}

	/** Gets the encoder id (name) */
	public String getEncoderName() {
		return m_encoderName;
	}
	/** Sets the encoder id (name) */
	public void setEncoderName(String encoderName) {
		m_encoderName = encoderName;
	}

	/** Gets the camera input that the bookmarks apply to  */
	public int getCameraInputId() {
		return m_cameraInputId;
	}
	/** Sets the camera input that the bookmarks apply to  */
	public void setCameraInputId(int inputId) {
		m_cameraInputId = inputId;
	}
}
