package com.fennoza.protocol.domain;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.data.Data;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the information associated with an {@link ArchiveBookmark}.  
 */
public class ArchiveBookmarkInfo implements Data
{
	/**
	 * Seconds only. A time 1500 ms past a whole second is written without its 500 ms and parses
	 * back 500 ms earlier.
	 */
	public static final String DATE_FORMAT = "yyyy/MM/dd-HH:mm:ss";
	
	
	private int     m_id;
	private String  m_name;
	private String  m_description;
	/**
	 * Separate from m_timestamp. Both use -200 to mean unset in some constructors.
	 */
	private long    m_time;   // UTC time in milliseconds
	private long 	m_timestamp;
	private UUID    m_encoderId;
	private String  m_encoderName;
	private int     m_cameraInputId;
	private Collection<Node> m_extraFields;
	
	/**
	 * Default constructor. Sets fields to invalid values (-200).
	 */
	public ArchiveBookmarkInfo()
	{
		// -200 marks every numeric field as unset. ArchiveBookmark.createXML skips an id of -200,
		// and parseXML treats it as invalid.
		m_id = -200;
		m_name = null;
		m_description = null;
		m_time = -200L;
		m_timestamp = -200L;
		m_encoderId = null;
		m_encoderName = null;
		m_cameraInputId = -200;
		m_extraFields = new ArrayList<Node>();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param id                The id of the bookmark.
	 * @param name              The name of the bookmark.
	 * @param description       The description of the bookmark.
	 * @param time              The time (ms, UTC) of this bookmark.
	 */
	public ArchiveBookmarkInfo(int id, String name, String description, long time)
	{
		m_id = id;
		m_name = name;
		m_description = description;
		m_time = time;
		m_encoderId = null;
		m_encoderName = null;
		m_cameraInputId = -200;
		m_timestamp = -200L;
		m_extraFields = new ArrayList<Node>();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param id                The id of the bookmark.
	 * @param name              The name of the bookmark.
	 * @param description       The description of the bookmark.
	 * @param time              The time (ms) of this bookmark.
	 * @param encoderId			encoder ID
	 * @param cameraInputId		camera input ID
	 */
	public ArchiveBookmarkInfo(int id, String name, String description, long time, UUID encoderId, int cameraInputId)
	{
		// This constructor and the next two leave m_timestamp at 0, not -200. createXML omits both
		// values because it only writes positive timestamps.
		m_id = id;
		m_name = name;
		m_description = description;
		m_time = time;
		m_encoderId = encoderId;
		m_encoderName = null;
		m_cameraInputId = cameraInputId;

		m_extraFields = new ArrayList<Node>();
	}	

	/**
	 * Constructor.
	 * 
	 * @param id				The id of the bookmark.
	 * @param name				The name of the bookmark.
	 * @param description		The description of the bookmark.
	 * @param time              The time (ms, UTC) of this bookmark.
	 * @param encoderName		encoder name
	 * @param cameraInputId		camera input ID
	 */
	public ArchiveBookmarkInfo(int id, String name, String description, long time, String encoderName, int cameraInputId)
	{
		m_id = id;
		m_name = name;
		m_description = description;
		m_time = time;
		m_encoderId = null;
		m_encoderName = encoderName;
		m_cameraInputId = cameraInputId;

		m_extraFields = new ArrayList<Node>();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param id                The id of the bookmark.
	 * @param name              The name of the bookmark.
	 * @param description       The description of the bookmark.
	 * @param time              The time (ms, UTC) of this bookmark.
	 * @param encoderName		encoder name
	 * @param cameraInputId		camera input ID
	 * @param extraFields		extraFields
	 */
	public ArchiveBookmarkInfo(int id, String name, String description, long time, String encoderName,
			int cameraInputId, List<Node> extraFields)
	{
		m_id = id;
		m_name = name;
		m_description = description;
		m_time = time;
		m_encoderId = null;
		m_encoderName = encoderName;
		m_cameraInputId = cameraInputId;
		// Stored by reference and must not be null: createXML iterates it and parseXML adds to it.
		m_extraFields = extraFields;
	}
	
	public ArchiveBookmarkInfo(ArchiveBookmarkInfo bmInfo)
	{
		m_id = bmInfo.getId();
		m_name = bmInfo.getName();
		m_description = bmInfo.getDescription();
		m_time = bmInfo.getTime();
		m_timestamp = bmInfo.getTimestamp();
		m_encoderId = bmInfo.getEncoderId();
		m_encoderName = bmInfo.getEncoderName();
		m_cameraInputId = bmInfo.getCameraInputId();
		// Shared with the source, so extra fields parsed into one copy also appear in the other.
		m_extraFields = bmInfo.getExtraFields();
	}
	
	/**
	 * Returns the id of this bookmark.
	 * @return The id of this bookmark
	 */
	public int getId()
	{
		return m_id;
	}
	
	/**
	 * Sets the id for this bookmark.
	 * @param id The id this bookmark shall use.
	 */
	public void setId(int id)
	{
		m_id = id;
	}
	
	/**
	 * Returns the name of this bookmark.
	 * @return The name of this bookmark
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Sets the name for this bookmark.
	 * @param name The name this bookmark shall use.
	 */
	public void setName(String name)
	{
		m_name = name;
	}
	
	/**
	 * Gets the description of this bookmark.
	 * @return The description of this bookmark
	 */
	public String getDescription()
	{
		return m_description;
	}
	
	/**
	 * Sets the description for this bookmark.
	 * @param description The description this bookmark shall use.
	 */
	public void setDescription(String description)
	{
		m_description = description;
	}
	
	/**
	 * Gets the time of this bookmark.
	 * @return The ms UTC time associated with this bookmark
	 */
	public long getTime()
	{
		return m_time;
	}
	
	/**
	 * Sets the time of this bookmark.
	 * @param time The ms UTC time for the bookmark.
	 */
	public void setTime(long time)
	{
		m_time = time;
	}
	
	/**
	 * Returns the encoder id associated with this bookmark
	 * @return encoderId
	 */
	public UUID getEncoderId()
	{
		return m_encoderId;
	}
	
	/**
	 * Sets the encoder id associated with this bookmark
	 * @param id encoder id
	 */
	public void setEncoderId(UUID id)
	{
		m_encoderId = id;
	}
	
	/**
	 * Get the encoder name
	 * @return the encoder name
	 */
	public String getEncoderName()
	{
		return m_encoderName;
	}
	
	/**
	 * Set the name
	 * @param encoderName
	 */
	public void setEncoderName(String encoderName)
	{
		m_encoderName = encoderName;
	}
	
	/** 
	 * Returns the camera input id associated with this bookmark
	 * @return camera input id
	 */
	public int getCameraInputId()
	{
		return m_cameraInputId;
	}
	
	/**
	 * Sets the camera input id associated with this bookmark
	 */
	public void setCameraInputId(int id)
	{
		m_cameraInputId = id;
	}

	
	/**
	 * Returns the timestamp associated with this bookmark
	 * @return timestamp (ms)
	 */
	public long getTimestamp()
	{
		return m_timestamp;
	}
	
	/**
	 * Sets the timestamp associated with this bookmark
	 * @param timestamp
	 */
	public void setTimestamp(long timestamp)
	{
		m_timestamp = timestamp;
	}

	
	/**
	 * Get list of any other, arbitrary fields.
	 * @return The extra fields
	 */
	public Collection<Node> getExtraFields()
	{
		return m_extraFields;
	}
	
	/**
	 * Sets the extraFields of this ArchiveBookmarkInfo.
	 *
	 * @param extraFields  The extraFields to use.
	 */
	public void setExtraFields(Collection<Node> extraFields)
	{
		m_extraFields = extraFields;
	}

	
	public void createXML(MessagePrinter printer)
	{
		printer.addParameter("idx", getId());
		printer.addParameter("encoderId", getEncoderId()==null ? null : getEncoderId().toString());
		printer.addParameter("encoder_name", getEncoderName());
		// An input of -200 is written as is.
		printer.addParameter("input", getCameraInputId());
		printer.addParameter("name", getName());
		printer.addParameter("desc", getDescription());
		
		// Only positive values are written, which leaves out both 0 and the -200 marker.
		if(getTimestamp()>0) {
		    printer.addParameter("timestamp", getTimestamp());        
		}	
		
		if(getTime()>0){
	    	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    	String date_string = sdf.format(new Date(getTime()));
		    printer.addParameter("time", date_string);    
		}
		
		// Unrecognised elements are written back unchanged, so they survive a read and write.
		m_extraFields.forEach(node -> printer.addParameter(node));		
	}

	
	public Object getKey()
	{
		// Autoboxed to Integer, the same key type ArchiveBookmark uses.
		return m_id;
	}
	

	public ArchiveBookmarkInfo clone()
	{
		return new ArchiveBookmarkInfo(this);
	}
	
	
	public boolean parseXML(Node node)
	{
		NodeList children = node.getChildNodes();
		for(int i=0; children != null && i<children.getLength(); i++) {
			Node n = children.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				String tag = n.getNodeName();
				if(tag.equalsIgnoreCase("idx")) {
					setId(Command.getNodeIntValue(n));
				} else if (tag.equalsIgnoreCase("encoderId")) {
					// A malformed UUID makes UUID.fromString throw IllegalArgumentException, which
					// ends the whole parse.
					setEncoderId(UUID.fromString(Command.getNodeStringValue(n)));
				} else if (tag.equalsIgnoreCase("encoder_name")) {
					setEncoderName(Command.getNodeStringValue(n));
				} else if (tag.equalsIgnoreCase("input")) {
					setCameraInputId(Command.getNodeIntValue(n));
				} else if (tag.equalsIgnoreCase("name")) {
					setName(Command.getNodeStringValue(n));
				} else if (tag.equalsIgnoreCase("desc")) {
					setDescription(Command.getNodeStringValue(n));
				} else if (tag.equalsIgnoreCase("time")) {
					// A time that does not parse is logged and skipped, and m_time keeps its
					// previous value.
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					String t = Command.getNodeStringValue(n);
					try {
						Date d = sdf.parse(t);
						setTime(d.getTime());
					} catch (ParseException e) {
						Slf4jLoggerManager.getSystemLogger().warn("Failed to parse bookmark time: " + t);
					}
				} else if (tag.equalsIgnoreCase("timestamp")) {
					setTimestamp(Command.getNodeLongValue(n));
				} else {
					n.getFirstChild();
					// Unknown elements are kept as DOM nodes. The list is not cleared first, so
					// parsing twice duplicates them.
					m_extraFields.add(n);
				}
			}
		}
		// Valid once an idx other than -200 and a name are present. All other fields are optional.
		return ((getId() != -200) && (getName() != null)) ? true : false;
	}
}
