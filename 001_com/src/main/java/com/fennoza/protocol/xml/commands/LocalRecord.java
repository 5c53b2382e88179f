/*
 * Defines a command named "local_record" that carries no parameters. Building its message or reply
 * writes nothing and reports success, and parsing either side reads nothing, so only the command
 * name is sent.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

public class LocalRecord extends Command {
     

  @Override
  public void reset() {}

  @Override
  public String getMessagePurpose() {
    return "Dummy command to test local recording permissions";
  }

  @Override
  public String getCommandName() {
    return "local_record";
  }

  @Override
  protected boolean createReply(MessagePrinter printer) {
    return true;
  }

  @Override
  protected boolean createMessage(MessagePrinter printer) {
    return true;
  }

  @Override
  public void parseReply(MessageParser parser) throws ParseException {}

  @Override
  public void parseMessage(MessageParser parser) throws ParseException {}
}
