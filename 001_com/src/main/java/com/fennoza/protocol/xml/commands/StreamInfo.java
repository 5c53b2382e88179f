/*
 * Carries the stream_info exchange: the request holds listing options, and the reply holds the
 * devices and encoders found. parseMessage reads filter, encoder, location, basic and uuid
 * elements, while createMessage writes filter, encoder and location. createReply prints all
 * devices before all encoders, and parseReply appends what it parses to the existing collections,
 * so results build up across calls until reset clears them.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.DeviceData;
import com.fennoza.protocol.xml.data.EncoderData;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamInfo
	extends Command
{
	protected List<EncoderData>	m_encoders			= new LinkedList<EncoderData>();
	/**
	 * A set, so duplicate devices collapse according to DeviceData's equality, and createReply
	 * visits devices in HashSet order, which is not insertion order.
	 */
	protected Set<DeviceData> m_devices		= new HashSet<DeviceData>();
	protected boolean					m_list_all			= false;
	protected String					m_encoder_filter	= null;
	protected boolean					m_show_locations	= false;
	protected boolean					m_basic;
	protected UUID					m_uuid;
	
	
	@Override
	public void reset()
	{
		m_encoders.clear();
		m_devices.clear();
		m_uuid = null;
		m_list_all = false;
		m_encoder_filter = null;
		m_show_locations = false;
		m_basic=false; 
	}
	
	
	@Override
	public String getMessagePurpose()
	{
		return "Retrieving a list of available streams";
		
	}
	
	
	@Override
	public String getCommandName()
	{
		return "stream_info";
	}
	
	
	@Override
	public void parseReply(MessageParser parser)
		throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getReplyContent());
		for (int i = 0; i < items.getLength(); i ++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			// An encoder or device is kept only when its own parseXML reports success; elements
			// with other tags are skipped.
			if (tag.equals("encoder"))
			{
				EncoderData encoder = new EncoderData();
				if (encoder.parseXML(node))
					m_encoders.add(encoder);
			}
			
			else if (tag.equals("device"))
			{
				DeviceData device = new DeviceData();
				if (device.parseXML(node))
					m_devices.add(device);
			}
		}
	}
	
	
	@Override
	protected boolean createReply(MessagePrinter printer)
	{
		for (DeviceData device : m_devices)
			device.createXML(printer);
		
		for (EncoderData encoder : m_encoders)
			encoder.createXML(printer);
		
		return true;
	}
	

	@Override
	protected boolean createMessage(MessagePrinter printer)
	{
		// The filter and location elements are written only when their flag is true, since
		// parseMessage treats their absence as false.
		if (m_list_all)
			printer.addParameter("filter", "all");
		
		printer.addParameter("encoder", m_encoder_filter);
		
		if (m_show_locations)
			printer.addParameter("location", "true");
		
		return true;
	}
	
	
	@Override
	public void parseMessage(MessageParser parser)
		throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		for (int i = 0; i < items.getLength(); i ++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			// Text is compared ignoring case, so "ALL" also sets the flag while any other text
			// clears it; if a tag repeats, the last one wins.
			if (tag.equals("filter"))
				m_list_all = parser.getTextValue(node).equalsIgnoreCase("all");
			
			else  if (tag.equals("encoder"))
				m_encoder_filter = parser.getTextValue(node);
			
			else if (tag.equals("location"))
				m_show_locations = parser.getTextValue(node).equalsIgnoreCase("true");
			else if(tag.equals("basic")){
				m_basic=	parser.getTextValue(node).equalsIgnoreCase("true");
			}else if(tag.equals("uuid")){
				// UUID.fromString throws IllegalArgumentException for malformed text rather than
				// ParseException.
				m_uuid = UUID.fromString(parser.getTextValue(node));
			}
		}
	}

	/**
	 * Returns the live list, not a copy, so caller changes affect what createReply prints;
	 * setEncoders likewise stores the given list itself.
	 */
	public List<EncoderData> getEncoders()
	{
		return m_encoders;
	}
	
	
	public void setEncoders(List<EncoderData> encoders)
	{
		m_encoders = encoders;
	}
	
	
	public boolean listAllEncoders()
	{
		return m_list_all;
	}
	
	
	public void listAllEncoders(boolean all)
	{
		m_list_all = all;
	}
	
	
	public String getEncoderFilter()
	{
		return m_encoder_filter;
	}
	
	
	public void setEncoderFilter(String encoder)
	{
		m_encoder_filter = encoder;
	}

	public boolean showLocations()
	{
		return m_show_locations;
	}
	
	
	public void showLocations(boolean show)
	{
		m_show_locations = show;
	}

	public boolean getBasic() {
		return m_basic;
	}

	public void setBasic(boolean m_basic) {
		this.m_basic = m_basic;
	}

	public UUID getUuid() {
		return m_uuid;
	}

	public void setUuid(UUID m_uuid) {
		this.m_uuid = m_uuid;
	}

	public Set<DeviceData> getDevices() {
		return m_devices;
	}

	public void setDevices(Set<DeviceData> m_devices) {
		this.m_devices = m_devices;
	}
	
}
