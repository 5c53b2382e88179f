package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Request for one rectangular region of a stored frame. The message carries idx, x, y, w, h and
 * quality, and the reply has no body.
 */
public class EnhanceFrame extends Command 
{
	protected long m_store_idx;
	protected int m_x;
	protected int m_y;
	protected int m_width;
	protected int m_height;
	protected int m_quality;
	
	/** getter for m_store_idx */
	public long getStoreIndex(){return m_store_idx;}
	
	/** setter for m_store_idx */
	public void setStoreIndex(long idx){m_store_idx= idx;}
	
	/** getter for m_x */
	public int getX(){return m_x;}
	
	/** getter for m_y */
	public int getY(){return m_y;}
	
	/** getter for m_width */
	public int getWidth(){return m_width;}
	
	/** getter for m_height */
	public int getHeight(){return m_height;}
	
	/** getter for m_quality */
	public int getQuality(){return m_quality;}
	
	/** setter for region */
	public void setRegion(int x, int y, int w, int h)
	{
		// Without an explicit quality, the region goes out with quality -200, the same value reset
		// gives every field.
		setRegion(x, y, w, h, -200);
	}
	
	/** setter for region */
	public void setRegion(int x, int y, int w, int h, int quality)
	{
		m_x = x;
		m_y = y;
		m_width = w;
		m_height = h;
		m_quality = quality;
	}
	
	/**
	* Resets all internal variables to their default values.
	*/
	public void reset()
	{
		// Every field, the store index included, goes back to -200, not 0.
		m_store_idx = -200;
		m_x =-200;
		m_y =-200;
		m_width =-200;
		m_height =-200;
		m_quality =-200;
	}

	/** 
	 * For auto-documentation
	 * @return A string explaining the purpose of this command
	 */
	public String getMessagePurpose()
	{
		return "Requesting a region of the frame for enhancement";
	}

	/**
	 * Gets the command name for this command.
	 * @return	The text name of this command.
	 */
	public String getCommandName()
	{
		return "enhance_frame";
	}

	/**
	* Creates the xml representation of the message for reply_info.
	*/
	protected boolean createReply(MessagePrinter printer)
	{
		return true;
	}

	/**
	* Creates the xml representation of the message for message_info.
	*/
	protected boolean createMessage(MessagePrinter printer)
	{
		printer.addParameter("idx",m_store_idx);
		printer.addParameter("x",m_x);
		printer.addParameter("y",m_y);
		printer.addParameter("w",m_width);
		printer.addParameter("h",m_height);
		printer.addParameter("quality",m_quality);
		return true;
	}

	/**
	* Parses the xml representation of the message for reply_info.
	* @param parser	A MessageParser for parsing the reply_info node
	* @throws ParseException if parsing fails
	*/
	public void parseReply(MessageParser parser) throws ParseException
	{
	}

	/**
	* Parses the xml representation of the message for message_info.
	* @param parser	A MessageParser for parsing the message_info node
	* @throws ParseException if parsing fails
	*/
	public void parseMessage(MessageParser parser) throws ParseException
	{
		NodeList items  = parser.getChildNodes(parser.getMessageContent());
		for(int i=0; items!=null && i<items.getLength(); i++ )
		{
			Node node = items.item(i);
			// Each tag is tested on its own and matched case-sensitively. Unknown tags are
			// skipped, and a field whose tag is absent keeps its earlier value, since nothing is
			// reset before parsing.
			String tag = node.getNodeName();
			//get the section name as the tag
			if(tag.equals("idx"))
				m_store_idx = parseLong(parser.getTextValue(node));
			if(tag.equals("x"))
				m_x =parseInt(parser.getTextValue(node));
			if(tag.equals("y"))
				m_y =parseInt(parser.getTextValue(node));
			if(tag.equals("w"))
				m_width =parseInt(parser.getTextValue(node));
			if(tag.equals("h"))
				m_height =parseInt(parser.getTextValue(node));
			if(tag.equals("quality"))
				m_quality =parseInt(parser.getTextValue(node));
		}
	}

}
