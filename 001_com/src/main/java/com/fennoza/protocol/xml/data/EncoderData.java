package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The EncoderData class holds the information about a given encoder device.
 * This information is limited to the data sent to the client for populating the
 * GUI elements of the product tree.
 */
public class EncoderData implements Data, Comparable<EncoderData>, Serializable
{
	/* Encoder properties */
	/**
	 * The encoder name is the unique ID used by the client to address the
	 * device.
	 */
	public String	name			= "";
	/**
	 * equals calls domain, groups, uuid and device methods directly, so these must stay non-null.
	 * location and os may be null and are compared with Objects.equals.
	 */
	public String	domain			= "";
	public String	groups			= "";
	public String	version			= "";
	/**
	 * A null here means not reported. createXML then leaves the connected tag out.
	 */
	public Boolean	connected;
	public String	location		= null;
	public String	os				= null;
	
	/* This data contains information about the encoder only available in the xNode environment */
	public EncoderSensorData sensor_data = null;

	public String	uuid			= "";
	public String	device			= "";

	/** Stream string set */
	public LinkedList<StreamData> streams = new LinkedList<StreamData>();

	/** Data string set */
	public LinkedList<DataChannelData> data_channels = new LinkedList<DataChannelData>();
	
	/** this is the time in ms, of the last connection to the server. With it the server can understand if the device has online */
	public long	last_connect_disconnect		= -200;

	public String	deep_sleep_mode				= "";

	/**
	 * the time ms that will be shown in the scheduler. if set to "-200" there
	 * is no sleep command.
	 */
	public long	deep_sleep_wake_time		= -200;

	/**
	 * the time that the device will check in again with the server. if set to
	 * "-200" there is no need to check in
	 */
	public long	deep_sleep_checkin_time		= -200;

	/*
	 * -----------------------------------------------------------------------
	 * Overrides of the Data Class
	 * -----------------------------------------------------------------------
	 */

	@Override
	public boolean equals(Object other)
	{
		// Equality ignores case on name only. version and sensor_data take no part in it.
		EncoderData data = (EncoderData) other;
		return (this.name.equalsIgnoreCase(data.name)) && (this.domain.equals(data.domain)) && (this.groups.equals(data.groups))
				&& (this.streams.equals(data.streams)) && (this.connected == data.connected) && Objects.equals(this.location, data.location) && Objects.equals(this.os, data.os)
				&& (this.last_connect_disconnect == data.last_connect_disconnect) && (this.deep_sleep_mode.equals(data.deep_sleep_mode))
				&& (this.deep_sleep_wake_time == data.deep_sleep_wake_time) && (this.deep_sleep_checkin_time == data.deep_sleep_checkin_time)
				&& (this.data_channels.equals(data.data_channels) && this.uuid.equals(data.uuid) && this.device.equals(data.device));
	}

	/**
	 * Create the xml for sending to the server.
	 * 
	 * @param printer
	 *            The message printer class
	 */
	@Override
	public void createXML(MessagePrinter printer)
	{
		printer.addOpenSection("encoder");
		{
			printer.addParameter("name", name);
			if(domain != null && domain.length() > 0)
				printer.addParameter("domain", domain);
			if(groups != null && groups.length() > 0)
				printer.addParameter("groups", groups);
			if(version != null && version.length() > 0)
				printer.addParameter("version", version);
			if(location != null)
				printer.addParameter("location", location);
			if(os != null && os.length()>0)
				printer.addParameter("os", os);
			if(connected != null)
				printer.addParameter("connected", connected);
			if(sensor_data != null)
			{
				printer.addOpenSection("EncoderSensorData");
				{
					sensor_data.createXML(printer);
				}
				printer.addCloseSection("EncoderSensorData");
			}

			// These three are written even when they hold -200, so the receiver sees the not-set
			// marker.
			printer.addParameter("last_connect_disconnect", last_connect_disconnect);
			if (deep_sleep_mode != null && deep_sleep_mode.length() > 0)
				printer.addParameter("deep_sleep_mode", deep_sleep_mode);
			// The wake time goes out under the tag "time", the same tag DeepSleep uses for its
			// sleep time.
			printer.addParameter("time", deep_sleep_wake_time);
			printer.addParameter("deep_sleep_checkin_time", deep_sleep_checkin_time);
			if(StringUtils.isNotBlank(uuid))
				printer.addParameter("uuid", uuid);
			if(StringUtils.isNotBlank(device))
				printer.addParameter("device", device);
			
			for (StreamData stream : streams) 
			{
				stream.createXML(printer);
			}
			
			for (DataChannelData channel: data_channels) 
			{
				channel.createXML(printer);
			}
		}
		printer.addCloseSection("encoder");
	}

