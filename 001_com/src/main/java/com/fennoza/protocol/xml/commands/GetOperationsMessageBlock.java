/*
 * Requests a batch of operations messages for a name, starting from a message id, and carries the
 * returned batch back. The request side writes name, msg_id, count_requested and timeout, and
 * parseMessage reads them back on the receiving end. The reply side prints each held Operations
 * inside an ops_message_block section, and parseReply turns each child of that section into a new
 * Operations. One list of messages is used by the reply printer, parseReply, addOperation and
 * getOpsMessageList.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** @brief Retrieves multiple operations messages in a single command.
 * 
 */
public class GetOperationsMessageBlock extends Command
{
	private String m_name = null;
	/**
	 * Holds the messages in reply order; reset and parseReply both clear it.
	 */
	private LinkedList<Operations> m_ops_messages = new LinkedList<Operations>();
	private long m_timeout = 0;
	/**
	 * -1 marks an id that was never set, and createMessage will not build a request while it is
	 * still -1.
	 */
	private long m_msg_id = -1;
	private int m_count_requested = 0;
	private int m_count_retrieved = 0; 

	public GetOperationsMessageBlock()
	{
		reset();
	}
	
	/**
	 * Keeps the caller's own list rather than a copy and does not run reset, so later changes to
	 * that list are seen here and the other fields keep their initial values.
	 */
	public GetOperationsMessageBlock(LinkedList<Operations> ops)
	{
		m_ops_messages = ops;
	}
	
	@Override
	public void reset()
	{
		m_name = null;
		m_ops_messages.clear();
		// m_msg_id and m_count_retrieved are left as they are.
		m_timeout = 0;
		m_count_requested = 0;
	}
	
	@Override
	public String getMessagePurpose() {
		return "Retrieve multiple operations messages in a single command.";
	}

	@Override
	public String getCommandName() {
		return "get_operations_message_block";
	}

	@Override
	protected boolean createReply(MessagePrinter reply) {
		reply.addParameter("msg_id", m_msg_id);
		reply.addParameter("count_requested",m_count_requested);
		// Taken from the list size when printing, so it always matches the number of entries
		// printed below.
		reply.addParameter("count_retrieved",m_ops_messages.size());
		reply.addOpenSection("ops_message_block");
		for(Operations op : m_ops_messages) {
			op.createReply(reply);
		}
		reply.addCloseSection("ops_message_block");
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter command) {
		// A request needs a name, a set id and a nonzero count. For example, a name with id 42 and
		// count 0 returns false and writes nothing.
		if(m_name == null || m_msg_id == -1 || m_count_requested == 0) {
			return false;
		}
    	
		command.addParameter("name",m_name);
		command.addParameter("msg_id",m_msg_id);
		command.addParameter("count_requested",m_count_requested);
		command.addParameter("timeout",m_timeout);
		return true;
	}
	
	@Override
	public void parseReply(MessageParser reply) throws ParseException
	{
		m_ops_messages.clear();
		
		NodeList items = reply.getChildNodes(reply.getMessageContent());
		for (int i = 0; items != null && i < items.getLength(); i++) {
			Node node = items.item(i);
			if (node == null || node.getNodeType() != Node.ELEMENT_NODE) continue;
			String tag = node.getNodeName();
			
			if (tag.equals("msg_id")) {
				// A non-numeric value makes parseLong throw NumberFormatException, which is not
				// turned into a ParseException here.
				m_msg_id = Long.parseLong(reply.getTextValue(node));
			} else if (tag.equals("count_requested")) {
				m_count_requested = Integer.parseInt(reply.getTextValue(node));
			} else if (tag.equals("count_retrieved")) {
				m_count_retrieved = Integer.parseInt(reply.getTextValue(node));
			} else if (tag.equals("ops_message_block")) {
				NodeList op_nodes = node.getChildNodes();
				for (int j = 0; j < op_nodes.getLength(); j++) {
					// Each child of the section becomes a new Operations filled from that child's
					// own nodes, appended in document order.
					Operations op = new Operations();
					NodeList onl = op_nodes.item(j).getChildNodes();
					op.parseNodes(onl, reply);
					m_ops_messages.add(op);
				}
			}
		}
	}
	
	@Override
	public void parseMessage(MessageParser message) throws ParseException
	{
		NodeList items = message.getChildNodes(message.getMessageContent());
		for (int i = 0; items != null && i < items.getLength(); i++) {
			Node node = items.item(i);
			// Skips text and other non-element nodes, such as whitespace between tags.
			if ( node == null || node.getNodeType()!=Node.ELEMENT_NODE) continue;
			String tag = node.getNodeName();
			
			if (tag.equals("name")) {
				m_name = message.getTextValue(node);
			} else if (tag.equals("msg_id")) {
				m_msg_id = Long.parseLong(message.getTextValue(node));
			} else if (tag.equals("count_requested") ) {
				m_count_requested = Integer.parseInt(message.getTextValue(node));
			} else if (tag.equals("timeout") ) {
				m_timeout = Long.parseLong(message.getTextValue(node));
			}
		}
	}

	public void setOpName(String name)	{ m_name = name; }
	public String getOpName()			{ return m_name; }

	public void setLastMessageId(long msg_id)	{ m_msg_id = msg_id; }
	public long getLastMessageId()				{ return m_msg_id; }

	public void setCountRequested(int count)	{ m_count_requested = count; }
	public int getCountRequested()				{ return m_count_requested; }
	
	/** @brief Submit time-out. 0 - default.
     */
    public void setTimout(long timeout) { m_timeout = timeout; }
    
    /** @brief Returns submit time-out. Default value is 0.
     */
    public long getTimeout() { return m_timeout; }
    
	/**
	 * Returns the live list, so changes a caller makes here alter what createReply prints.
	 */
	public List<Operations> getOpsMessageList()	{ return m_ops_messages; }
	
	public void addOperation(Operations op)	
	{ 
		// Null operations are ignored.
		if(op != null) {
			m_ops_messages.add(op);
		}
	}
}
