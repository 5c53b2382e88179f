/*
 * Carries messages between agents on an operation, such as location updates, text messages and
 * observations. Five fixed fields (name, sender, recipients, timestamp, priority) have their own
 * members, and every other value is kept as a string in m_params, which the typed setters and
 * getters convert to and from. createMessage writes the fixed fields followed by every map entry.
 * parseNodes does the reverse, routing known tags to the members and any other element into the
 * map. A missing typed parameter reads as -200, and the observation setters skip that same value.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Operations extends Command
{
    // Priorities
    public static final int OPERATIONS_PRIORITY_STATUS = 0;
    public static final int OPERATIONS_PRIORITY_NORMAL = 1;
    public static final int OPERATIONS_PRIORITY_HIGH = 2;
    public static final int OPERATIONS_PRIORITY_CRITICAL = 3;
    
    // Recipients
    public static final String OPERATIONS_RECIPIENTS_ALL_WILDCARD = "op:";
    public static final String OPERATIONS_RECIPIENTS_TEAM_WILDCARD = "team:";
    
    private String m_name = null;
    private String m_sender = null;
    private String m_recipients = null;
    private long m_timestamp = 0;
    /**
     * Starts at NORMAL (1), the same value reset restores.
     */
    private int m_priority = 1;
    /**
     * Set by reset, so the default constructor gets the system logger, while the copy constructor
     * shares the source's logger.
     */
    protected Logger m_sys_log;
    /**
     * reset replaces this with a new map instead of clearing the old one.
     */
    protected HashMap<String, String> m_params = new HashMap<String, String>();
    
    public Operations()
    {
        // Sets the timestamp to -200 and fetches the logger, so a new instance differs from the
        // field defaults (timestamp 0, null logger).
        reset();
    }
    
    // copy constructor
    public Operations(Operations o)
    {
        // Fields are assigned directly, without reset. The parameter entries are copied into this
        // object's own map through putAll, so later puts on either object do not appear in the
        // other.
        m_name = o.m_name;
        m_sender = o.m_sender;
        m_recipients = o.m_recipients;
        m_timestamp = o.m_timestamp;
        m_priority = o.m_priority;
        m_params.putAll(o.m_params);
        m_sys_log = o.m_sys_log;
    }

    public void reset()
    {
        m_name = null;
        m_sender = null;
        m_recipients = null;
        // The value is -200 rather than 0, and createMessage refuses only 0, so after reset the
        // timestamp condition there is already met.
        m_timestamp = -200;
        m_priority = 1;
        m_params = new HashMap<String, String>();
        m_sys_log = Slf4jLoggerManager.getSystemLogger();
    }

    public String getMessagePurpose()
    {
        return "Communication between agents on an operation such as location updates, text messages.";
    }

    public String getCommandName()
    {
        return "operations";
    }

    protected boolean createReply(MessagePrinter printer)
    {
        // Echoes the message ID from m_params. If none was parsed or set, getMessageID supplies
        // -200 and that is written.
        printer.addParameter("msg_id", getMessageID());        
        return true;
    }

    protected boolean createMessage(MessagePrinter printer)
    {
        // Name, sender and recipients must each be non-null and the timestamp non-zero. Failing
        // any of these returns false with nothing written.
        if(m_name != null && m_sender != null && m_recipients != null 
           && m_timestamp != 0)
        {
            // At least one map parameter is also required, so a message with only the fixed fields
            // is refused. Setting, for example, a latitude or message text satisfies this.
            if (m_params.isEmpty())
            {
                return false;
            }
            
            // generic
            printer.addParameter("name", m_name);
            printer.addParameter("sender", m_sender);
            printer.addParameter("recipients", m_recipients);
            printer.addParameter("timestamp", m_timestamp);
            printer.addParameter("priority", m_priority);
            
            // keys in this map are expected to be unique
            Iterator<String> it = m_params.keySet().iterator();
            while(it.hasNext())
            {
                String key = it.next();
                String val = m_params.get(key);
                printer.addParameter(key, val);
            }
            
            return true;
        }        
        return false;
    }

    public void parseReply(MessageParser parser) throws ParseException
    {
        // Reply content goes through the same routing as message content, so a reply can fill the
        // same fields.
        parseNodes(parser.getChildNodes(parser.getReplyContent()), parser);
    }

    public void parseMessage(MessageParser parser) throws ParseException
    {
        NodeList items = parser.getChildNodes(parser.getMessageContent());        
        parseNodes(items, parser);
    }
    
    protected void parseNodes(NodeList items, MessageParser parser) throws ParseException
    {
        // Nothing is cleared first, so parsing into an instance that already holds parameters
        // merges with them, and a tag seen twice keeps its last value.
        for (int i = 0; (items != null) && (i < items.getLength()); i++)
        {
            Node node = items.item(i);
            
            // Only element nodes are handled. Text and whitespace nodes between elements are
            // skipped.
            if(node != null && node.getNodeType() == Node.ELEMENT_NODE)
            {
                String tag = node.getNodeName();
                // Every element tag, known or generic, is logged at info level when a logger is
                // present.
                if(m_sys_log != null)
                {
                    m_sys_log.info("Operations parsing tag " + tag);
                }
                
                if(tag.equals("name"))
                {
                    m_name = parser.getTextValue(node);
                }
                else if(tag.equals("sender"))
                {
                    m_sender = parser.getTextValue(node);
                }
                else if(tag.equals("recipients"))
                {
                    m_recipients = parser.getTextValue(node);
                }
                else if(tag.equals("timestamp"))
                {
                    // Long.parseLong here and Integer.parseInt below throw NumberFormatException
                    // on non-numeric text.
                    m_timestamp = Long.parseLong(parser.getTextValue(node));
                }
                else if(tag.equals("priority"))
                {
                    // The priority is taken as sent, without the clamping that setPriority
                    // applies, so 0 (STATUS) or values above 3 can arrive here.
                    m_priority = Integer.parseInt(parser.getTextValue(node));
                }
                else
                {
                    // capture this as a generic parameter
                    m_params.put(tag, parser.getTextValue(node));
                }
            }
        }
    }

    //////////////////////////////////////////////////////////
    // Operations API
    //////////////////////////////////////////////////////////
    
    //public location details - held in the m_params member hashmap as strings
    public void setLatitude(double lat) { addDoubleParameter("lat", lat); }
    /**
     * For example, setLatitude(51.5) stores "51.5" under "lat" and getLatitude reads it back as
     * 51.5. When the value was never set, the getter returns -200.
     */
    public double getLatitude() { return getDoubleParameter("lat"); }
    public void setLongitude(double lon) { addDoubleParameter("lon", lon); }
    public double getLongitude() { return getDoubleParameter("lon"); }
    
    public void setAltitude(double alt) { addDoubleParameter("alt", alt); }
    public double getAltitude() { return getDoubleParameter("alt"); }
    public void setAccuracy(double accuracy) { addDoubleParameter("accuracy", accuracy); }
    public double getAccuracy() { return getDoubleParameter("accuracy"); }

    //public measure details - held in the m_params member hashmap as strings
    public void setAzimuth(double azimuth) { addDoubleParameter("azimuth", azimuth); }
    public double getAzimuth() { return getDoubleParameter("azimuth"); }
    public void setPitch(double pitch) { addDoubleParameter("pitch", pitch); }
    public double getPitch() { return getDoubleParameter("pitch"); }
    public void setRoll(double roll) { addDoubleParameter("roll", roll); }
    public double getRoll() { return getDoubleParameter("roll"); }

    // specific operations to support a text message
    public boolean setMessageText(String message)
    { 
        // Empty text is refused here as well as in addStringParameter. The result reports whether
        // the text was stored.
        if(message == null || message.isEmpty()) return false;        
        return addStringParameter("text", message);
    }
    public String getMessageText() { return getStringParameter("text"); }
    
    // specific operations to support an observation
    public boolean setObservation(String type, String name, String description)
    { 
        // All three values must be non-empty. If any is missing, none is stored and false is
        // returned.
        if(type == null || type.isEmpty() || name == null || name.isEmpty() ||
           description == null || description.isEmpty()) return false;
        
        addStringParameter("observation_type", type);
        addStringParameter("observation_name", name);
        addStringParameter("observation_description", description);
        return true;
    }
    /**
     * The value -200 is skipped, so what a getter returns for a missing value can be passed
     * straight in without creating an entry.
     */
    public void setObservationLatitude(double lat) { if(lat != -200) addDoubleParameter("observation_lat", lat); }
    public void setObservationLongitude(double lon) { if(lon != -200) addDoubleParameter("observation_lon", lon); }
    public void setObservationAltitude(double alt) { if(alt != -200) addDoubleParameter("observation_alt", alt); }
    public String getObservationType() { return getStringParameter("observation_type"); }
    public String getObservationName() {return getStringParameter("observation_name"); }
    public String getObservationDescription() { return getStringParameter("observation_description"); }    
    public double getObservationLatitude() { return getDoubleParameter("observation_lat"); }
    public double getObservationLongitude() { return getDoubleParameter("observation_lon"); }
    public double getObservationAltitude() { return getDoubleParameter("observation_alt"); }
    
    // msg_id getter / setter
    public void setMessageID(long msg_id) { addLongParameter("msg_id", msg_id); }
    /**
     * The ID is kept under "msg_id" in the map, so it goes out with the generic parameters and is
     * read back from a parsed message as one of them.
     */
    public long getMessageID() { return getLongParameter("msg_id"); }
    
    ////////////////////////////////////////////////////////
    // generic operations
    ////////////////////////////////////////////////////////

    public void setName(String name) { m_name = name; }
    public String getName() { return m_name; }
    
    public void setSender(String sender) { m_sender = sender; }
    public String getSender() { return m_sender; }
    
    public void setRecipients(String recipients) { m_recipients = recipients; }
    /**
     * Appends with a comma separator: starting from null, adding "a" and then "b" gives "a,b".
     */
    public void addRecipient(String recipient)
    {
        if(m_recipients == null)
        {
            m_recipients = recipient;
        }
        else
        {
            m_recipients = m_recipients.concat("," + recipient);
        }
    }
    
    public String getRecipientsString() { return m_recipients; }
    public String[] getRecipients() 
    {
        // Returns null when no recipients are set, and a one-element array when the list has no
        // comma. String.split drops trailing empty entries, so "a,b," gives two elements.
        if(m_recipients == null) return null;
        
        if(m_recipients.contains(","))
        {
            return m_recipients.split(",");
        }
        
        String[] recipient = new String[1];
        recipient[0] = m_recipients;
        return recipient;
    }
    
    public void setTimestamp(long timestamp) { m_timestamp = timestamp; }
    public long getTimestamp() { return m_timestamp; }
    
    public void setPriority(int priority) 
    { 
        // Clamps the value into NORMAL..CRITICAL: setPriority(0) stores 1 and setPriority(7)
        // stores 3, so STATUS cannot be set this way.
        if(priority < OPERATIONS_PRIORITY_NORMAL) priority = OPERATIONS_PRIORITY_NORMAL;
        if(priority > OPERATIONS_PRIORITY_CRITICAL) priority = OPERATIONS_PRIORITY_CRITICAL;
        m_priority = priority; 
    }
    public int getPriority() { return m_priority; }
    
    public boolean addStringParameter(String name, String value)
    {
        // A null or empty name or value returns false and leaves any existing entry for that name
        // untouched.
        if(name == null || name.isEmpty() || value == null || value.isEmpty()) return false;
        m_params.put(name, value);
        return true;
    }
    
    public String getStringParameter(String name)
    {
        if(!m_params.containsKey(name)) return null;
        return m_params.get(name);
    }

    public boolean addIntParameter(String name, int value)
    {
        if(name == null || name.isEmpty()) return false;
        String val = Integer.toString(value);
        m_params.put(name, val);
        return true;
    }
    
    public int getIntParameter(String name)
    {
        // A missing key yields -200. A stored value that is not a whole number, such as "1.5" from
        // addDoubleParameter, makes Integer.valueOf throw NumberFormatException.
        if(!m_params.containsKey(name)) return -200;
        String val = m_params.get(name);
        return Integer.valueOf(val);
    }
    
    public boolean addLongParameter(String name, long value)
    {
        if(name == null || name.isEmpty()) return false;
        String val = Long.toString(value);
        m_params.put(name, val);
        return true;
    }
    
    public long getLongParameter(String name)
    {
        // Follows the same rules as getIntParameter at long width: a missing key gives -200, and
        // "12" gives 12.
        if(!m_params.containsKey(name)) return -200;
        String val = m_params.get(name);
        return Long.valueOf(val);
    }
    
    public boolean addDoubleParameter(String name, double value)
    {
        if(name == null || name.isEmpty()) return false;
        // Double.toString gives text that Double.valueOf in getDoubleParameter turns back into the
        // same double.
        String val = Double.toString(value);
        m_params.put(name, val);
        return true;
    }
    
    public double getDoubleParameter(String name)
    {
        // A missing key gives -200.0. Stored int or long text such as "3" also parses here, as
        // 3.0.
        if(!m_params.containsKey(name)) return -200;
        String val = m_params.get(name);
        return Double.valueOf(val);
    }
}
