package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.utils.number.Base64Decoder;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** 
 * Command baseclass 
 *  
 */ 
public abstract class Command implements ProtocolUnit
{   
    /** 
     * Protocol version
     */   
    protected int m_version = 200;

    /** 
     * Protocol version as string
     * @return the version number as string
     */   
    @JsonIgnore
    public String getVersionString()
    {
        return String.valueOf(m_version);    
    }
    
    /** 
     * Protocol version number
     * @return the version number 
     */    
    @JsonIgnore
    public int getVersion()
    {
        return this.m_version;
    }

    /** 
     * Protocol version number
     * @param version the version number to set
     */    
    @JsonIgnore
    public void setVersion(int version)
    {
        this.m_version = version;
    }

    /** 
     * Command sequence number.
     */  
    private long m_cmd_seq_number = NOT_SET;
    
    /** 
     * Returns the command sequence number for this message.
     * @return the command sequence number
     */    
    @JsonIgnore
    public long getCommandSequenceNumber()
    {
        return m_cmd_seq_number;
    }  

    /** 
     * Sets the command sequence number for this command
     */   
    @JsonIgnore
    public void setCommandSequenceNumber(long num)
    {
        m_cmd_seq_number = num;
    }  

    /** 
     * Resets all parameters to their invalid values
     * Used to clean up a command object before reusing 
     * it. (For instance, at the start of parsing)
     */    
    public abstract void reset();    
    
    /** 
     * Returns the message purpose.
     * @return the purpose description
     */    
    @JsonIgnore
    public abstract String getMessagePurpose();
    
    /** 
     * Returns the command name. This is used to fill
     * in the name part of the message
     * @return the command name
     */    
    @JsonIgnore
    public abstract String getCommandName();
    
    /** 
     * Populates the data portion of a reply message
     * @param printer the MessagePrinter object to use
     * @return true for success, false for failure
     */    
    protected abstract boolean createReply(MessagePrinter printer);
    
    /** 
     * Populates the data portion of a request (or event) message
     * @param printer the MessagePrinter object to use
     * @return true for success, false for failure
     */    
    protected abstract boolean createMessage(MessagePrinter printer);
    
    /** 
     * Populates the data portion of an error reply message
     * @param printer the MessagePrinter object to use
     * @return true for success, false for failure
     */    
    protected boolean createErrorReply(MessagePrinter printer)
    {
        return true;
    }
    
    /** 
     * Parses the data portion of a reply message
     * @param parser the MessageParser object to use
     */    
    public abstract void parseReply(MessageParser parser) throws ParseException;
    
    /** 
     * Parses the data portion of a request (or event) message
     * @param parser the MessageParser object to use
     */    
    public abstract void parseMessage(MessageParser parser) throws ParseException;
    
    /**
     * Written on the command element of requests, events and replies; error replies leave them
     * out.
     */
    protected Map<String, String> m_command_attributes = new HashMap<String, String>();    
    
    /**
     * Sentinel for unset or unparseable numbers. A genuine -200 in the input cannot be told apart
     * from a failure, and the sequence number starts at the same value.
     */
    public static final int NOT_SET = -200;

    /** 
     * Creates a full request message for this request
     * @param from the originator of the message
     * @param to the recepient of the message
     * @return the full message as string
     */    
    public String createMessage(String from, String to) 
    {
        // Closing calls mirror the opening calls in reverse order. If the subclass returns false,
        // the partial text is discarded and null is returned.
        MessagePrinter printer = new MessagePrinter();
        printer.addOpenXML("message", from, to, getVersionString());
        printer.addOpenCommand(getCommandName(), m_command_attributes, false);
        
        if (!createMessage(printer))
        {
            return null;
        }
        
        printer.addCloseCommand();
        printer.addCloseXML("message");
        return printer.getMessage();        
    }

    /** 
     * Creates a full event message for this request
     * @param from the originator of the message
     * @param to the recepient of the message
     * @return the full message as string
     */    
    public String createEvent(String from, String to) 
    {
        MessagePrinter printer = new MessagePrinter();
        // Same layout as a request but with an event root. The body comes from the same
        // createMessage hook.
        printer.addOpenXML("event", from, to, getVersionString());
        printer.addOpenCommand(getCommandName(), m_command_attributes, false);
        
        if (!createMessage(printer))
        {
            return null;
        }
        
        printer.addCloseCommand();
        printer.addCloseXML("event");
        return printer.getMessage();        
    }
    
    /** 
     * Creates a full reply message for this reply
     * @param from the originator of the message
     * @param to the recepient of the message
     * @return the full message as string
     */    
    public String createReply(String from, String to) 
    {
        MessagePrinter printer = new MessagePrinter();
        printer.addOpenXML("response", from, to, getVersionString());
        printer.addOpenCommand(getCommandName(), m_command_attributes);
        
        if (!createReply(printer))
        {
            return null;
        }
        
        printer.addCloseCommand();
        printer.addCloseXML("response");
        return printer.getMessage();        
    }
    
    public String createErrorReply(String from, String to, String error_code) 
    {
        MessagePrinter printer = new MessagePrinter();
        printer.addOpenXML("response", from, to, getVersionString());
        // The error code is used as an element name inside the error section.
        printer.addOpenCommand(getCommandName());
        printer.addOpenSection("error");
        printer.addOpenSection(error_code, true);
        
        // The default hook adds nothing, so the error section holds only the error code element.
        if (!createErrorReply(printer))
        {
            return null;
        }
        
        printer.addCloseSection("error");
        printer.addCloseCommand();
        printer.addCloseXML("response");
        return printer.getMessage();        
    }

