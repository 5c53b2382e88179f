/*
 * Stores the two minute values of a power save notification, "left" and "postpone", and writes
 * them to or reads them from XML. A new or reset instance holds -200 in both fields. Parsing only
 * overwrites the fields whose elements are present.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * class responsible for storing information
 * related to the power save notification command.
 */
public class PowerSaveNotify extends Command
    {

    public PowerSaveNotify()
        {
        // -200 is the starting value that reset also restores; createMessage still writes it out
        // as it is.
        m_timeLeftMins = -200;
        m_postponeTimeMins = -200;
        }

    /**
     * Copies both minute fields from cmd. Other state inherited from Command is not copied here.
     */
    public PowerSaveNotify(PowerSaveNotify cmd)
        {
        m_timeLeftMins = cmd.m_timeLeftMins;
        m_postponeTimeMins = cmd.m_postponeTimeMins;
        }

    int getTimeLeft()
        {
        return m_timeLeftMins;
        }

    void setTimeLeft(int mins)
        {
        m_timeLeftMins = mins;
        }

    int getPostponeTime()
        {
        return m_postponeTimeMins;
        }

    void setPostponeTime(int mins)
        {
        m_postponeTimeMins = mins;
        }

    /////////////////command///////////////////////////////////////////////////////

    @Override
    public boolean createMessage(MessagePrinter m)
        {
        // Both values are always written, including the -200 starting value.
        m.addParameter("left", m_timeLeftMins);
        m.addParameter("postpone", m_postponeTimeMins);
        return true;
        }

    @Override
    protected boolean createReply(MessagePrinter m)
        {
        return true;
        }

    @Override
    public String getCommandName()
        {
        return "power_save_notify";
        }

    @Override
    public String getMessagePurpose()
        {
        return "PowerSaveNotifyCommand";
        }

    @Override
    public void parseMessage(MessageParser p) throws ParseException
        {
        Node n = p.getMessageContent();
        parseXML(n);
        }

    /**
     * Reads the element children of n; the loop reuses n for each child. Unknown names are
     * skipped. Fields are not reset first, so a missing element leaves the earlier value in place.
     */
    public void parseXML(Node n) throws ParseException
        {
        NodeList lst = n.getChildNodes();
        for (int i = 0; i < lst.getLength(); i++)
            {
            n = lst.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                String k = n.getNodeName();
                if (k.equals("left"))
                    m_timeLeftMins = getNodeIntValue(n);
                else if (k.equals("postpone"))
                    m_postponeTimeMins = getNodeIntValue(n);
                }
            }
        }

    @Override
    public void parseReply(MessageParser p) throws ParseException
        {
        }

    @Override
    public void reset()
        {
        m_timeLeftMins = -200;
        m_postponeTimeMins = -200;
        }

    @Override
    public boolean equals(Object arg)
        {
        if (arg == null)
            return false;
        if (!(arg instanceof PowerSaveNotify))
            return false;

        PowerSaveNotify si = (PowerSaveNotify)arg;
        // Two notifications are equal only when both minute values match; inherited state is not
        // compared.
        return m_timeLeftMins == si.m_timeLeftMins && m_postponeTimeMins == si.m_postponeTimeMins;
        }

    protected int m_timeLeftMins;
    protected int m_postponeTimeMins;

    }
