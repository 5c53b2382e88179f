package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @brief MDP protocol class that represent the
 * 	gpo_set_state command.
 *
 */
public class GpoSetState extends Command{

	/**
	 * @brief Which pin to set the state of.
	 */
	private int m_pin_number;
	
	/**
	 * @brief The new state of the pin.
	 */
	private boolean m_new_state;
	
	/** 
	 * @brief Default constructor.
	 */
	public GpoSetState()
	{
	}
	
	/** 
	 * @brief Constructor to set state and parameters.
	 */
	public GpoSetState( int pin_number,
			 boolean new_state )
	{
		// The default constructor leaves pin 0 and state false.
		m_pin_number = pin_number;
		m_new_state = new_state;
	}
	
	/** 
	 * @brief Get the message that requests this command to run
	 * 		to explain why this command was called.
	 */
	@Override
	public String getMessagePurpose()
	{
		return "Sets the state of a GPO pin";
	}
	
	/**
	 * @brief Get the MDP command name of this command. For gpo_set_state,
	 * 		the command name is gpo_set_state.
	 * @return Command name of the command message being manipulated.
	 */
	@Override
	public String getCommandName()
	{
		return "gpo_set_state";
	}
	
	/**
	 * @brief This function is called to fill out additional information on the
	 * command message being manipulated. 
	 * @param message MessagePrinter object where additional information should be set.
	 */
	@Override
	protected boolean createMessage(MessagePrinter message)
	{		
		// Both values are always sent, including the defaults of pin 0 and false when nothing was
		// set.
		message.addParameter("pin_number", m_pin_number);
		message.addParameter("new_state", m_new_state);
		
		return true;
	}
	
	/**
	 * @brief This function is called to fill out additional information on the
	 * reply message being manipulated. 
	 * @param reply MessagePrinter object where additional information should be set.
	 */
	@Override
	protected boolean createReply(MessagePrinter reply)
	{
		return true;
	}
	
	/**
	 * @brief Function to parse the reply to a command
	 * @param reply MessageParser object describing reply.
	 */
	@Override
	public void parseReply(MessageParser reply) throws ParseException
	{		
	}
	
	/**
	 * @brief Parse an incoming command message and interpret the parameters sent into
	 * 		member variables.
	 * @param message MessageParser object describing the command that is being invoked.
	 */
	@Override
	public void parseMessage(MessageParser message) throws ParseException
	{
		NodeList items = message.getChildNodes(message.getMessageContent());
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			if (tag.equals("pin_number")) 
			{
				// A non-numeric pin throws NumberFormatException, not ParseException.
				m_pin_number = Integer.parseInt(message.getTextValue(node));
			}
			
			// This is a separate if rather than else-if. It behaves the same because the two tags
			// differ.
			if (tag.equals("new_state")) 
			{
				// Only "true", in any letter case, gives true. Any other text, such as "1" or
				// "on", gives false.
				m_new_state = Boolean.parseBoolean(message.getTextValue(node));
			}
		}
	}
	
	/**
	 * @brief Reset internal state of object so that it can be reused to represent a new command message.
	 */
	@Override
	public void reset()
	{	
	}

	public int getPinNumber()
	{
		return m_pin_number;
	}

	public boolean getNewState()
	{
		return m_new_state;
	}

	public void setPinNumber(int pin_number)
	{
		this.m_pin_number = pin_number;
	}

	public void setNewState(boolean new_state)
	{
		this.m_new_state = new_state;
	}
}
