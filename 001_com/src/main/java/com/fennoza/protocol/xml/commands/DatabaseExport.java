package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exports the server database.
 */
public class DatabaseExport extends Command {
	/**
	 * Constructor.
	 */
	public DatabaseExport() {
		super();
	}

	/**
	 * Null until reset or parseReply runs. createReply calls toString on it, so one of them must
	 * come first.
	 */
	private StringBuffer m_exportData;

	/**
	 * Retrieves the output buffer
	 *
	 * @return the buffer containing the xml data
	 */
	public StringBuffer getDataBuffer() {
		// This is the held buffer itself, not a copy, so changes made by the caller are seen by
		// createReply.
		return m_exportData;
	}

	/**
	 * Creates the message section of the message.
	 *
	 * @param printer A printer used to create the data.
	 *
	 * @return True if successful and false otherwise.
	 */
	protected boolean createMessage(MessagePrinter printer) {
		return true;
	}

	/**
	 * Creates the reply section to the message.
	 *
	 * @param printer A printer used to create the data.
	 *
	 * @return True if successful and false otherwise.
	 */
	protected boolean createReply(MessagePrinter printer) {
		printer.addXML(m_exportData.toString());
		return true;
	}

	/**
	 * Retrieves a string representation of the command.
	 *
	 * @return Command that identifies the actual command name.
	 */
	public String getCommandName() {
		return "database_export";
	}

	/**
	 * Retrieves the purpose of the message to be used in error responses.
	 * This should be a short phrase beginning with a capital letter.
	 *
	 * @return Short sentence describing the purpose of the message.
	 */
	public String getMessagePurpose() {
		return "Exports server database";
	}

	/**
	 * Parses the message section from a received message.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 *
	 * @throws ParseException Failed to parse data.
	 */
	public void parseMessage(MessageParser parser) throws ParseException {

	}

	/**
	 * Parses the reply section from a received message.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 *
	 * @throws ParseException Failed to parse data.
	 */
	public void parseReply(MessageParser parser) throws ParseException {
		NodeList children = parser.getChildNodes(parser.getReplyContent());

		// Only the first element child of the reply is exported, and any later siblings are
		// ignored.
		Node reply = null;
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				reply = children.item(i);
				break;
			}
		}

		try {
			TransformerFactory tranFactory = TransformerFactory.newInstance();
			Transformer aTransformer = tranFactory.newTransformer();
			// Without this, the transformer writes an XML declaration ahead of the content, and
			// that declaration would be handed to addXML with the data.
			aTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
			StringWriter strWriter = new StringWriter();

			aTransformer.transform(new DOMSource(reply), new StreamResult(strWriter));
			// Keeps the writer's own buffer rather than a copy of it.
			m_exportData = strWriter.getBuffer();
		}
		catch (Exception ex) {
			// Every transform failure becomes a ParseException carrying only the original message;
			// the cause is not kept.
			throw new ParseException(ex.getMessage());
		}
	}

	/**
	 * Reset the internal values.  This is only used by the base classes.
	 * Sub-classes will need to update this to clear local information.
	 */
	public void reset() {
		m_exportData = new StringBuffer();
	}
}
