package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.AlarmRuleInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The request and the reply carry the same list of alarm_rule elements.
 */
public class GetAlarmRules extends Command {

	/** The alarm rules. */
	private List<AlarmRuleInfo> m_rules = new ArrayList<AlarmRuleInfo>();

	// ----------------------------------------------------------------------
	// accesor methods
	// ----------------------------------------------------------------------

	/** Returns the alarm rules */
	public List<AlarmRuleInfo> getRules()
	{
		return m_rules;
	}

	/** Sets the alarm rules */
	public void setRules(List<AlarmRuleInfo> newRules)
	{
		m_rules = newRules;
	}

	// ----------------------------------------------------------------------
	// Command implemenation
	// ----------------------------------------------------------------------

	public void reset()
	{
		// Clears the list in place. A list handed to setRules is this same object, so the caller's
		// list is emptied too.
		m_rules.clear();
	}
	/** A description of the purpose of this command */
	public String getMessagePurpose()
	{
		return "Retrieving the encoder's alarm rules";
	}
	/** Returns the command name for this command */
	public String getCommandName()
	{
		return "get_alarm_rules";
	}
	/**
	 * Fills in the reply section of this command. Adds each alarm rule that is currently in the list.
	 */
	protected boolean createReply(MessagePrinter printer)
	{
		if (m_rules != null)
		{
			for (AlarmRuleInfo nextRule : m_rules)
			{
				nextRule.createXML(printer);
			}
		}
		return true;
	}

	protected boolean createMessage(MessagePrinter printer)
	{
		if (m_rules == null) return true;
		for (Iterator<AlarmRuleInfo> it = m_rules.iterator(); it.hasNext();)
		{
			// add an alarm rule for this item to the message
			AlarmRuleInfo ai = it.next();
			ai.createXML(printer);
		}
		return true;
	}

	public void parseReply(MessageParser parser) throws ParseException
	{
		NodeList items  = parser.getChildNodes(parser.getReplyContent());
		// Parsing appends to m_rules without clearing it. Call reset first, or rules from an
		// earlier parse stay in the list.
		for(int i=0; i<items.getLength(); i++ )
		{
			Node node = items.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = node.getNodeName();
				//get the section name as the tag
				if(tag.equals("alarm_rule"))
				{
					// create an alarm rule from this node and add it to the list
					AlarmRuleInfo ai = new AlarmRuleInfo();
					// A rule whose parseXML returns false is dropped without notice.
					if(ai.parseXML(node)) m_rules.add(ai);
				}
			}
		}
	}

	public void parseMessage(MessageParser parser) throws ParseException
	{
		// gather the incoming alarm rules
		NodeList items  = parser.getChildNodes(parser.getMessageContent());
		for(int i=0; i<items.getLength(); i++ )
		{
			Node node = items.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = node.getNodeName();
				//get the section name as the tag
				if(tag.equals("alarm_rule"))
				{
					// create an alarm rule from this node and add it to the list
					AlarmRuleInfo ai = new AlarmRuleInfo();
					// Same as the reply path: text nodes are skipped, failed rules are dropped,
					// and new rules are appended to what is already there.
					if(ai.parseXML(node)) m_rules.add(ai);
				}
			}
		}
	}

}
