/*
 * Models the store_frame exchange: the request names a decoder index, and the reply returns the
 * index the frame was stored under plus, for protocol version 301, the frame's dimensions.
 * createMessage and parseMessage mirror each other on a single "idx" element, while createReply
 * and parseReply handle the reply's "idx" and "dims" elements. Every field uses -200 as its unset
 * marker, which reset restores and createReply301 checks before writing dimensions. Callers need
 * the FULL_REZ permission named in the annotation.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@PermissionRequired(list=Permission.PermissionType.FULL_REZ)
public class StoreFrame
	extends Command
{
	/**
	 * Decoder index carried by the request; -200 means not yet set, here and in the fields below.
	 */
	protected long					m_decoder_idx	= -200;		//	Request
	protected long					m_store_idx		= -200;		//	Response
	protected int					m_width			= -200;		//	Response
	protected int					m_height		= -200;		//	Response
	/**
	 * Upsample flags are stored as 1 or 0 rather than as booleans, so they can also hold the -200
	 * unset marker.
	 */
	protected int					m_h_upsample	= -200;		//	Response
	protected int					m_v_upsample	= -200;		//	Response
	
	
	public StoreFrame()
	{
	}
	
	
	public long getDecoderIndex()
	{
		return m_decoder_idx;
	}
	
	
	public void setDecoderIndex(long idx)
	{
		m_decoder_idx = idx;
	}
	
	
	public long getStoreIndex()
	{
		return m_store_idx;
	}
	
	
	public void setStoreIndex(long idx)
	{
		m_store_idx = idx;
	}
	
	
	/**
	 * Converts the two booleans to 1/0 flags; for example (640, 480, true, false) gives width 640,
	 * height 480, horizontal flag 1 and vertical flag 0.
	 */
	public void setDimensions(int w, int h, boolean h_ups, boolean v_ups)
	{
		m_width = w;
		m_height = h;
		m_h_upsample = (h_ups) ? 1 : 0;
		m_v_upsample = (v_ups) ? 1 : 0;
	}
	
	
	public int getWidth()
	{
		return m_width;
	}
	
	
	public int getHeight()
	{
		return m_height;
	}
	
	
	public int getHorizUpsample()
	{
		return m_h_upsample;
	}
	
	
	public int getVertUpsample()
	{
		return m_v_upsample;
	}
	
	
	@Override
	public void reset()
	{
		m_decoder_idx = -200;
		m_store_idx = -200;
		m_width = -200;
		m_height = -200;
		m_h_upsample = -200;
		m_v_upsample = -200;
	}
	
	
	@Override
	public String getMessagePurpose()
	{
		return "Instructing encoder to store a frame";
		
	}
	
	
	@Override
	public String getCommandName()
	{
		return "store_frame";
	}
	
	
	@Override
	protected boolean createReply(MessagePrinter printer)
	{
		// Version 301 gets the reply with dimensions; every other version, including unknown ones,
		// falls back to the index-only 300 layout.
		switch (m_version)
		{
			case 301:
				return createReply301(printer);
				
			default:
				return createReply300(printer);
		}
	}
	
	
	protected boolean createReply301(MessagePrinter printer)
	{
		printer.addParameter("idx", m_store_idx);
		// Dimensions are left out unless both sides are set; a U follows each side whose upsample
		// flag is 1, so the setDimensions example prints 640Ux480.
		if (m_width != -200  &&  m_height != -200)
		{
			printer.addParameter("dims",
				m_width + ((m_h_upsample == 1) ? "U" : "") + "x" +
				m_height + ((m_v_upsample == 1) ? "U" : "")
			);
		}
		
		return true;
	}
	
	
	protected boolean createReply300(MessagePrinter printer)
	{
		printer.addParameter("idx", m_store_idx);
		return true;
	}


	
	@Override
	protected boolean createMessage(MessagePrinter printer)
	{
		printer.addParameter("idx", m_decoder_idx);
		return true;
	}
	
	
	@Override
	public void parseReply(MessageParser parser)
		throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getReplyContent());
		for (int i = 0; items != null  &&  i < items.getLength(); i ++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
		
			if (tag.equals("idx"))
				m_store_idx = parseLong(parser.getTextValue(node));

			if (tag.equals("dims"))
			{
				// Splits on the letter x, so "640Ux480" yields "640U" and "480"; any other part
				// count leaves the dimension fields unchanged.
				String[] dims = parser.getTextValue(node).split("x");
				if (dims.length == 2)
				{
					// A trailing U is stripped before parsing and sets the flag, so "640U" gives
					// width 640 with horizontal flag 1.
					if (dims[0].charAt(dims[0].length() - 1) == 'U')
					{
						m_width = parseInt(dims[0].substring(0, dims[0].length() - 1));
						m_h_upsample = 1;
					}
					else
					{
						m_width = parseInt(dims[0]);
						m_h_upsample = 0;
					}
					if (dims[1].charAt(dims[1].length() - 1) == 'U')
					{
						m_height = parseInt(dims[1].substring(0, dims[1].length() - 1));
						m_v_upsample = 1;
					}
					else
					{
						m_height = parseInt(dims[1]);
						m_v_upsample = 0;
					}
				}
			}
		}
	}
	
	
	@Override
	public void parseMessage(MessageParser parser)
		throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		for (int i = 0; items != null  &&  i < items.getLength(); i ++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
		
			if (tag.equals("idx"))
				m_decoder_idx = parseLong(parser.getTextValue(node));
		}
	}
}
