/*
 * Carries a list of encoder names and an optional list of extra event names, in both directions.
 * addEncoder and addEvent fill the lists, createMessage joins each list into one comma-separated
 * parameter, and parseMessage splits those parameters back into the lists. Both lists stay null
 * until their first value arrives, and reset() sets them back to null. RemoveInterest reuses all
 * of this under another command name.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisterInterest extends Command {

	/**
	 * Both lists are protected and the getters return them as they are, so callers and subclasses
	 * work on the same list objects.
	 */
	protected List<String> encoders = null;
	protected List<String> events = null;
	
	public RegisterInterest() {
		reset();
	}

	/**
	 * Resets the state of the command so that it may be reused.
	 * 
	 * @see com.fennoza.protocol.xml.commands.Command#reset()
	 */
	public void reset() {
		encoders = null;
		events = null;
	}

	/**
	 * @see com.fennoza.protocol.xml.commands.Command#getMessagePurpose()
	 */
	public String getMessagePurpose() {
		return "Registering interest in Encoder events.";
	}

	/**
	 * @see com.fennoza.protocol.xml.commands.Command#getCommandName()
	 */
	public String getCommandName() {
		return "register_interest";
	}

    /**
     * @see com.fennoza.protocol.xml.commands.Command#createReply(MessagePrinter)
     */
    protected boolean createReply(MessagePrinter printer) {
    	
		return true;
	}

	/**
	 * Writes the encoders, and any additional events, as comma separated lists.
	 * Nothing is written when there are no encoders.
	 */
	protected boolean createMessage(MessagePrinter printer) {

		// For example, encoders [a, b] and events [x] give encoders="a,b" and
		// additional_events="x". With no encoders, false is returned and the events are not
		// written even if some are present.
		if (encoders != null && encoders.size() > 0) {
			StringBuffer values = new StringBuffer();
			Iterator<String> i = encoders.iterator();
			// The first element is written without a leading comma and each later one gets one.
			// The size check above guarantees that next() has an element.
			values.append(i.next());
			while(i.hasNext())
				values.append(",").append(i.next());

			printer.addParameter("encoders", values.toString());
			if (events != null && events.size() > 0) {
				values = new StringBuffer();
				i = events.iterator();
				values.append(i.next());
				while(i.hasNext())
					values.append(",").append(i.next());
				
				printer.addParameter("additional_events", values.toString());
			}
			
			return true;
		}
		
		return false;
	}

    /**
     * @see Command#parseReply(MessageParser)
     */
    public void parseReply(MessageParser parser) throws ParseException {
    }

	/**
	 * @see Command#parseMessage(MessageParser)
	 */
	public void parseMessage(MessageParser parser) throws ParseException {
	    
    	// Each child is matched by name only, with no node-type test. Since reset() is not called
    	// first, parsed values are appended to any lists already held.
    	Node current = null;

	    NodeList items = parser.getChildNodes(parser.getMessageContent());
	    
	    for (int i = 0; i < items.getLength(); i++) {
	        current = items.item(i);
	        
	        String node_name = current.getNodeName();
	        if (node_name.equals("encoders")) {
	            // Encoder names are split on a comma plus any following whitespace, then trimmed,
	            // so "a, b" gives [a, b].
	            String[] entries = parser.getTextValue(current).split(",\\s*");
	            if (entries != null) {
	                if (encoders == null)
	                    encoders = new LinkedList<String>();
	                
	                for(int x = 0; x < entries.length; x++)
	                    encoders.add(entries[x].trim());
	            }
	        }
	        else if (node_name.equals("additional_events")) {
	            // Events are split on bare commas and rely on trim() to drop spaces, so "x, y"
	            // also gives [x, y].
	            String[] entries = parser.getTextValue(current).split(",");
	            if (entries != null) {
	                if (events == null)
	                    events = new LinkedList<String>();
	                
	                for(int x = 0; x < entries.length; x++)
	                    events.add(entries[x].trim());
	            }
	        }
	    }

	}

	/**
	 * The list is created on first use, so getEncoders() returns null until an encoder is added or
	 * parsed.
	 */
	public void addEncoder(String encoder) {
	    if (encoders == null)
	        encoders = new LinkedList<String>();
	    
	    encoders.add(encoder);
	}
	
	public List<String> getEncoders() {
	    return encoders;
	}

    /**
     * The events list is created lazily in the same way as the encoders list.
     */
    public void addEvent(String event) {
        if (events == null)
            events = new LinkedList<String>();
        
        events.add(event);
    }
    
    public List<String> getEvents() {
        return events;
    }
}
