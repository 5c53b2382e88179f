/*
 * Carries a status record made of one primary key plus an open set of name/value pairs. Parsing
 * resets the object, then stores the child named key as the primary key and puts every other child
 * into the map under its element name. Creation writes key first and then each map entry, so the
 * two directions mirror each other.
 */
package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SystemStatus extends Event {
    
    protected Map<String,String> m_values;
    protected String m_primary_key;
    
    public SystemStatus() {
        super();
        // Creates the map; without this call, setValue and getValue would hit a null map.
        reset();
    }

    @Override
    public void reset() {
        // The old map is emptied before it is replaced, so a map obtained earlier from getValues
        // ends up empty too.
        if (m_values != null) {
            m_values.clear();
        }
        m_values = new HashMap<String,String>();
        m_primary_key = null;
    }

    @Override
    public String getCommandName() {
        return "system_status";
    }

    @Override
    protected boolean createEvent(MessagePrinter msg) {
        // Entries are written in HashMap order, not in insertion order.
        Iterator ki = m_values.keySet().iterator();

        msg.addParameter("key", m_primary_key);

        while (ki.hasNext()) {
            String key = (String)ki.next();
            msg.addParameter(key,m_values.get(key));
        }
        return true;
    }

    @Override
    public void parseEvent(MessageParser msg) throws ParseException {
        Node cmd_node = msg.getMessageContent();
        NodeList children = msg.getChildNodes(cmd_node);

        parse(children, msg);
    }

    protected void parse(NodeList children, MessageParser msg) throws ParseException {
        // Resetting first drops anything set before. For example, children key=a and load=5 give
        // primary key a and values {load=5}.
        reset();

        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            String current_node_name = node.getNodeName();
        
            if (current_node_name.equals("key")) {
                m_primary_key = msg.getTextValue(node);
            } else {
                m_values.put(current_node_name, msg.getTextValue(node));
            }
        }  
    }

    public void setValue(String key, String value) {
        m_values.put(key, value);
    }

    public String getValue(String key) {
        return m_values.get(key);
    }

    public boolean containsValue(String key) {
        return m_values.containsKey(key);
    }

    /**
     * Returns the live map, so a caller's changes show up in createEvent.
     */
    public Map<String,String> getValues() {
        return m_values;
    }

    public void setPrimaryKey(String key) {
        m_primary_key = key;
    }
    public String getPrimaryKey() {
        return m_primary_key;
    }
}
