/*
 * Represents a named data channel with a purpose and an encoder name. It is read from and written
 * to a data element of the XML protocol and keyed by its name.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataChannelData implements Data, Serializable {
	public String name = "";
	public String purpose = "";
	public String encoder_name = "";

	/**
	 * All three strings compare ignoring case; null or any other type gives false.
	 */
	@Override
	public boolean equals(Object arg) {
		if(arg == null)
			return false;

		if(!(arg instanceof DataChannelData))
			return false;

		DataChannelData data = (DataChannelData) arg;

		return name.equalsIgnoreCase(data.name) && purpose.equalsIgnoreCase(data.purpose) && encoder_name.equalsIgnoreCase(data.encoder_name);
	}

	/**
	 * Writes name and purpose only; encoder_name does not appear in the output.
	 */
	@Override
	public void createXML(MessagePrinter mp) {
		mp.addOpenSection("data");
		mp.addParameter("name", name);
		mp.addParameter("purpose", purpose);
		mp.addCloseSection("data");
	}

	@Override
	public Object getKey() {
		return name;
	}

	/**
	 * Tags match case-sensitively here, and only name and purpose are read; other children are
	 * skipped. Returns false only for a null node.
	 */
	@Override
	public boolean parseXML(Node node) {
		if(node == null) return false;

		NodeList children = node.getChildNodes();
		for(int j = 0; children != null && j < children.getLength(); j++) {
			Node n = children.item(j);
			if(n.getNodeType() != Node.ELEMENT_NODE) continue;

			String tag = n.getNodeName();
			if(tag.equals("name"))
				name = Command.getNodeStringValue(n);
			else if(tag.equals("purpose"))
				purpose = Command.getNodeStringValue(n);
		}

		return true;
	}

	/**
	 * Copies all three fields, encoder_name included, into a new instance.
	 */
	@Override
	public Data clone() {
		DataChannelData data = new DataChannelData();
		data.name = name;
		data.purpose = purpose;
		data.encoder_name = encoder_name;

		return data;
	}
}
