package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The EncoderEventData class is used to distribute encoder status messages (or
 * events) to the client as part of a status message.
 * 
 * The parseXML function reads the time attribute of the status message and
 * stores every child element as a parameter, except the key element which is
 * stored as the primary key.
 */
public class EncoderEventData implements Data
{
	/**
	 * The domain that this event data originated from.
	 */
	protected String				domain;
	
	/** 
	 * The system time at which the event occurred.
	 */
	protected long					time				= 0;
	
	/** 
	 * The parameters of the event, specific to each type of encoder event.
	 */
	protected Map<String, String>	params				= null;
	
	/** 
	 * The primary key of each event.
	 * NOTE: The time is not included in this value.
	 */
	protected String				primary_key			= null;
	
	protected String				type_string;
	
	/**
	 * The time attribute is day-first, in UTC, to whole seconds. Milliseconds are lost on a round
	 * trip: a time of 61,500 ms is written as second 61 and parses back as 61,000.
	 */
	private static String			DATE_FORMAT			= "dd/MM/yyyy-HH:mm:ss";

	/**
	 * Use a public constructor so parseXML can be called from the command
	 * factory.
	 */
	public EncoderEventData()
	{
		this.time = 0;
		this.params = null;
		this.primary_key = null;
	}

	/**
	 * Create the encoder data event with a domain and type string.
	 * 
	 * @param time
	 *            the event time in ms
	 * @param primary_key
	 *            the primary key
	 * @param params
	 *            the event parameters
	 * @param domain
	 *            the domain of the event
	 * @param type_string
	 *            the type string of the event
	 */
	public EncoderEventData(final long time, final String primary_key, final Map<String, String> params, final String domain,
			final String type_string)
	{
		// Chains down to the three-argument constructor, then adds domain and type_string.
		this(time, primary_key, params, domain);
		this.type_string = type_string;
	}

	/**
	 * Create the encoder data event with a domain.
	 * 
	 * @param time
	 *            the event time in ms
	 * @param primary_key
	 *            the primary key
	 * @param params
	 *            the event parameters
	 * @param domain
	 *            the domain of the event
	 */
	public EncoderEventData(final long time, final String primary_key, final Map<String, String> params, final String domain)
	{
		this(time, primary_key, params);
		this.domain = domain;
	}

	/**
	 * Create the encoder data event.
	 * 
	 * @param time
	 *            the event time in ms
	 * @param primary_key
	 *            the primary key
	 * @param params
	 *            the event parameters
	 */
	public EncoderEventData(final long time, final String primary_key, final Map<String, String> params)
	{
		this.time = time;
		this.params = params;
		this.primary_key = primary_key;
	}

	/**
	 * Create the encoder data event with the time set to the current time.
	 * 
	 * @param primary_key
	 *            the primary key
	 * @param params
	 *            the event parameters
	 */
	public EncoderEventData(final String primary_key, final Map<String, String> params)
	{
		// Stamps the event with the local clock at construction.
		this.time = System.currentTimeMillis();
		this.params = params;
		this.primary_key = primary_key;
	}

	/**
	 * Unpack the status XML message into a Java equivalent of the encoder status
	 * event. The time and primary key are specifically broken out separate from
	 * the normal parameters.
	 * 
	 * @param node
	 *            the node of the incoming message
	 * @return true if the unpacking of the status message succeeded
	 */
	@Override
	public boolean parseXML(Node node)
	{
		/* First unpack our attibutes into local variables */
		NamedNodeMap attribs = node.getAttributes();
		if (attribs != null)
		{
			Node time_node;
			// The time attribute is optional. When it is absent, time keeps its prior value (0 on
			// a new object). An unparseable time returns false before any child is read, so key
			// and params are left as they were.
			if ((time_node = attribs.getNamedItem("time")) != null)
			{
				// A new formatter is made per call, because SimpleDateFormat is not thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				try
				{
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date date = sdf.parse(time_node.getNodeValue());
					this.time = date.getTime();
				}
				catch (Exception e)
				{
					return false;
				}
			}
		}

		/* Cycle through all the child nodes and setup the parameters */
		NodeList items = node.getChildNodes();
		for (int i = 0; i < items.getLength(); i++)
		{
			Node n = items.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = n.getNodeName();
				// The "key" child becomes the primary key, and every other element is stored under
				// its own tag. A repeated tag keeps its last value. LinkedHashMap keeps document
				// order, so createXML writes parameters back in the order they arrived.
				if (tag.equals("key"))
					this.primary_key = Command.getNodeStringValue(n);
				else
				{
					if (this.params == null)
						this.params = new LinkedHashMap<String, String>();
					this.params.put(tag, Command.getNodeStringValue(n));
				}
			}
		}

		return true;
	}

	/**
	 * Convert the unpacked EncoderEventData into a standard XML message that can
	 * be sent to the client.
	 * 
	 * @param printer
	 *            the XML packer class
	 */
	@Override
	public void createXML(MessagePrinter printer)
	{
		Map<String, String> attribs = new HashMap<String, String>();

		// A time of 0 or less writes no time attribute.
		if (this.time > 0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String date_string = sdf.format(new Date(this.time));
			attribs.put("time", date_string);
		}

		/* Now pack the PK and attributes that we unpacked */
		printer.addOpenSection("status", attribs, false);
		// The key element is written even when primary_key is null.
		printer.addParameter("key", this.primary_key);
		if (this.params != null)
		{
			for (String key : this.params.keySet())
			{
				String value = this.params.get(key);
				printer.addParameter(key, value);
			}
		}
		printer.addCloseSection("status");
	}

	/**
	 * Get the key for the parameters of this status message. This will be used
	 * to group status messages that are of the same type.
	 * 
	 * @return the primary_key used to store status messages in a LinkedList
	 */
	@Override
	public Object getKey()
	{
		return this.primary_key;
	}

	/**
	 * Get the primary key string for use in a Map.
	 * 
	 * @return the primary_key
	 */
	public String getPrimaryKey()
	{
		return this.primary_key;
	}

	/**
	 * Set the primary key of this data.
	 * 
	 * @param key
	 *            the primary key string
	 */
	public void setPrimaryKey(final String key)
	{
		this.primary_key = key;
	}

	/**
	 * Clone the EncoderEventData class
	 * 
	 * @return a shallow clone of the time, primary key and parameters
	 */
	@Override
	public EncoderEventData clone()
	{
		// The clone shares this object's params map, so changes through either one are seen by
		// both.
		return new EncoderEventData(this.time, this.primary_key, this.params);
	}

	/**
	 * Get all the parameters for this event.
	 * 
	 * @return the event parameters
	 */
	public Map<String, String> getParams()
	{
		return this.params;
	}

	/**
	 * Returns the event time in milliseconds from the encoder.
	 * 
	 * @return Returns the time.
	 */
	public long getTime()
	{
		return this.time;
	}

	/**
	 * Gets the domain that this data was sent on.
	 * 
	 * @return the domain
	 */
	public String getDomain()
	{
		return this.domain;
	}

	/**
	 * Return the type string used to populate data in this object.
	 * 
	 * @return the type string
	 */
	public String getTypeString()
	{
		return this.type_string;
	}

	@Override
	public String toString()
	{
		return "EncoderEventData: t = " + this.time + ", params = " + this.params;
	}
}
