/*
 * Contract for records that parse from and print to XML, give a key and clone.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;

import org.w3c.dom.Node;

public interface Data {
	public boolean parseXML(Node node);
	public void createXML(MessagePrinter mp);
	public Object getKey();
	
	public Data clone();
}