    /** 
     * Returns an integer as parsed from the string or NOT_SET 
     * @param number the string to parse 
     * @return the integer or NOT_SET
     */   
    public static int parseInt(String number)
    {
        try
        {
            // Integer.parseInt throws NumberFormatException on null, surrounding whitespace or
            // overflow. So null, " 5" and "3000000000" all give NOT_SET.
            return Integer.parseInt(number);
        }
        catch (NumberFormatException e)
        {
            // do nothing, return NOT_SET
        }
        return NOT_SET;
    }
    
    /** 
     * Returns a byte as parsed from the string or -1 
     * @param number the string to parse 
     * @return the byte or -1
     */   
    public static byte parseByte(String number)
    {
        try
        {
            // Failure returns -1 rather than NOT_SET, because -200 is outside the byte range
            // -128..127. "200" also overflows and gives -1.
            return Byte.parseByte(number);
        }
        catch (NumberFormatException e)
        {
            // do nothing, return -1
        }
        return -1;
    }

    /** 
     * Returns a long as parsed from the string or NOT_SET 
     * @param number the string to parse 
     * @return the long or NOT_SET
     */   
    public static long parseLong(String number)
    {
        try
        {
            // Null, padded or out-of-range text gives NOT_SET, as with parseInt.
            return Long.parseLong(number);
        }
        catch (NumberFormatException e)
        {
            // do nothing, return NOT_SET
        }
        return NOT_SET;
    }
    
    /** 
     * Returns a integer to represent a boolean value
     * @param value the boolean value as string
     * @return 1 for true, 0 for false and NOT_SET for unparseable
     */    
    public static int parseBoolean(String value)
    {
        if (value == null)
        {
            return NOT_SET;
        }
        // Case is ignored, so "TRUE" gives 1. Anything else, such as "yes", gives NOT_SET.
        if (value.equalsIgnoreCase("true"))
        {
            return 1;
        }
        if (value.equalsIgnoreCase("false"))
        {
            return 0;
        }
        return NOT_SET;
    }

    /** 
     * Returns a double as parsed from the string or NOT_SET 
     * @param number the string to parse 
     * @return the double or NOT_SET
     */   
    public static double parseDouble(String number)
    {
        try
        {
            // Double.parseDouble trims surrounding whitespace, so " 2.5" parses. A null argument
            // throws NullPointerException, which is not caught here.
            return Double.parseDouble(number);
        }
        catch (NumberFormatException e)
        {
            // do nothing, return NOT_SET
        }
        return (double)NOT_SET;
    }
    
    /** 
     * Returns a string as parsed from the base64 string
     * @param value the base64 string
     * @return decoded string 
     */    
    public static String parseBase64(String value)
    {
        byte res[] = (new Base64Decoder()).decode(value);
        // new String(byte[]) decodes with the platform default charset. A null decoder result
        // gives an empty string.
        return res != null ? new String(res) : new String("");
    }
    
    /** 
     * Returns a string representing the given XML node's text or CDATA contents
     * @param node the XML node in question
     * @return the node's text content or empty string
     */     
    public static String getNodeStringValue(Node node)
    {
        if (node == null)
        {
            return "";
        }

        // Only the first child is examined. A leading comment yields an empty string, and text
        // split across several nodes returns only the first piece.
        Node child = node.getFirstChild();
        if (child != null && (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE))
        {
            // The cast also holds for CDATA, since CDATASection extends Text in DOM.
            return ((Text)child).getNodeValue();
        }
        else
        {
            return "";
        }
    }   

    /** 
     * Returns an integer value where the given XML node's text contents
     * represent an integer
     * @param node the XML node in question
     * @return the node's integer value or NOT_SET
     */     
    public static int getNodeIntValue(Node node)
    {
        if (node == null)
        {
            return NOT_SET;
        }  
        
        Node child = node.getFirstChild();
        // Unlike getNodeStringValue, a CDATA child is not accepted and gives NOT_SET.
        if (child != null && child.getNodeType() == Node.TEXT_NODE)
        {
            try
            {
                return parseInt(((Text)child).getNodeValue());
            }
            catch (NumberFormatException e)
            {
                return NOT_SET;
            }
        }
        else
        {
            return NOT_SET;
        }
    }
    
    /** 
     * Returns an UUID value where the given XML node's text contents
     * represent one
     * @param node the XML node in question
     * @return the node's UUID value or NULL
     */   
    public static UUID getNodeUUIDValue(Node node)
    {
        if (node == null)
        {
            return null;
        }
        
        Node child = node.getFirstChild();
        if (child != null && child.getNodeType() == Node.TEXT_NODE)
        {
            try
            {
                // Malformed text makes UUID.fromString throw IllegalArgumentException, which is
                // mapped to null.
                return UUID.fromString(child.getNodeValue());
            }
            catch (IllegalArgumentException e)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    /** 
     * Returns a long value where the given XML node's text contents
     * represent an long
     * @param node the XML node in question
     * @return the node's long value or NOT_SET
     */     
    public static long getNodeLongValue(Node node)
    {
        if (node == null)
        {
            return NOT_SET;
        }  
        
        Node child = node.getFirstChild();
        if (child != null && child.getNodeType() == Node.TEXT_NODE)
        {
            try
            {
                return parseLong(((Text)child).getNodeValue());
            }
            catch (NumberFormatException e)
            {
                return NOT_SET;
            }
        }
        else
        {
            return NOT_SET;
        }
    }
    
    /** 
     * Default constructor 
     */  
    public Command()
    {   
        super();
    }
    
    /** 
     * Creates a request message for this command
     * @return the request message as string
     */ 	
    @Override
    public String create()
    {
        // Builds a request with null sender and recipient.
        return createMessage(null, null);
    }
}