	/**
	 * Get the key of this class used to store a LinkedList.
	 * 
	 * @return the unique encoder name
	 */
	@Override
	public Object getKey()
	{
		return name;
	}

	/**
	 * Parse the xml node into the EncoderData object.
	 * 
	 * @return true if the parse is successful
	 * @param node
	 *            the XML node we are parsing.
	 */
	@Override
	public boolean parseXML(Node node)
	{
		if (node == null)
			return false;
		NodeList children = node.getChildNodes();
		// Fields are not cleared first. Streams and data channels are appended to the existing
		// lists, so parsing twice into one object accumulates them. The numeric tags go through
		// Long.valueOf, which throws NumberFormatException on non-numeric text.
		for (int i = 0; children != null && i < children.getLength(); i++)
		{
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = n.getNodeName();
				if (tag.equals("name"))
					name = Command.getNodeStringValue(n);
				else if (tag.equals("domain"))
					domain = Command.getNodeStringValue(n);
				else if (tag.equals("groups"))
					groups = Command.getNodeStringValue(n);
				else if (tag.equals("version"))
					version = Command.getNodeStringValue(n);
				else if (tag.equals("uuid"))
					uuid = Command.getNodeStringValue(n);
				else if (tag.equals("device"))
					device = Command.getNodeStringValue(n);
				else if (tag.equals("location"))
					location = Command.getNodeStringValue(n);
				else if (tag.equals("os"))
					os = Command.getNodeStringValue(n);
				else if (tag.equals("last_connect_disconnect"))
					last_connect_disconnect = Long.valueOf(Command.getNodeStringValue(n));
				else if (tag.equals("deep_sleep_mode"))
					deep_sleep_mode = Command.getNodeStringValue(n);
				else if (tag.equals("time"))
					deep_sleep_wake_time = Long.valueOf(Command.getNodeStringValue(n));
				else if (tag.equals("deep_sleep_checkin_time"))
					deep_sleep_checkin_time = Long.valueOf(Command.getNodeStringValue(n));
				else if (tag.equals("connected"))
					connected = Command.getNodeStringValue(n).equalsIgnoreCase("true");
				else if (tag.equalsIgnoreCase("stream"))
				{
					StreamData data = new StreamData();
					if (data.parseXML(n))
					{
						// encoder_name takes name as parsed so far. A stream placed before the
						// name element gets the earlier value, which is "" on a new object.
						data.encoder_name = name;
						streams.add(data);
					}
				}
				else if (tag.equals("data"))
				{
					DataChannelData data = new DataChannelData();
					if (data.parseXML(n))
					{
						data.encoder_name = name;
						data_channels.add(data);
					}
				}
				else if (tag.equals("EncoderSensorData"))
				{
					EncoderSensorData d = new EncoderSensorData();
					if(d.parseXML(n))
						this.sensor_data = d;
				}
			}
		}
		// Success means only that a non-empty name was seen.
		return name.length() > 0;
	}

	/**
	 * Clone this data object.
	 * 
	 * @return a copy of this EncoderData with cloned streams and data channels.
	 */
	@Override
	public Data clone()
	{
		EncoderData data = new EncoderData();
		data.name = name;
		data.uuid = uuid;
		data.device = device;
		data.domain = domain;
		data.groups = groups;
		data.version = version;
		data.location = location;
		data.os = os;
		data.connected = connected;
		data.last_connect_disconnect = last_connect_disconnect;
		data.deep_sleep_mode = deep_sleep_mode;
		data.deep_sleep_wake_time = deep_sleep_wake_time;
		data.deep_sleep_checkin_time = deep_sleep_checkin_time;
		data.sensor_data = sensor_data;
		
		// Streams and channels are cloned one by one, so editing the copy's lists or their
		// elements leaves this object unchanged.
		data.streams = new LinkedList<StreamData>();
		for (StreamData sd : streams)
			data.streams.add((StreamData) sd.clone());
		
		data.data_channels = new LinkedList<DataChannelData>();
		for (DataChannelData dd: data_channels)
			data.data_channels.add((DataChannelData) dd.clone());
		
		return data;
	}

	/**
	 * Compare two encoder objects, ID encoders by unique encoder name.
	 * 
	 * @return a string sort comparison using the unique encoder name that
	 *         differentiates the encoders.
	 * @param o
	 *            the encoder we are comparing against
	 */
	@Override
	public int compareTo(EncoderData o)
	{
		// Ordering is by name and is case-sensitive.
		return this.name.compareTo(o.name);
	}
}
