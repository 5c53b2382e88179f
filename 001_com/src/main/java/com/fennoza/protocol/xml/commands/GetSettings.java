package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetSettings extends Settings {
	
	/**
	 * Assigned to m_version by the constructor.
	 */
	public final static int GS_CURRENT_VERSION = 201;
    protected List<String> m_filter = null;
    
    public GetSettings() {
    	m_version = GS_CURRENT_VERSION;
    }
    /**
     * Human readable purpose for selected MDP command
     */
	@Override
	public String getMessagePurpose() {
		return "Retrieving the current settings";
	}
	/**
	 * Returns the name of the MDP command.
	 */
	@Override
	public String getCommandName() {
		return "get_settings";
	}
	
	/**
	 * Assemble XML for selected command
	 */
	@Override
	protected boolean createReply(MessagePrinter reply) {
	    // Only one source is written, checked in this order: encoder settings, then server
	    // settings, then the raw m_settings node. Only the encoder path applies m_filter.
	    if (m_encoder_settings != null) {
	    	SettingsUtil.transferToXML(m_encoder_settings, m_filter, reply);
	    } else if (m_server_settings != null) {
	    	SettingsUtil.transferToXML(m_server_settings, reply);
	    } else if (m_settings != null) {
		    SettingsUtil.transferToXML(m_settings, reply);
		}
		// Returns true even when no settings source is set, which leaves the reply body empty.
		return true;
	}
	
	/** 
	 * Parse the reply XML of MDP message and populate
	 * the command object.
	 * @param message XML formatted MDP message.
	 */
	@Override
	public void parseReply(MessageParser message) throws ParseException {
	    // extract attributes of the nodes
	    NamedNodeMap attrs = message.getReplyContent().getAttributes();
	    // obtain attribute
	    Node seq_node = attrs.getNamedItem("sequence_number");
	    if(seq_node != null) {
	        m_command_attributes.put("sequence_number", seq_node.getNodeValue());
	    } else {
	        m_command_attributes.remove("sequence_number");
	    }
		// The reply element is kept as a node and is not converted into typed settings here.
		m_settings = message.getReplyContent();
	}
	
	@Override
	protected boolean createMessage(MessagePrinter command) {
		// A null filter sends no filter parameter. An empty list sends an empty string.
		if (m_filter != null) {
			// pass each setting name separated by commas
			StringBuffer list = new StringBuffer();
			Iterator<String> it = m_filter.iterator();
			while (it.hasNext()) {
				list.append(it.next());
				if (it.hasNext()) {
					list.append(",");
				}
			}
			command.addParameter("filter", list.toString());
		}
		return true;
	}
	
	@Override
	public void parseMessage(MessageParser message) throws ParseException {
	    // extract attributes of the nodes
	    NamedNodeMap attrs = message.getMessageContent().getAttributes();
	    // obtain attribute
	    Node seq_node = attrs.getNamedItem("sequence_number");
	    if(seq_node != null) {
	        m_command_attributes.put("sequence_number", seq_node.getNodeValue());
	    } else {
	        m_command_attributes.remove("sequence_number");
	    }
		NodeList items = message.getChildNodes(message.getMessageContent());
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			if (tag.equals("filter")) {
				String filterValue = message.getTextValue(node);
				// Splits on a comma plus any following whitespace. "a, b,c" gives [a, b, c], but
				// "a ,b" gives ["a ", "b"]. Trailing empty items are dropped, so "a,b," gives [a,
				// b], and an empty value gives one empty item.
				String[] list = filterValue.split(",\\s*");
				
				if (list != null) {
					// Each filter tag replaces the whole list rather than appending to it.
					m_filter = new LinkedList<String>();
					for (int j = 0; j < list.length; j++) {
						m_filter.add(list[j]);
					}
				}
			}
		}
	}
	
	/**
	 * Stores a copy of the list. Null clears the filter, so no filter parameter is sent.
	 */
	public void setFilter(List<String> filter) {
        if (filter != null)
            m_filter = new LinkedList<String>(filter);
        else
            m_filter = null;
    }
	
    public List<String> getFilter() {
        // Returns the stored list itself, not a copy.
        return m_filter;
    }
    
    /**
     * Specifies settings sequence number.
     * 
     * @param sequence_number
     */
    public void setSequenceNumber(int sequence_number) {
        m_command_attributes.put("sequence_number", Integer.toString(sequence_number));
    }
    /**
     * Returns settings sequence number. If a sequence number
     * hadn't been specified using setSequenceNumber,
     * then -1 is returned. 
     * @return sequence number or -1 if it is not set
     */
    public int getSequenceNumber() {
        // -1 is also returned when the stored value is not an integer.
        int seq = -1;
        String seq_str = m_command_attributes.get("sequence_number");
        if(seq_str != null) {
            try {
                seq = Integer.valueOf(seq_str);
            }
            catch(java.lang.NumberFormatException e) {
                seq = -1;
            }
        }
       
        return seq;
    }

}
