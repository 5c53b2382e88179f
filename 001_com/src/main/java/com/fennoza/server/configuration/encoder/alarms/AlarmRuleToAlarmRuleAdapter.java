/*
 * Presents a stored AlarmMetaRule through the AlarmRule interface, translating its data on every
 * call instead of caching it. Notifications and domains go through a Jackson mapper with the
 * org.json module registered. Events are rebuilt into AlarmSystemEvent beans inside a new
 * AlarmEvent, and periods are converted from seconds to milliseconds. The wrapped rule is the only
 * state, so each getter reflects the rule's current contents.
 */
package com.fennoza.server.configuration.encoder.alarms;

import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.cams.data.alarms.AlarmMetaRuleEvents;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmEvent;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmRule;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmSystemEvent;
import com.fennoza.server.configuration.encoder.alarms.beans.Notification;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AlarmRuleToAlarmRuleAdapter implements AlarmRule {

    private final AlarmMetaRule alarmMetaRule;
    /**
     * The registered org.json module lets convertValue handle org.json types as well as plain Java
     * collections.
     */
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JsonOrgModule());

    public AlarmRuleToAlarmRuleAdapter(AlarmMetaRule alarmMetaRule) {
        this.alarmMetaRule = alarmMetaRule;
    }

    @Override
    public List<Notification> getNotifications() {
        return mapper.convertValue(alarmMetaRule.getNotifications(), new TypeReference<List<Notification>>() {
        });
    }

    @Override
    public String getName() {
        return alarmMetaRule.getName();
    }

    @Override
    public String getId() {
        return alarmMetaRule.getId();
    }

    @Override
    public AlarmEvent getEvents() {
        List<AlarmSystemEvent> events = new ArrayList<>();
        AlarmMetaRuleEvents metaEvents = alarmMetaRule.getEvents();
        if (metaEvents != null && metaEvents.getEventList() != null) {
            metaEvents.getEventList().forEach(metaEvent -> {
            	    AlarmSystemEvent systemEvent = new AlarmSystemEvent();
            	    systemEvent.setCamsCategory(metaEvent.getType());
                systemEvent.setEncoder(metaEvent.getEncoder());
                if (metaEvent.getParams() != null) {
                    // The front-end-only type wins when it is present. A blank or missing one
                    // falls back to "@event_type". Events without params keep no type and no
                    // params.
                    String type = metaEvent.getParams().get("frontend_only_event_type");
                    if (StringUtils.isBlank(type)) {
                    		type = metaEvent.getParams().get("@event_type");
                    }
                    systemEvent.setType(type);
                    // The params are copied, so changing the event's map leaves the stored rule's
                    // map unchanged.
                    systemEvent.setParams(new HashMap<>(metaEvent.getParams()));
                }
                events.add(systemEvent);
            });
        }
        AlarmEvent alarmEvent = new AlarmEvent();
        alarmEvent.setEvents(events);
        if (metaEvents != null) {
            alarmEvent.setStrictOrdered(metaEvents.isStrictOrdered());
            alarmEvent.setOrdered(metaEvents.isOrdered());
            // Stored periods are in seconds, so a period of 30 becomes 30000 ms. With no events
            // object, the AlarmEvent keeps an empty list and its default flags and periods.
            alarmEvent.setPeriod(TimeUnit.SECONDS.toMillis(metaEvents.getPeriod()));
            alarmEvent.setQuietPeriod(TimeUnit.SECONDS.toMillis(metaEvents.getQuietPeriod()));
            alarmEvent.setMinPeriod(TimeUnit.SECONDS.toMillis(metaEvents.getMinimumPeriod()));
        }
        return alarmEvent;
    }

    @Override
    public List<String> getEncoders() {
        return new ArrayList<>(this.alarmMetaRule.getAllEncoders());
    }

    @Override
    public List<String> getDomains() {
        return mapper.convertValue(alarmMetaRule.getDomains(), new TypeReference<List<String>>() {});
    }
}
