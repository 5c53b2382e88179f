/*
 * Presents a stored schedule action as an AlarmRule, so that the CAMS rule generator used by
 * ScheduleActionsFormatConverter can build and validate rules for it. The name comes from the
 * title, notifications and id pass straight through, and encoders and domains are one-element
 * lists.
 */
package com.fennoza.server.configuration.encoder.alarms;

import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmEvent;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmRule;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmSystemEvent;
import com.fennoza.server.configuration.encoder.alarms.beans.Notification;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleActionAlarm;

import java.util.Collections;
import java.util.List;

public class ScheduleActionToAlarmRuleAdapter implements AlarmRule {
    private final ScheduleActionAlarm scheduleActionAlarm;

    public ScheduleActionToAlarmRuleAdapter(ScheduleActionAlarm scheduleActionAlarm) {
        this.scheduleActionAlarm = scheduleActionAlarm;
    }

    @Override
    public List<Notification> getNotifications() {
        return scheduleActionAlarm.getNotifications();
    }

    @Override
    public String getName() {
        return scheduleActionAlarm.getTitle();
    }

    @Override
    public String getId() {
        return scheduleActionAlarm.getId();
    }

    @Override
    public AlarmEvent getEvents() {
        // Builds a new event on each call: a single system event in the SCHEDULE category with no
        // parameters, tagged with the encoder name and the action's encoder-side id, wrapped in an
        // AlarmEvent.
        AlarmSystemEvent systemEvent = new AlarmSystemEvent();
        systemEvent.setCamsCategory(SystemEvent.SystemEventCategory.SCHEDULE.getName());
        systemEvent.setParams(Collections.emptyMap());
        systemEvent.setEncoder(scheduleActionAlarm.getEncoderName());
        systemEvent.setEncoderAlarmId(scheduleActionAlarm.getEncoderId());
        AlarmEvent event = new AlarmEvent();
        event.setEvents(Collections.singletonList(systemEvent));
        return event;
    }

    @Override
    public List<String> getEncoders() {
        return Collections.singletonList(scheduleActionAlarm.getEncoderName());
    }

    @Override
    public List<String> getDomains() {
        return Collections.singletonList(scheduleActionAlarm.getDomain());
    }
}
