package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The message side writes connection_method, available_profiles and free-form params, while
 * parsing only reads profile, latitude and longitude. None of the written fields come back from a
 * parse.
 */
public class EstablishConnection extends Command {

	protected String[] m_available_profiles = null;
	protected String m_connection_method = null;
	protected String m_profile = null; 				// optional
	protected String m_latitude = null;				// optional
	protected String m_longitude = null;			// optional
	protected Map m_params = null;

	public void reset() {
		// profile, latitude and longitude are not cleared here, so after parse a tag absent from
		// the input keeps its earlier value.
		m_connection_method = null;
		m_available_profiles = null;
		m_params = null;
	}

	public String getMessagePurpose() {
		return "Tell The Local System To Establish A Connection";
	}

	/**
	 * Gets the command name for this command.
	 * @return	The text name of this command.
	 */
	public String getCommandName() {
		return "establish_connection";
	}

	public void parseReply(MessageParser parser) throws ParseException {
		NodeList items  = parser.getChildNodes(parser.getReplyContent());
		parse(items, parser);
	}

	public void parseMessage(MessageParser parser) throws ParseException {
		NodeList items  = parser.getChildNodes(parser.getMessageContent());
		parse(items, parser);
		return;
	}

	protected void parse(NodeList items, MessageParser parser) throws ParseException
	{
		// Clearing first means connection method, profile list and params are always null after
		// any parse.
		reset();
		for(int i=0; i<items.getLength(); i++ ) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			if(tag.equals("profile"))
				m_profile = parser.getTextValue(node);
			if(tag.equals("latitude"))
				m_latitude = parser.getTextValue(node);
			if(tag.equals("longitude"))
				m_longitude = parser.getTextValue(node);
		}
	}

	protected boolean createReply(MessagePrinter printer) {
		return true;
	}

	protected boolean createMessage(MessagePrinter printer) {
		String name=null, value=null;
		/* write out my supported profiles */
		printer.addParameter("connection_method", m_connection_method);
		printer.addOpenSection("available_profiles");
		// m_available_profiles must be set before this runs. Each entry becomes a profile element
		// inside available_profiles, in array order.
		for (int i = 0; i < m_available_profiles.length; i++) {
			printer.addParameter("profile", m_available_profiles[i]);
		}
		printer.addCloseSection("available_profiles");
		if (m_params != null) {
			// go through the hash map and add each item to the message
			Iterator key_iterator = m_params.keySet().iterator();
			while (key_iterator.hasNext()) {
				name = (String) key_iterator.next();
				value = (String) m_params.get(name);
				printer.addParameter(name, value);
			}
		}

		return true;
	}

	/**
	 * Returns my list of available profiles
	 * @return String[]
	 */
	public String[] getAvailableProfiles() {
		return m_available_profiles;
	}

	/**
	 * Sets my list of available profiles
	 * @param profiles (String[])
	 */
	public void setAvailableProfiles(String[] profiles) {
		m_available_profiles = profiles;
	}

	/**
	 * Gets the profile text that was sent in for this connection attempt
	 * @return
	 */
	public String getProfile() {
		return m_profile;
	}

	/**
	 * Sets the profile to use in creating the connection request
	 * @param profile
	 */
	public void setProfile(String profile)
	{
		m_profile = profile;
	}

	public void setLatitude(String lat)
	{
		m_latitude = lat;
	}

	public String getLatitude()
	{
		return m_latitude;
	}

	public void setLongitude(String lon)
	{
		m_longitude = lon;
	}

	public String getLongitude()
	{
		return m_longitude;
	}



	public void setParams(Map params)
	{
		m_params = params;
	}

	public String getConnectionMethod() {
		return m_connection_method;
	}

	public void setConnectionMethod(String connection_method) {
		m_connection_method = connection_method;
	}

}
