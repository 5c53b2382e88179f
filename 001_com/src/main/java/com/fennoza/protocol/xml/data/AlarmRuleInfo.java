/*
 * Models an alarm rule as scalar settings (id, description, priority, time window, minimum period,
 * ordering flag) plus a list of SystemEvent sources and a list of AlarmAction entries. parseXML
 * fills these from the child elements of a node and appends one SystemEvent or AlarmAction for
 * each "system_event" or "alarm_action" child. createXML writes everything back inside an
 * "alarm_rule" section, wrapping each event and action in its own section. equals and hashCode
 * cover the settings and both lists but leave out the id and metaRuleId.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.SystemEvent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlarmRuleInfo
{
    /**
     * Both lists are LinkedLists, so the indexed get in isScheduledEvent walks the list for each
     * index.
     */
    private List<SystemEvent> m_eventSources = new LinkedList<SystemEvent>();
    private List<AlarmAction> m_alarmActions = new LinkedList<AlarmAction>();

    private boolean m_ordered;
    private int m_timeWindow;
    private int m_minPeriod;
    private int m_priority;
    private int m_id = -200;
    private String m_desc;
    /**
     * metaRuleId starts as null and is changed only through setMetaRuleId; parseXML and createXML
     * do not touch it.
     */
    private String metaRuleId;

    public AlarmRuleInfo()
    {
        m_ordered       = false;
        m_timeWindow    = -200;
        m_minPeriod     = -200;
        m_priority      = -200;
        m_id            = -200;
        m_desc          = null;
    }

    /**
     * The new lists hold the same SystemEvent and AlarmAction objects as the source, so adding or
     * removing entries is independent, but changing an element changes it in both rules.
     */
    public AlarmRuleInfo(AlarmRuleInfo ai)
    {
        m_ordered           = ai.m_ordered;
        m_timeWindow        = ai.m_timeWindow;
        m_minPeriod         = ai.m_minPeriod;
        m_priority          = ai.m_priority;
        m_id                = ai.m_id;
        m_desc              = ai.m_desc;
        metaRuleId          = ai.metaRuleId;
        m_eventSources      = new LinkedList<SystemEvent>(ai.m_eventSources); // Clone
        m_alarmActions      = new LinkedList<AlarmAction>(ai.m_alarmActions); // Clone
    }

    /**
     * Resets the scalar fields to their defaults and replaces both lists with new empty ones
     * instead of clearing them, so lists obtained earlier from the getters keep their contents;
     * metaRuleId is left unchanged.
     */
    public void reset()
    {
        m_ordered       = false;
        m_timeWindow    = -200;
        m_minPeriod     = -200;
        m_priority      = -200;
        m_id            = -200;
        m_desc          = null;

        m_eventSources = new LinkedList<SystemEvent>();
        m_alarmActions = new LinkedList<AlarmAction>();
    }

    /**
     * Returns the live list, so changes made by callers alter this rule, its XML output and its
     * equals and hashCode results.
     */
    public List<SystemEvent> getEventSources()
    {
        return m_eventSources;
    }

    /**
     * The list is stored by reference without copying; createXML skips a null list.
     */
    public void setEventSources(List<SystemEvent> e)
    {
        m_eventSources = e;
    }

    public List<AlarmAction> getAlarmActions()
    {
        return m_alarmActions;
    }

    public void setAlarmActions(List<AlarmAction> e)
    {
        m_alarmActions = e;
    }

    public boolean isOrdered()
    {
        return m_ordered;
    }

    public void setOrdered(boolean ordered)
    {
        m_ordered = ordered;
    }

    public int getTimeWindow()
    {
        return m_timeWindow;
    }

    public void setTimeWindow(int tw)
    {
        m_timeWindow = tw;
    }

    public int getMinimumPeriod()
    {
        return m_minPeriod;
    }

    public void setMinimumPeriod(int minimumPeriod)
    {
        m_minPeriod = minimumPeriod;
    }

    public int getPriority()
    {
        return m_priority;
    }

    public void setPriority(int p)
    {
        m_priority = p;
    }

    public int getId()
    {
        return m_id;
    }

    public void setId(int id)
    {
        m_id = id;
    }

    public void setDesc(String desc)
    {
        m_desc = desc;
    }

    public String getDesc()
    {
        return m_desc;
    }

    /**
     * Compares the description null-safely, the scalar settings and both list sizes first, then
     * walks the lists in step, so order matters: the same actions in a different order make two
     * rules unequal. m_id and metaRuleId are not compared, so rules that differ only in those are
     * equal. Because of instanceof, an instance of a subclass can also be equal.
     */
    public boolean equals(Object arg)
    {
        if (arg == null)
            return false;

        if (!(arg instanceof AlarmRuleInfo))
            return false;

        AlarmRuleInfo ai = (AlarmRuleInfo)arg;
        if (Objects.equals(m_desc, ai.m_desc)               &&
            (m_ordered == ai.m_ordered)                     &&
            (m_timeWindow == ai.m_timeWindow)               &&
            (m_minPeriod == ai.m_minPeriod)                 &&
            (m_priority == ai.m_priority)                   &&
            (m_eventSources.size() == ai.m_eventSources.size()) &&
            (m_alarmActions.size() == ai.m_alarmActions.size()))
        {
            // Check all Event Sources are the same
            Iterator<SystemEvent> eit1 = m_eventSources.iterator();
            Iterator<SystemEvent> eit2 = ai.m_eventSources.iterator();
            // The sizes were already found equal, so eit2 has an element for every step of eit1.
            while (eit1.hasNext())
            {
                SystemEvent e1 = eit1.next();
                SystemEvent e2 = eit2.next();
                if (!e1.equals(e2))
                    return false;
            }

            // Check all Alarm Actions are the same
            Iterator<AlarmAction> ait1 = m_alarmActions.iterator();
            Iterator<AlarmAction> ait2 = ai.m_alarmActions.iterator();
            while (ait1.hasNext())
            {
                AlarmAction a1 = ait1.next();
                AlarmAction a2 = ait2.next();
                if (!a1.equals(a2))
                    return false;
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        // Combines the same fields that equals compares, so equal rules produce equal hash codes;
        // the lists contribute through their element hash codes.
        return (new HashCodeBuilder())
                    .append(m_eventSources)
                    .append(m_alarmActions)
                    .append(m_ordered)
                    .append(m_timeWindow)
                    .append(m_minPeriod)
                    .append(m_priority)
                    .append(m_desc)
                    .toHashCode();
    }

    public boolean parseXML(Node node)
            throws ParseException
    {
        String child_tag;

        NodeList children = node.getChildNodes();

        // Unknown tags are skipped, and the null check on children lets a node without a child
        // list produce an unchanged rule.
        for (int i = 0; children!=null && i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE )
                continue;

            child_tag = n.getNodeName();

            // Tags match regardless of case, and a repeated scalar tag keeps the last value read.
            // "events_ordered" becomes true only for the value 1, so 0 or 2 both give false.
            if (child_tag.equalsIgnoreCase("id"))
                m_id = Command.getNodeIntValue(n);
            else if (child_tag.equalsIgnoreCase("desc"))
                m_desc = Command.getNodeStringValue(n);
            else if (child_tag.equalsIgnoreCase("priority"))
                m_priority = Command.getNodeIntValue(n);
            else if (child_tag.equalsIgnoreCase("time_window"))
                m_timeWindow = Command.getNodeIntValue(n);
            else if (child_tag.equalsIgnoreCase("min_window"))
                m_minPeriod = Command.getNodeIntValue(n);
            else if (child_tag.equalsIgnoreCase("events_ordered"))
                m_ordered = (Command.getNodeIntValue(n) == 1);
            else if (child_tag.equalsIgnoreCase("system_event"))
            {
                // Events and actions are appended to the existing lists and never cleared here, so
                // parsing twice into the same rule, or into a copy, duplicates them; call reset
                // first for a fresh parse.
                SystemEvent se = new SystemEvent();
                se.parseXML(n);
                m_eventSources.add(se);
            }
            else if (child_tag.equalsIgnoreCase("alarm_action"))
            {
                AlarmAction ae = new AlarmAction();
                ae.parseXML(n);
                m_alarmActions.add(ae);
            }
        }

        return true;
    }

    public void createXML(MessagePrinter printer)
    {
        // Tags are written with the same names parseXML reads, and the ordering flag as 1 or 0, so
        // the output parses back to the same settings; the -200 defaults are written unchanged.
        printer.addOpenSection("alarm_rule");
            printer.addParameter("id", m_id);
            printer.addParameter("desc", m_desc);
            printer.addParameter("priority", m_priority);
            printer.addParameter("time_window", m_timeWindow);
            printer.addParameter("min_window", m_minPeriod);
            printer.addParameter("events_ordered", m_ordered ? 1 : 0);
            if (m_eventSources != null)
            {
                Iterator<SystemEvent> it = m_eventSources.iterator();
                while (it.hasNext())
                {
                    SystemEvent se = it.next();
                    printer.addOpenSection("system_event");
                    se.createMessage(printer);
                    printer.addCloseSection("system_event");
                }
            }
            if (m_alarmActions != null)
            {
                Iterator<AlarmAction> it = m_alarmActions.iterator();
                while (it.hasNext())
                {
                    AlarmAction ae = it.next();
                    printer.addOpenSection("alarm_action");
                    ae.createMessage(printer);
                    printer.addCloseSection("alarm_action");
                }
            }
        printer.addCloseSection("alarm_rule");
    }

    public boolean isScheduledEvent() {
        // Returns true at the first event source whose type id is SE_SCHEDULED_EVENT; an empty
        // list gives false.
        for (int i = 0; i < m_eventSources.size(); i++) {
            SystemEvent systemEvent = m_eventSources.get(i);
            if (systemEvent.getTypeId() == SystemEvent.SystemEventType.SE_SCHEDULED_EVENT) {
                return true;
            }

        }

        return false;
    }

    public String getMetaRuleId() {
        return metaRuleId;
    }

    public void setMetaRuleId(String metaRuleId) {
        this.metaRuleId = metaRuleId;
    }
}
