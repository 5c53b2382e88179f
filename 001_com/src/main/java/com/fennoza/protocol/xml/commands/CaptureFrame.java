/*
 * Requests a frame capture by index and carries back the list of frame indices that were found,
 * with optional frame dimensions. The request sends idx and max. The reply sends the first found
 * index plus the gaps between consecutive indices, in a form chosen by m_version, and parseReply
 * rebuilds the full list by adding the gaps back. Numeric fields use -200 to mean unset, and
 * replies leave out dims while width or height is still -200. An error reply carries only the
 * enhance user, when one is set.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@PermissionRequired(list = Permission.PermissionType.FULL_REZ)
public class CaptureFrame extends Command
{
	/**
	 * -200 is the unset marker for every numeric field; reset restores it but does not touch
	 * m_enhance_user.
	 */
	protected long	m_index		= -200;	// The requested frame index
	protected int m_max_indices	= -200;	// A limit to how many indices to return from the server
	protected List<Long> m_found_indices = null;
											// List of the indices that are found, sent as the starting index and the offsets
	protected int m_width = -200;			// The width of the frame
	protected int m_height = -200;			// The height of the frame
	protected int m_h_upsample = -200;		// Does the frame need horizontal upsampling
	protected int m_v_upsample = -200;		// Does the frame need vertical upsampling

	// Image Enhance related field
	protected String m_enhance_user = null;
	
	/**
	 * Indices are treated as wrapping within 2^12 = 4096 values; getDiff uses half of that, 2048,
	 * as the limit for a direct step.
	 */
	private static final int ENCODER_IDX_BITS = 12;
	
	public void setIndex(long idx)
	{
		m_index = idx;
	}

	public long getIndex()
	{
		return m_index;
	}
	
	public void setMaxIndices(int max)
	{
		m_max_indices = max;
	}
	
	public int getMaxIndices()
	{
		return m_max_indices;
	}

	public void setFoundIndices(List<Long> indices)
	{
		m_found_indices = indices;
	}
	
	public List<Long> getFoundIndices()
	{
		return m_found_indices;
	}
	
	/**
	 * The upsample flags are stored as 1 or 0, and dims prints a U after each flagged size; for
	 * example 640, 480, true, false gives 640Ux480.
	 */
	public void setDimensions(int w, int h, boolean h_ups, boolean v_ups)
	{
		m_width = w;
		m_height = h;
		m_h_upsample = (h_ups?1:0);
		m_v_upsample = (v_ups?1:0);
	}
	
	public void setEnhanceUser(String user)
	{
		m_enhance_user	= user;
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
	
	public void reset()
	{
		m_index		= -200;
		m_max_indices	= -200;
		m_found_indices = null;
		m_width			= -200;
		m_height		= -200;
		m_h_upsample	= -200;
		m_v_upsample	= -200;
	}

	public String getMessagePurpose()
	{
		return "Capturing frame from the encoder";
	}

	public String getCommandName()
	{
		return "capture_frame";
	}

	/**
	 * Returns false and writes nothing when no indices were found or when m_version is not 200,
	 * 201, 300 or 301.
	 */
	protected boolean createReply(MessagePrinter printer)
	{
		if (m_found_indices == null || m_found_indices.size() <= 0)
			return false;

		switch (m_version)
		{
			case 200:
				return createReply200(printer);
			case 201:
				return createReply201(printer);
			case 300:
				return createReply300(printer);
			case 301:
				return createReply301(printer);
			default:
				return false;
		}
	}
	
	/**
	 * Same steps as createReply300: the gaps are plain differences, so [100, 103, 108] gives
	 * start_idx 100 and offsets 3 and 5, run-length encoded.
	 */
	private boolean createReply301(MessagePrinter printer)
	{
		Iterator<Long> it = m_found_indices.iterator();
		if (!it.hasNext())
			return false;

		List<Long> offsets = new LinkedList<Long>();
		long start_idx	= it.next();
		long prev_idx	= start_idx;
		long idx, offset;

		while (it.hasNext())
		{
			idx = it.next();
			
			offset = idx - prev_idx;
			offsets.add(offset);
			prev_idx = idx;
		}
		String rle_offsets = SettingsUtil.runLengthEncodeLong(offsets);

		printer.addParameter("start_idx", start_idx);
		if (rle_offsets.length() > 0)
			printer.addParameter("offsets", rle_offsets.toString());
		if (m_width != -200 && m_height != -200)
			printer.addParameter("dims", m_width + (m_h_upsample == 1 ? "U" : "") + "x" + m_height
					+ (m_v_upsample == 1 ? "U" : ""));
		return true;
	}
	
	private boolean createReply300(MessagePrinter printer)
	{
		Iterator<Long> it = m_found_indices.iterator();
		if (!it.hasNext())
			return false;

		List<Long> offsets = new LinkedList<Long>();
		long start_idx	= it.next();
		long prev_idx	= start_idx;
		long idx, offset;

		while (it.hasNext())
		{
			idx = it.next();
			
			offset = idx - prev_idx;
			offsets.add(offset);
			prev_idx = idx;
		}
		String rle_offsets = SettingsUtil.runLengthEncodeLong(offsets);

		printer.addParameter("start_idx", start_idx);
		if (rle_offsets.length() > 0)
			printer.addParameter("offsets", rle_offsets.toString());
		if (m_width != -200 && m_height != -200)
			printer.addParameter("dims", m_width + (m_h_upsample == 1 ? "U" : "") + "x" + m_height
					+ (m_v_upsample == 1 ? "U" : ""));
		return true;
	}

	/**
	 * Like version 300, except that each gap goes through getDiff, so a step across the 4096 wrap
	 * stays small.
	 */
	private boolean createReply201(MessagePrinter printer)
	{
		Iterator<Long> it = m_found_indices.iterator();
		if (!it.hasNext())
			return false;

		List<Long> offsets = new LinkedList<Long>();
		long start_idx	= it.next();
		long prev_idx	= start_idx;
		long idx, offset;

		while (it.hasNext())
		{
			idx = it.next();
			
			// Offset is wrapped into the encoder index range of ENCODER_IDX_BITS bits
			offset = getDiff(prev_idx, idx);
			offsets.add(offset);
			prev_idx = idx;
		}
		String rle_offsets = SettingsUtil.runLengthEncodeLong(offsets);

		printer.addParameter("start_idx", start_idx);
		if (rle_offsets.length() > 0)
			printer.addParameter("offsets", rle_offsets.toString());
		if (m_width != -200 && m_height != -200)
			printer.addParameter("dims", m_width + (m_h_upsample == 1 ? "U" : "") + "x" + m_height
					+ (m_v_upsample == 1 ? "U" : ""));
		return true;
	}

	private boolean createReply200(MessagePrinter printer)
	{
		Iterator<Long> it = m_found_indices.iterator();
		if (!it.hasNext())
			return false;

		// Version 200 writes the gaps as a plain comma-separated list with no run-length encoding;
		// [4090, 5, 9] gives 11,4, and a single index gives no offsets entry.
		String offsets = "";
		long start_idx = it.next();
		long last_idx = start_idx;
		
		while (it.hasNext())
		{
			long idx = it.next();
			long offset = getDiff(last_idx,idx);
			offsets += String.valueOf(offset) + (it.hasNext()?",":"");
			last_idx = idx;
		}

		printer.addParameter("start_idx", start_idx);
		if (offsets.length() > 0)
			printer.addParameter("offsets", offsets);
		if (m_width != -200 && m_height != -200)
			printer.addParameter("dims", m_width + (m_h_upsample == 1 ? "U" : "") + "x" + m_height
					+ (m_v_upsample == 1 ? "U" : ""));
		return true;
	}
	
	/**
	 * A distance under 2048 is returned as a positive number, whichever index is larger; otherwise
	 * 4096 minus the distance is returned, negated when idx1 < idx2. For example, 10,20 and 20,10
	 * both give 10, 4090,5 gives 11, and 5,4090 gives -11.
	 */
	protected long getDiff(long idx1, long idx2)
	{
		if(idx1 == idx2)
			return 0;
		
		final int half_range = 1 << (ENCODER_IDX_BITS-1);
		long diff;
		if(idx1 < idx2)
		{
			diff = idx2 - idx1;

			// if diff < allowed difference
			if(diff < half_range)
				return diff;
			
			// diff is bigger, now we find the difference from the other direction
			return -((1 << ENCODER_IDX_BITS) - diff);
		}
		else
		{
			diff = idx1 - idx2;

			// if diff < allowed difference
			if(diff < half_range)
				return diff;
			
			// diff is bigger
			return (1 << ENCODER_IDX_BITS) - diff;
		}
	}

	/**
	 * idx and max are sent even while they still hold -200.
	 */
	protected boolean createMessage(MessagePrinter printer)
	{
		printer.addParameter("idx", m_index);
		printer.addParameter("max", m_max_indices);

		return true;
	}


	/**
	 * An error response returns before any field changes, so earlier values stay in place.
	 */
	public void parseReply(MessageParser parser) throws ParseException
	{
		if(parser.isErrorResponse())
			return;

		NodeList items = parser.getChildNodes(parser.getReplyContent());
		long start_idx	= -200;
		String offsets	= null;

		for (int i = 0; items != null && i < items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			if (tag.equals("start_idx"))
				start_idx = parseLong(parser.getTextValue(node));

			if (tag.equals("offsets"))
				offsets = parser.getTextValue(node);

			if (tag.equals("dims"))
			{
				// A trailing U on either part sets that upsample flag to 1 and is cut off before
				// the number is parsed, so 640Ux480 gives width 640, h 1, height 480, v 0. A value
				// that does not split into exactly two parts leaves the dims fields unchanged.
				String[] dims = parser.getTextValue(node).split("x");
				if (dims.length == 2)
				{
					if(dims[0].charAt(dims[0].length()-1) == 'U')
					{
						m_width = parseInt(dims[0].substring(0,dims[0].length()-1));
						m_h_upsample = 1;
					}
					else
					{
						m_width = parseInt(dims[0]);
						m_h_upsample = 0;
					}
					if(dims[1].charAt(dims[1].length()-1) == 'U')
					{
						m_height = parseInt(dims[1].substring(0,dims[1].length()-1));
						m_v_upsample = 1;
					}
					else
					{
						m_height = parseInt(dims[1]);
						m_v_upsample = 0;
					}
				}
			}
			
			// Only for image enhance processed data
			if (tag.equals("user"))
				m_enhance_user = parser.getTextValue(node);
		}

		// start_idx is required; a reply without it is rejected.
		if (start_idx == -200)
			throw new ParseException("No start index was found in CaptureFrame command");

		// An existing list, including one given to setFoundIndices, is cleared and refilled in
		// place rather than replaced.
		if(m_found_indices == null)
			m_found_indices = new ArrayList<Long>();
		m_found_indices.clear();
		m_found_indices.add(new Long(start_idx));

		// The run-length decoder is used for every version, and each gap is added to the running
		// index, so start 100 with gaps 3 and 5 gives [100, 103, 108].
		List<Long> list = SettingsUtil.runLengthDecodeLong(offsets);
		Iterator<Long> it = list.iterator();
		long val;
		while(it.hasNext())
		{
			val = it.next();
			// A zero or negative gap fails the whole parse, so the found indices must strictly
			// increase.
			if(val <= 0)
				throw new ParseException("Failed to parse list of offsets: '"+offsets+"' in CaptureFrame command.");

			start_idx += val;
			m_found_indices.add(start_idx);
		}
	}

	protected boolean createErrorReply(MessagePrinter printer)
	{
		// Only for image enhance processed data
		if(m_enhance_user != null)
			printer.addParameter("user", m_enhance_user);

		return true;
	}


	/**
	 * Only idx and max are read; a tag missing from the message leaves its field as it was.
	 */
	public void parseMessage(MessageParser parser) throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getMessageContent());

		for (int i = 0; items != null && i < items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();

			if (tag.equals("idx"))
				m_index = parseLong(parser.getTextValue(node));
			else if (tag.equals("max"))
				m_max_indices = parseInt(parser.getTextValue(node));
		}
	}
}
