/*
 * Wraps a single free-text payload, sent as a CDATA "content" parameter. The message, the reply
 * and the error reply share one body: the error reply delegates to the reply, and the reply
 * delegates to the message. Parsing either side reads the payload back into m_content, the same
 * field the create methods print.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Notification extends Command {
  private String m_content;

  public Notification(String content) {
    m_content = content;
  }

  public Notification() {}

  public String getContent() {
    return m_content;
  }

  public void setContent(String content) {
    m_content = content;
  }

  @Override
  public void reset() {
    m_content = null;
  }

  @Override
  public String getMessagePurpose() {
    return "Notification protocol container.";
  }

  @Override
  public String getCommandName() {
    return "notification";
  }

  @Override
  protected boolean createErrorReply(MessagePrinter printer) {
    return createReply(printer);
  }

  @Override
  protected boolean createReply(MessagePrinter printer) {
    return createMessage(printer);
  }

  @Override
  protected boolean createMessage(MessagePrinter printer) {
    // With no content set, nothing is written but the build still reports success, so an empty
    // notification goes out as a bare command.
    if (m_content != null) {
      printer.addCDataParameter("content", m_content);
    }

    return true;
  }

  @Override
  public void parseReply(MessageParser parser) throws ParseException {
    parseContent(parser, parser.getReplyContent());
  }

  @Override
  public void parseMessage(MessageParser parser) throws ParseException {
    parseContent(parser, parser.getMessageContent());
  }

  /**
   * Both parse methods use this, and only the node passed in differs.
   */
  private void parseContent(MessageParser parser, Node content)
      throws ParseException {
    NodeList items = parser.getChildNodes(content);
    for (int i = 0; i < items.getLength(); i++) {
      Node node = items.item(i);
      String tag = node.getNodeName();
      
      if (tag.equals("content")) {
    	// Only the element's first child is read, which holds the CDATA or text value. An empty
    	// element has no child and leaves any earlier content in place.
    	Node data = node.getFirstChild();
    	if (data != null) {
    		m_content = data.getNodeValue();
    	}
      }
    }
  }
}
