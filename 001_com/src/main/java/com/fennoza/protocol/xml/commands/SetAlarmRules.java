/*
 * Sends a list of alarm rules to a target: createMessage has each AlarmRuleInfo write its own XML
 * in list order, and parseMessage rebuilds the list from alarm_rule elements. The reply is empty
 * both when printed and when parsed.
 */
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

public class SetAlarmRules extends Command {

	private static int MAXIMUM_ALARMS = 32;
	private static int MAXIMUM_ALARM_ELEMENTS = 25;
	/**
	 * setRules keeps the given list by reference, so the caller's list is the one printed,
	 * appended to by parseMessage and emptied by reset.
	 */
	private List<AlarmRuleInfo> m_rules;

	public SetAlarmRules() {
		m_rules = new ArrayList<AlarmRuleInfo>();
	}

	public void setRules(List<AlarmRuleInfo> rules) {
		m_rules = rules;
	}

	public List<AlarmRuleInfo> getRules() {
		return m_rules;
	}

	@Override
	public void reset() {
		m_rules.clear();
	}

	@Override
	public String getMessagePurpose() {
		return "Setting the encoder's alarm rules";
	}

	@Override
	public String getCommandName() {
		return "set_alarm_rules";
	}

	@Override
	protected boolean createReply(MessagePrinter printer) {
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer) {
		// A null list prints an empty body and still reports success.
		if (m_rules == null)
			return true;
		Iterator<AlarmRuleInfo> it = m_rules.iterator();
		while (it.hasNext()) {
			AlarmRuleInfo ai = it.next();
			ai.createXML(printer);
		}
		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException {
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException {
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String tag = node.getNodeName();
				// Other element names are ignored, and a rule is added only when its parseXML
				// returns true; parsed rules are appended after any already in the list.
				if (tag.equals("alarm_rule")) {
					AlarmRuleInfo ai = new AlarmRuleInfo();
					if (ai.parseXML(node))
						m_rules.add(ai);
				}
			}
		}
	}
}
