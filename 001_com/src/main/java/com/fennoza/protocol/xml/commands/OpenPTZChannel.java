/*
 * Requests a local TCP link to a PTZ channel and sends only the TCP port number. The request
 * carries "tcp_port" and the reply carries nothing, so parseReply and createReply do no work. The
 * value -1 marks the port as unset.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpenPTZChannel extends Command {

  protected int m_tcp_port = -1;

  public OpenPTZChannel() {}

  public OpenPTZChannel(int tcp_port) {
    m_tcp_port = tcp_port;
  }

  public void reset() {
    m_tcp_port = -1;
  }

  public String getMessagePurpose() {
    return "Opens a local TCP -> Serail PTZ link.";
  }

  public String getCommandName() {
    return "open_p_t_z_channel";
  }

  protected boolean createReply(MessagePrinter printer) {
    return true;
  }

  protected boolean createMessage(MessagePrinter printer) {
    // Only a positive port is sent. The default or reset value of -1, and also 0, make the build
    // return false with nothing written.
    if (m_tcp_port > 0) {
	    printer.addParameter("tcp_port", m_tcp_port);
	    return true;
    }
    return false;
  }

  public void parseReply(MessageParser parser) throws ParseException {
  }

  public void parseMessage(MessageParser parser) throws ParseException {
	  NodeList items = parser.getChildNodes(parser.getMessageContent());
	  for (int i = 0; i < items.getLength(); i++) {
	      Node node = items.item(i);
	      String tag = node.getNodeName();

	      if(tag.equals("tcp_port")) {
	          // Uses the inherited parseInt on the element text.
	          m_tcp_port = parseInt(parser.getTextValue(node));
	      }
	  }
	}

	public int getTCPPort() {
	  return m_tcp_port;
	}
}
