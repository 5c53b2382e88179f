/*
 * Extends the stream request with the details a viewer needs to join a stream: port, multicast
 * group, session, viewer timeout and a comma-separated list of server addresses. Each parse and
 * create method first calls GetStream for the inherited fields and then handles its own tags. The
 * request carries all of these values. The reply adds only the session to what GetStream writes,
 * and the error reply holds the session alone. Port and session are stored as strings and
 * converted in their getters and setters.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpenStream extends GetStream {

  protected String m_port = null;
  protected String m_group = null;
  protected String m_session = null;
  /**
   * Stays zero until it is set or parsed, and reset returns it to zero.
   */
  protected long m_viewer_timeout = 0;
  @Deprecated
  protected String m_address = null;
  /**
   * Holds the raw comma-separated list as received or set. parseMessage derives m_address from its
   * first entry.
   */
  protected String m_addresses = null;
  
  public void reset() {
    super.reset();

    m_port = null;
    m_group = null;
    m_session = null;
    m_viewer_timeout = 0;
    m_addresses = null;
  }

  public String getMessagePurpose() {
    return "Now Opening Stream";
  }

  public String getCommandName() {
    return "open_stream";
  }

  public void parseReply(MessageParser parser) throws ParseException {
    super.parseReply(parser);

    NodeList items = parser.getChildNodes(parser.getReplyContent());

    // Of the reply tags, only "session" is read here, after GetStream has parsed the same content.
    for (int i = 0; items != null && i < items.getLength(); i++) {
      Node node = items.item(i);
      String tag = node.getNodeName();

      if (tag.equals("session")) {
        m_session = parser.getTextValue(node);
      }
    }
  }

  public void parseMessage(MessageParser parser) throws ParseException {
    super.parseMessage(parser);

    NodeList items = parser.getChildNodes(parser.getMessageContent());

    for (int i = 0; i < items.getLength(); i++) {
      Node node = items.item(i);
      String tag = node.getNodeName();

      if (tag.equals("port")) {
        m_port = parser.getTextValue(node);
      }
      if (tag.equals("group")) {
        m_group = parser.getTextValue(node);
      }
      if (tag.equals("session")) {
        m_session = parser.getTextValue(node);
      }
      if (tag.equals("viewer_timeout")) {
        m_viewer_timeout = parseInt(parser.getTextValue(node));
      }
      if (tag.equals("server_addresses")) {
        m_addresses = parser.getTextValue(node);
      }
    }
    
    // pick the first address from the server_addresses list to use as the legacy server_address
    if (m_addresses != null) {
    	// String.split drops trailing empty strings, so a value of "," yields an empty array and
    	// the length check leaves m_address unchanged, while "a,b" gives "a".
    	String[] addressList = m_addresses.split(",");
    	if(addressList.length > 0) {
    		m_address = addressList[0];
    	}
    }
  }

  protected boolean createReply(MessagePrinter printer) {
    // The result of the GetStream build is ignored, and this method returns true.
    super.createReply(printer);

    printer.addParameter("session", m_session);

    return true;
  }

  protected boolean createMessage(MessagePrinter printer) {
    super.createMessage(printer);

    printer.addParameter("port", m_port);
    printer.addParameter("group", m_group);
    printer.addParameter("session", m_session);
    printer.addParameter("viewer_timeout", m_viewer_timeout);
    printer.addParameter("server_addresses", m_addresses);
    // The single legacy address is written only when one is known, after the full list.
    if (m_address != null) {
      printer.addParameter("server_address", m_address);
    }
    
    return true;
  }

  protected boolean createErrorReply(MessagePrinter printer) {
    // Unlike createReply, this skips the GetStream part, so only the session is written.
    printer.addParameter("session", m_session);

    return true;
  }

  public int getPortNumber() {
    // Converts the stored text with the inherited parseInt. The text is whatever was parsed or
    // set.
    return parseInt(m_port);
  }

  public void setPortNumber(int port_number) {
    // Stores the port as decimal text, so 5004 becomes "5004".
    m_port = Integer.toString(port_number);
  }

  public String getMulticastGroup() {
    return m_group;
  }

  public void setMulticastGroup(String group) {
    m_group = group;
  }

  public int getSessionID() {
    return parseInt(m_session);
  }

  public void setSessionID(int session_id) {
    m_session = Integer.toString(session_id);
  }

  public void setViewerTimeout(long viewer_timeout) {
    m_viewer_timeout = viewer_timeout;
  }

  public long getViewerTimeout() {
    return m_viewer_timeout;
  }

  @Deprecated
  public String getAddress() {
    return m_address;
  }

  @Deprecated
  public void setAddresss(String address) {
    m_address = address;
  }

  public void setAddresses(String addresses) {
    m_addresses = addresses;
  }

  public String getAddresses() {
    return m_addresses;
  }
}
