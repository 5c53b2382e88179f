package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/** @brief Represents `get_operations_message` command of MDP protocol.
 * 
 */
public class GetOperationsMessage extends Operations
{
  
	/**
	 * Only this constructor resets. The copy constructor relies on the Operations copy alone.
	 */
	public GetOperationsMessage()
	{
		reset();
	}
	
	public GetOperationsMessage(Operations o)
	{
		super(o);
	}
	
	@Override
	protected boolean createReply(MessagePrinter reply) {
		// The reply body is written by the Operations request form, not by this class's
		// createMessage override, so the reply is not limited to name, msg_id and timeout.
		return super.createMessage(reply);
	}

	@Override
	protected boolean createMessage(MessagePrinter command) {
		if (getMessageID() == -200) {
			// No message is sent for message id -200.
			return false;
		}
		
		// A null or empty name suppresses the message altogether.
		if (getName()== null || getName().isEmpty()) {
			return false;
		}

		if (m_params.isEmpty()) {
			return false; // We must have at least one parameter name
		}
		
    	command.addParameter("name", getName());
    	command.addParameter("msg_id", getMessageID());
    	command.addParameter("timeout", getTimeout());
    	return true;
	}
	
	@Override
	public void parseReply(MessageParser reply) throws ParseException
	{
		parseNodes(reply.getChildNodes(reply.getReplyContent()), reply);
	}
	
	@Override
	public String getCommandName() {
		return "get_operations_message";
	}

	/** @brief Submit time-out. 0 - default.
     */
    public void setTimout(long timeout) { addLongParameter("timeout",timeout); }
    /** @brief Returns submit time-out. Default value is 0.
     */
    public long getTimeout() { return getLongParameter("timeout"); } 
}
