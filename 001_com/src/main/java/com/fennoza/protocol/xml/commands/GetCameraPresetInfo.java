/*
 * Requests PTZ preset data for one encoder and camera input: the message carries encoder_name and
 * input, and the reply carries presets elements, each parsed into and written from a
 * CameraPresetData. Unlike the bookmark request, neither parse method calls reset, so fields that
 * the parsed content does not supply keep their previous values.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.CameraPresetData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetCameraPresetInfo extends Command {
	
	/** The camera presets */
	private List<CameraPresetData> m_presets;
	private String m_encoderName;
	/**
	 * With no constructor, this starts at 0, not the -200 that reset assigns.
	 */
	private int m_cameraInputId;

	protected boolean createMessage(MessagePrinter printer) 
	{
		printer.addParameter("encoder_name", m_encoderName);
		printer.addParameter("input", m_cameraInputId);		
		return true;
	}
	
	protected boolean createReply(MessagePrinter printer) {
		// Returns false when no preset list has been set or parsed, whereas an empty list still
		// returns true.
		if( m_presets == null ) return false;
		for( Iterator<CameraPresetData> it = m_presets.iterator(); it.hasNext(); )
		{
			CameraPresetData preset = it.next();
			preset.createXML(printer);
		}
		return true;
	}

	public String getCommandName() {
		return "get_preset_info";
	}

	public String getMessagePurpose() {
		return "Retrieving list of PTZ camera preset names";
	}

	/**
	 * Only the encoder name and input are read here; m_presets is left untouched.
	 */
	public void parseMessage(MessageParser parser)
			throws ParseException {
		NodeList items  = parser.getChildNodes(parser.getMessageContent());
		for(int i=0; items!=null && i<items.getLength(); i++ )
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			// Tags are matched regardless of case, and any other tag is ignored.
			if( tag.equalsIgnoreCase("encoder_name"))
				m_encoderName = Command.getNodeStringValue(node);	
			else if( tag.equalsIgnoreCase("input"))
				m_cameraInputId = Command.getNodeIntValue(node);
		}
	}

	public void parseReply(MessageParser parser)
			throws ParseException {
		// A fresh list replaces any earlier one on each reply parse; presets elements whose
		// parseXML returns false are left out.
		m_presets = new LinkedList<CameraPresetData>();
		NodeList items  = parser.getChildNodes(parser.getReplyContent());
		for(int i=0; items!=null && i<items.getLength(); i++ )
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			if( tag.equals("presets") )
			{
				CameraPresetData camPresets = new CameraPresetData();
				if( camPresets.parseXML(node) )
					m_presets.add(camPresets);
			}
		}
	}

	public void reset() {
		m_presets = null;
		m_encoderName = null;
		m_cameraInputId = -200;
	}

	/** Gets the list of presets */
	public List<CameraPresetData> getPresets() {
		return m_presets;
	}

	/** Sets the list of presets */
	public void setPresets(List<CameraPresetData> presets) {
		m_presets = presets;
	}

	/** Gets the encoder id (name) */
	public String getEncoderName() {
		return m_encoderName;
	}
	/** Sets the encoder id (name) */
	public void setEncoderName(String encoderName) {
		m_encoderName = encoderName;
	}

	/** Gets the camera input that the presets apply to  */
	public int getCameraInputId() {
		return m_cameraInputId;
	}
	/** Sets the camera input that the presets apply to  */
	public void setCameraInputId(int inputId) {
		m_cameraInputId = inputId;
	}
}
