/*
 * Requests a link between a local TCP port and a named serial port at a given baud rate. The three
 * values travel only in the request, as "tcp_port", "serial_port" and "baud", and the reply is
 * empty in both directions. The constructor or parseMessage sets them, createMessage checks them,
 * and reset returns them to the unset values -1, -1 and null.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpenSerialChannel extends Command {

  protected int m_tcp_port = -1;
  protected int m_baud_rate = -1;
  protected String m_serial_port = null;

  public OpenSerialChannel() {}

  public OpenSerialChannel(int tcp_port, int baud_rate, String serial_port) {
    m_tcp_port = tcp_port;
    m_baud_rate = baud_rate;
    m_serial_port = serial_port;
  }

  public void reset() {
    m_tcp_port = -1;
    m_baud_rate = -1;
    m_serial_port = null;
  }

  public String getMessagePurpose() {
    return "Opens a local TCP -> Serail port link.";
  }

  public String getCommandName() {
    return "open_serial_channel";
  }

  protected boolean createReply(MessagePrinter printer) {
    return true;
  }

  protected boolean createMessage(MessagePrinter printer) {
    // All three values must be set. For example, tcp_port 4000, baud 9600 and a non-null port name
    // pass, while any field left at its default (-1 or null) returns false and writes nothing. A
    // baud of 0 is accepted, but a tcp_port of 0 is not.
    if (m_tcp_port > 0 && m_serial_port != null && m_baud_rate >= 0) {
	    printer.addParameter("tcp_port", m_tcp_port);
	    printer.addParameter("serial_port", m_serial_port);
	    printer.addParameter("baud", m_baud_rate);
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
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and that
            // exception propagates out of this method.
            m_tcp_port = Integer.parseInt(parser.getTextValue(node));
        }
        if(tag.equals("serial_port")) {
            m_serial_port = parser.getTextValue(node);
        }
        if(tag.equals("baud")) {
            m_baud_rate = Integer.parseInt(parser.getTextValue(node));
        }
    }
  }

  public int getTCPPort() {
    return m_tcp_port;
  }

  public int getBaudRate() {
    return m_baud_rate;
  }

  public String getSerialPort() {
    return m_serial_port;
  }
}
