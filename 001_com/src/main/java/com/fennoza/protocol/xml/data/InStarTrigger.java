/*
 * Pairs a display name with an alarm event id and defines XML tag names for trigger data.
 * getInStarTriggers builds a new three-element array on each call, giving Tamper, Status and
 * Trigger the ids 0, 1 and 2.
 */
package com.fennoza.protocol.xml.data;

/**
 * Class for holding alarm trigger info
 */
public class InStarTrigger {
    // InStar trigger XML strings
    final public static String SOURCE_NODE = "source_node";
    final public static String SOURCE_ID = "sourceid";
    final public static String INPUT_ID = "inputid";
    final public static String EVENT_TYPE = "instar_event_type";

    /**
     * Both fields are set only by the constructor and read through the getters.
     */
    String m_nice_name;
    int m_alarm_event_id;

    public InStarTrigger(String nice_string, int alarm_event_id) {
        m_nice_name = nice_string;
        m_alarm_event_id = alarm_event_id;
    }

    public String getNiceName() {
        return m_nice_name;
    }

    public int getAlarmEventId() {
        return m_alarm_event_id;
    }

    public static InStarTrigger[] getInStarTriggers() {
        InStarTrigger[] triggers = new InStarTrigger[3];
        triggers[0] = new InStarTrigger("Tamper", 0);
        triggers[1] = new InStarTrigger("Status", 1);
        triggers[2] = new InStarTrigger("Trigger", 2);

        return triggers;
    }
}
