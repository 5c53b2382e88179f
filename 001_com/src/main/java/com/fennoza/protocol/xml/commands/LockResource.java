/*
 * Carries one value, the name of a resource to lock, as the "resource" parameter in both the
 * request and the reply, so the reply echoes whatever resource it holds. The parse methods fill
 * m_resource from the matching side of the message, and the create methods write it back out.
 * reset clears it to null so the object can be reused.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LockResource extends Command {
  /**
   * Stays null until it is set or parsed, and getMessagePurpose then reads "Locking System
   * Resource: null".
   */
  protected String m_resource = null;
  
  public void reset() {
    m_resource = null;
  }

  public String getMessagePurpose() {
    return "Locking System Resource: " + m_resource;
  }

  public String getCommandName() {
    return "lock_resource";
  }

  protected boolean createReply(MessagePrinter printer) {
    printer.addParameter("resource", m_resource);
    return true;
  }

  protected boolean createMessage(MessagePrinter printer) {
    printer.addParameter("resource", m_resource);
    return true;
  }

  public void parseReply(MessageParser parser) throws ParseException {
    NodeList items = parser.getChildNodes(parser.getReplyContent());
    for (int i = 0;
         items != null && i < items.getLength();
         i++) {
      Node node = items.item(i);
      String tag = node.getNodeName();

      // If several "resource" elements arrive, each one overwrites the previous, so the last one
      // wins.
      if(tag.equals("resource")) {
		      m_resource = parser.getTextValue(node);
      }
    }
  }

  public void parseMessage(MessageParser parser) throws ParseException {
    NodeList items = parser.getChildNodes(parser.getMessageContent());

    for (int i = 0; items != null && i < items.getLength(); i++) {
      Node node = items.item(i);
      String tag = node.getNodeName();
      if (tag.equals("resource")) {
        m_resource = parser.getTextValue(node);
      }
    }
  }
  
  public String getResource() {
	  return m_resource;
  }
  
  public void setResource(String res) {
	  m_resource = res;
  }
}
