/*
 * Implements the keep_alive command, which has no request parameters and at most one reply
 * parameter, nat_changed. The flag is held as an Optional so that an absent value stays distinct
 * from false. The boolean constructor sets it for building a reply, while the blank constructor
 * and reset clear it before parsing. createReply writes the parameter only when it is set, and
 * parseReply fills it from the reply content.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.Optional;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KeepAlive extends Command {

	Optional<Boolean> m_nat_changed;

	/**
	 * Blank constructor for parsing
	 */
	public KeepAlive() {
		// Calling reset here leaves m_nat_changed as an empty Optional rather than null.
		reset();
	}

	/**
	 * Construct a KeepAlive message with the specified NAT_Changed parameter
	 *
	 * @param nat_change the nat_changed parameter
	 */
	public KeepAlive(boolean nat_change) {
		m_nat_changed = Optional.of(nat_change);
	}

	@Override
	public void reset() {
		m_nat_changed = Optional.empty();
	}

	@Override
	public String getMessagePurpose() {
		return "Checking if remote end is alive.";
	}

	@Override
	public String getCommandName() {
		return "keep_alive";
	}

	@Override
	protected boolean createReply(MessagePrinter printer) {

		// When the Optional is empty nothing is printed, so the reply carries no nat_changed
		// element at all rather than a false one.
		m_nat_changed.ifPresent((nat_changed) -> {
			printer.addParameter("nat_changed", Boolean.toString(nat_changed));
		});
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer) {

		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException {
		// Clearing first means a reply without nat_changed leaves the flag empty, not holding a
		// value from an earlier parse.
		reset();

		// Scan through the reply contents for all information

		Node reply = parser.getReplyContent();
		if (reply == null) {
			throw new ParseException("No content.");
		}

		NodeList params = reply.getChildNodes();

		for (int i = 0; i < params.getLength(); i += 1) {
			Node param = params.item(i);
			if (param != null) {
				switch (param.getNodeName()) {

				case "nat_changed":
					// Boolean.parseBoolean gives true only for "true" in any letter case; any
					// other text, blank included, gives false. A repeated element overwrites the
					// earlier value.
					m_nat_changed = Optional.of(Boolean.parseBoolean(param.getTextContent()));
					break;
				default:
					break;
				}
			}
		}

	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException {
		// this is a no-parameter message
	}
}
