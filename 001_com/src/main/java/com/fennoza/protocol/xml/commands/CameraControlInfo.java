/*
 * Builds and reads the camera_control_info exchange: a request that names a stream, and a reply
 * that carries that name plus camera control data. The request holds only the name. Every other
 * reply tag is handed to one CameraControlData instance for this command's version, created on
 * first need and shared by parseReply, setCameraControlData and createReply.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.CameraControlData;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CameraControlInfo extends Command
{
	private String				stream_name	= null;
	private CameraControlData	cam_data	= null;

	public CameraControlInfo()
	{
		super();
		// Version 201 is set here, and it is the version passed to CameraControlData.getInstance
		// when the data object is first made.
		m_version = 201;
	}

	public void reset()
	{
		stream_name = null;
		cam_data = null;
	}

	public String getMessagePurpose()
	{
		return "Retrieving Camera Control parameters for stream:";
	}

	public String getCommandName()
	{
		return "camera_control_info";
	}

	protected boolean createReply(MessagePrinter printer)
	{
		printer.addParameter("name", stream_name);
		if (cam_data != null)
			cam_data.createXML(printer, true);

		return true;
	}
	
	protected boolean createMessage(MessagePrinter printer)
	{
		printer.addParameter("name", stream_name);
		
		return true;
	}
	

	/**
	 * Parsing does not clear earlier state first, so call reset between uses; all tags other than
	 * name go to the same data instance.
	 */
	public void parseReply(MessageParser parser) throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getReplyContent());

		for (int i = 0; i < items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			if (tag.equals("name"))
				stream_name = parser.getTextValue(node);
			else
			{
				if (cam_data == null)
					cam_data = CameraControlData.getInstance(getVersion());
				// If getInstance yields null for this version, the tags other than name are
				// skipped.
				if (cam_data != null)
					cam_data.parseXML(parser, node);
			}
		}
	}
	
	public void parseMessage(MessageParser parser) throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getMessageContent());

		for (int i = 0; i < items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			if (tag.equals("name"))
				stream_name = parser.getTextValue(node);
		}
	}

	public String getStreamName()
	{
		return stream_name;
	}

	public void setStreamName(String name)
	{
		stream_name = name;
	}

	public CameraControlData getCameraControlData()
	{
		return cam_data;
	}

	/**
	 * ccd is passed to set on the held instance, so the reference ccd itself is not kept.
	 */
	public void setCameraControlData(CameraControlData ccd)
	{
		if (cam_data == null)
			cam_data = CameraControlData.getInstance(getVersion());
		if (cam_data != null)
			cam_data.set(ccd);
	}

}
