package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The Authenticate command is used for authenticating with the server.
 * Every simple tag of the message and reply content is stored as authentication
 * data, and all stored entries are written back as parameters when the message
 * or reply is created.
 * <br>
 * An error reply only carries the additional_factor entry, if one is present.
 */
public class Authenticate extends Command
{
	private Map<String, String> m_authentication_data = new HashMap<String, String>();

	public void reset()
	{
		m_authentication_data.clear();
	}
	public String getMessagePurpose()
	{
		return "Now authenticating with server";
	}

	public String getCommandName()
	{
		return "authenticate";
	}

	/**
	 * Only element children with exactly one child node are stored, keyed by tag name, so a
	 * repeated tag overwrites the earlier value. Text and CDATA content is taken as is. Any other
	 * child type is logged and stored as an empty string.
	 */
	private void parseParams(NodeList items)
	{
		for(int i=0; i < items.getLength(); i++)
		{
			Node node = items.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				if(node.getChildNodes().getLength() == 1)
				{
					String tag = node.getNodeName();
					NodeList sub_nodes = node.getChildNodes();
					StringBuffer value = new StringBuffer();
					
					for(int j=0; j<sub_nodes.getLength(); ++j)
					{
						Node sub_node = sub_nodes.item(j);
						if (sub_node.getNodeType() == Node.TEXT_NODE)
							value.append(((Text)sub_node).getNodeValue());
						else if(sub_node.getNodeType() == Node.CDATA_SECTION_NODE)
							value.append(((CDATASection)sub_node).getData());
						else
							Slf4jLoggerManager.getSystemLogger().warn("Unexpected node type found: "+node + ", "+node.getNodeType());
					}
					
					m_authentication_data.put(tag, value.toString());
				}
			}			
		}
	}
	
	public void parseReply(MessageParser parser) throws ParseException 
	{
		// Cleared first so entries from an earlier parse do not carry over into this one.
		m_authentication_data.clear();

		NodeList items = parser.getChildNodes(parser.getReplyContent());

		parseParams(items);
	}

	
	public void parseMessage(MessageParser parser) throws ParseException 
	{
		m_authentication_data.clear();

		NodeList items = parser.getChildNodes(parser.getMessageContent());

		parseParams(items);
	}

	
	protected boolean createReply(MessagePrinter printer) 
	{
		// HashMap order is unspecified, so the order of parameters in the reply is not fixed.
		Set s = m_authentication_data.keySet();
		Iterator i = s.iterator();
		
		while(i.hasNext()){
			String name = (String)i.next();
			String value = m_authentication_data.get(name);
			printer.addParameter(name, value);
		}		
		return true;
	}

	protected boolean createErrorReply(MessagePrinter printer) 
	{
		// Only additional_factor is echoed back on error. The null check is there because
		// setAuthenticationData can store null.
		if(m_authentication_data!=null && m_authentication_data.containsKey("additional_factor"))
			printer.addParameter("additional_factor", m_authentication_data.get("additional_factor"));
		
		return true;
	}

	protected boolean createMessage(MessagePrinter printer) 
	{
		Set s = m_authentication_data.keySet();
		Iterator i = s.iterator();
		
		while(i.hasNext()){
			String name = (String)i.next();
			String value = m_authentication_data.get(name);
			printer.addParameter(name, value);
		}		
		return true;
	}

	/**
	 * @return the authentication_data
	 */
	public Map<String, String> getAuthenticationData() {
		return m_authentication_data;
	}


	/**
	 * @param authentication_data the authentication_data to set
	 */
	public void setAuthenticationData(Map<String, String> authentication_data) {
		// Keeps the caller's map itself, so a later parse or reset clears the caller's entries
		// too.
		m_authentication_data = authentication_data;
	}

	/**
	 * helper function to add parameters to the authentication data
	 * @param key
	 * @param val
	 */
	public void addAuthenticationData(String key,String val){
		m_authentication_data.put(key, val);
	}
	
	/**
	 * helper function to add cdata parameters to the authentication data
	 * @param key
	 * @param val
	 */
	public void addCdataAuthenticationData(String key, String val)
	{
		// The CDATA markers become part of the stored value, so getAuthenticationData returns them
		// as well.
		m_authentication_data.put(key, "<![CDATA["+val+"]]>");
	}
}
