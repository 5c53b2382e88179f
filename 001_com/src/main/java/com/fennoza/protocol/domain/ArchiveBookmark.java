/*
 * Wraps one ArchiveBookmarkInfo so it can be stored as a keyed data entry and written inside an
 * "archive_bookmark" section. The bookmark's integer id is the entry key.
 */
package com.fennoza.protocol.domain;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.data.Data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Node;

/**
 * An archive bookmark represents a user marking a location within an archive.
 */
public class ArchiveBookmark implements Data
{
	public static final String DATE_FORMAT = "yyyy/MM/dd-HH:mm:ss";
	
	private	ArchiveBookmarkInfo m_bookmarkInfo;
	
	/**
	 * Default constructor.  Creates an invalid ArchiveBookmark, which should be populated via parseXML().
	 */
	public ArchiveBookmark()
	{
		m_bookmarkInfo = new ArchiveBookmarkInfo();
	}
	
	
	/** 
	 * Constructor.
	 * 
	 * @param bmInfo The bookmark information.
	 */
	public ArchiveBookmark(ArchiveBookmarkInfo bmInfo)
	{
		m_bookmarkInfo = bmInfo;
	}
	
	
	/**
	 * Builds a new info through ArchiveBookmarkInfo's copy constructor, so id, name and times are
	 * separate copies. The extra-fields collection is still the same object.
	 */
	public ArchiveBookmark(ArchiveBookmark ab)
	{
		m_bookmarkInfo = new ArchiveBookmarkInfo(ab.getBookmarkInfo());
	}	
	
	
	public boolean parseXML(Node node)
	{
		if (node == null)
		{
			return false;
		}
		
		// A fresh info is made first, so fields from an earlier parse don't carry over. The result
		// is true only when both idx and name were read.
		m_bookmarkInfo = new ArchiveBookmarkInfo();
		
		return m_bookmarkInfo.parseXML(node);
	}
	
	public void createXML(MessagePrinter printer)
	{
		// -200 marks an unset id
		if (m_bookmarkInfo.getId() == -200)
		{
			return;
		}
		
		printer.addOpenSection("archive_bookmark");
		m_bookmarkInfo.createXML(printer);
		printer.addCloseSection("archive_bookmark");
	}	
	
	
	public Object getKey() 
	{
		// Boxes the id so lookups by Integer index, such as bookmark index 3, find this entry.
		return new Integer(m_bookmarkInfo.getId());
	}

	
	public ArchiveBookmarkInfo getBookmarkInfo()
	{
		return m_bookmarkInfo;
	}
	
	
	public ArchiveBookmark clone()
	{
		return new ArchiveBookmark(this);
	}
	
	public String toString()
	{
    	// Time is shown in UTC with DATE_FORMAT. A time of 0 prints "1970/01/01-00:00:00", and the
    	// unset value -200 prints "1969/12/31-23:59:59".
    	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	String date_string = sdf.format(new Date(m_bookmarkInfo.getTime()));
		
		int id = m_bookmarkInfo.getId();
		// A null encoder id prints as an empty string rather than "null".
		String encoderId = (m_bookmarkInfo.getEncoderId() != null ?
				m_bookmarkInfo.getEncoderId().toString() : "");
		int cameraId = m_bookmarkInfo.getCameraInputId();
		String name = m_bookmarkInfo.getName();
		String desc = m_bookmarkInfo.getDescription();
		long timestamp = m_bookmarkInfo.getTimestamp();
		
		return ("ArchiveBookmark: idx = " + id + ", encoderId = " + encoderId +
				", cameraInputId = " + cameraId + ", name = " + name + ", description = " + desc +
				", time = " + date_string + ", timestamp = " + timestamp);
	}

}
