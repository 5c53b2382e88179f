/*
 * Holds an alarm event record of event id, alarm id and time in public fields. getKey identifies
 * the record by its event id, and clone copies all three fields into a new instance.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;

import org.w3c.dom.Node;

public class AlarmEventData
    implements Data
{
    public int event_id = -200;
    public int alarm_id = -200;
    public String time  = null;

    public boolean parseXML(Node node)
    {
        return false;
    }

    public void createXML(MessagePrinter printer)
    {
    }

    public Object getKey()
    {
        return new Integer(event_id);
    }

    @Override
    public AlarmEventData clone()
    {
        AlarmEventData aed = new AlarmEventData();
        aed.event_id = this.event_id;
        aed.alarm_id = this.alarm_id;
        aed.time     = this.time;

        return aed;
    }
}
