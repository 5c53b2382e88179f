package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** @brief Represents `get_profiles` command of MDP protocol.
 * 
 */
public class GetProfiles extends Profiles
{
    /**
     * Starts empty rather than null. createMessage always sends the filter parameter, even when it
     * is empty.
     */
    protected String m_filter_by = "";
    
	@Override
	public String getMessagePurpose() {
		return "Retrieving the encoder's compression profiles";
	}
	
	@Override
	public String getCommandName() {
		return "get_profiles";
	}

	@Override
	protected boolean createReply(MessagePrinter reply) {
	    // convert profile to XML		
	    transferProfilesToXML(reply);
		return true;
	}

	@Override
	public void parseReply(MessageParser message) throws ParseException {
        // The sequence_number attribute of the reply element is mirrored into
        // m_command_attributes.
        NamedNodeMap attrs = message.getReplyContent().getAttributes();
        // obtain attribute
        Node seq_node = attrs.getNamedItem("sequence_number");            
        if(seq_node != null) {
            m_command_attributes.put("sequence_number", seq_node.getNodeValue());
        } else {
            // Removed when absent, so a number left over from an earlier message does not survive.
            m_command_attributes.remove("sequence_number");
        }
	    parseSettings(message,
                      message.getChildNodes(message.getReplyContent()));
	}

	@Override
	protected boolean createMessage(MessagePrinter command) {
	    command.addParameter("filter", m_filter_by);
		return true;
	}
	
	@Override
	public void parseMessage(MessageParser message) throws ParseException
	{
	    reset();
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
			    // If several filter tags are present, the last one wins.
			    m_filter_by = message.getTextValue(node);
			}
		}
	}
	
	/**
     * Get setting type to return.
     * 
     * @return type of settings to return
     */
    public String getFilter() {
        return m_filter_by;
    }
    
    /**
     * Set setting type to return.
     * 
     * @param filter_by type of settings to return
     */
    public void setFilter(String filter_by) {
        m_filter_by = filter_by;
    }
    
    /**
     * Specifies settings sequence number.
     * 
     * @param sequence_number
     */
    public void setSequenceNumber(int sequence_number) {
        // Stored as a decimal string in the same map that parsing fills from the sequence_number
        // attribute.
        m_command_attributes.put("sequence_number", Integer.toString(sequence_number));
    }
    /**
     * Returns settings sequence number. If a sequence number
     * hadn't been specified using setSequenceNumber,
     * then -1 is returned. 
     * @return sequence number or -1 if it is not set
     */
    public int getSequenceNumber() {
        // -1 is also returned when the stored value is not an integer, for example a parsed
        // attribute of "abc".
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
