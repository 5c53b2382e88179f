/*
 * Represents an alarm action as a type string plus a map of named string parameters, read from the
 * child elements of an XML node and written back through a MessagePrinter. parseXML sends a child
 * named "type" into the type and every other element child into the map under its tag name.
 * createMessage emits the type first and then each map entry. equals and hashCode cover both the
 * type and the whole map, which lets AlarmRuleInfo compare its action lists element by element.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.Command;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlarmAction
{
    /**
     * The field initializer and the no-argument constructor both create a map, so it can be null
     * only when the two-argument constructor is given null; parseXML and addParam create a map in
     * that case.
     */
    private Map<String, String> m_params = new HashMap<String, String>();
    private String m_type;

    public AlarmAction()
    {
        m_params = new HashMap<String, String>();
        m_type = "unknown";
    }

    /**
     * The copy gets its own HashMap with the same entries, so parameters added to the copy leave
     * the source action unchanged.
     */
    public AlarmAction(AlarmAction action)
    {
        this.m_type = action.getType();
        this.m_params = new HashMap<String, String>(action.getParams());
    }

    public AlarmAction(String alarmType, Map<String, String> parameters)
    {
        this.m_type = alarmType;
        // The given map is stored as is, without copying, so later changes the caller makes to it
        // show up in this action.
        this.m_params = parameters;
    }

    /**
     * A missing key and a non-numeric value both give 0, e.g. "12" gives 12 while "abc" or an
     * absent key gives 0, so a result of 0 cannot be told apart from a failure.
     */
    public int getIntParam(String param)
    {
        int res = 0;
        try
        {
            String s = m_params.get(param);
            if (s != null)
                res = Integer.parseInt(s);
        }
        catch (NumberFormatException ex)
        {
            // parameter could not be parsed, return 0
        }
        return res;
    }

    public void parseXML(Node node) throws ParseException
    {
        String tag;
        NodeList items = node.getChildNodes();
        for (int i = 0; i < items.getLength(); i++)
        {
            Node n = items.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;

            tag = n.getNodeName();
            // Tag matching is case sensitive, and a repeated tag overwrites the earlier value
            // because put replaces an existing entry.
            if (tag.equals("type"))
                m_type = Command.getNodeStringValue(n);
            else
            {
                tag = n.getNodeName();
                if (m_params == null)
                    m_params = new HashMap<String, String>();
                m_params.put(tag, Command.getNodeStringValue(n));
            }
        }
    }

    public boolean createMessage(MessagePrinter printer)
    {
        // The type is written even when it is still "unknown"; the parameters then follow in the
        // map's iteration order, which a HashMap does not fix.
        printer.addParameter("type", m_type);
        Iterator<String> it = m_params.keySet().iterator();
        while (it.hasNext())
        {
            String p = it.next();
            String v = m_params.get(p);
            printer.addParameter(p, v);
        }
        return true;
    }

    public String getType()
    {
        return m_type;
    }
    
    public void setType(String type)
    {
        m_type = type;
    }

    public Map<String, String> getParams()
    {
        return m_params;
    }

    public void addParam(String param, String value)
    {
        if (m_params == null)
            m_params = new LinkedHashMap<String, String>();
        m_params.put(param, value);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlarmAction that = (AlarmAction) o;

        if (m_params != null ? !m_params.equals(that.m_params) : that.m_params != null) return false;
        if (m_type != null ? !m_type.equals(that.m_type) : that.m_type != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = m_params != null ? m_params.hashCode() : 0;
        result = 31 * result + (m_type != null ? m_type.hashCode() : 0);
        return result;
    }
}
