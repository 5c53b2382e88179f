/*
 * Turns one AlarmMetaRule into three forms. CAMS rules are built through CamsRulesGenerator. The
 * encoder form is an AlarmRuleInfo with one SystemEvent per rule event and one AlarmAction per
 * action, plus a single "notify" action. For rules triggered by a schedule event, the result is a
 * ScheduleActionAlarm. The input rule is only read, never changed.
 */
package com.fennoza.server.configuration.encoder.alarms;

import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.commands.SystemEvent.SystemEventCategory;
import com.fennoza.protocol.xml.data.AlarmAction;
import com.fennoza.protocol.xml.data.AlarmRuleInfo;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.cams.data.alarms.AlarmMetaRuleAction;
import com.fennoza.server.cams.data.alarms.AlarmMetaRuleEvent;
import com.fennoza.server.cams.data.alarms.AlarmMetaRuleEvents;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmRule;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsRule;
import com.fennoza.server.configuration.encoder.alarms.beans.Notification;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleAction;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleActionAlarm;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import lombok.SneakyThrows;

/**
 * Converts alarm meta rules into CAMS rules, into the encoder's AlarmRuleInfo form and, for rules
 * triggered by a schedule, into schedule actions.
 */
public class EncoderAlarmsFormatConverter {
    private final CamsRulesGenerator camsRulesGenerator;
    /**
     * Registers the org.json module so the notifications JSONArray can be converted straight into
     * a list of Notification beans.
     */
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JsonOrgModule());

    public EncoderAlarmsFormatConverter(PrincipalManagementProvider pmp) {
        this.camsRulesGenerator = new CamsRulesGenerator(pmp);
    }

    /**
     * SneakyThrows lets checked exceptions from generate propagate without being declared, so
     * callers may receive them unwrapped.
     */
    @SneakyThrows
    public List<CamsRule> toCams(AlarmMetaRule alarm) {
        return camsRulesGenerator.generate(new AlarmRuleToAlarmRuleAdapter(alarm));
    }

    /**
     * Package-private check that throws AlarmConfigurationException when CAMS cannot represent the
     * rule.
     */
    void validateForCams(AlarmMetaRule alarm) throws AlarmConfigurationException {
        camsRulesGenerator.validate(new AlarmRuleToAlarmRuleAdapter(alarm));
    }

    /**
     * The result is compared by equality with the rules the encoder reports, like the schedule
     * action form.
     */
    @SneakyThrows
    public AlarmRuleInfo toEncoder(AlarmMetaRule alarm) {
        AlarmRuleInfo rule = new AlarmRuleInfo();
        AlarmMetaRuleEvents events = alarm.getEvents();
        // A rule without events becomes an unordered rule with zero time window and minimum
        // period.
        rule.setOrdered(events != null && events.isOrdered());
        rule.setTimeWindow(events == null ? 0 : events.getPeriod());
        rule.setMinimumPeriod(events == null ? 0 : events.getMinimumPeriod());
        // Carries the encoder-side id, while the meta-rule id is set separately at the end.
        rule.setId(alarm.getEncoderId());
        rule.setDesc(alarm.getName());

        List<SystemEvent> sources = new ArrayList<>();
        if (events != null && events.getEventList() != null) {
            for (AlarmMetaRuleEvent event : events.getEventList()) {
                // A null params map is treated as empty, so the lookups below return null instead
                // of throwing.
                Map<String, String> eventParams = event.getParams() == null ? Collections.emptyMap() : event.getParams();
                SystemEvent systemEvent = new SystemEvent();
                String type = eventParams.get(AlarmMetaRule.PARAMS_EVENT_TYPE);
                // A missing or blank new-style event type falls back to the older key, so rules
                // stored in the older form still convert.
                if (type == null || type.trim().isEmpty()) {
                    type = eventParams.get(AlarmRule.OLD_PARAMS_EVENT_TYPE);
                }
                // The encoder type comes from the event's category together with its concrete
                // type.
                systemEvent.setType(CamsHelper.translateEventType(event.getType(), type));
                Map<String, String> params = new LinkedHashMap<>();
                AlarmMetaRule.forEachParam(eventParams, params::put);
                systemEvent.setParams(params);
                sources.add(systemEvent);
            }
        }
        rule.setEventSources(sources);

        List<AlarmAction> actions = new ArrayList<>();
        if (alarm.getActions() != null) {
            for (AlarmMetaRuleAction action : alarm.getActions()) {
                AlarmAction encoderAction = new AlarmAction();
                encoderAction.setType(action.getType());
                AlarmMetaRule.forEachParam(action.getParams(), encoderAction::addParam);
                actions.add(encoderAction);
            }
        }
        // One notify action stands for all notifications, as for schedule actions.
        if (alarm.getNotifications() != null && alarm.getNotifications().length() > 0) {
            AlarmAction notifyAction = new AlarmAction();
            notifyAction.setType("notify");
            actions.add(notifyAction);
        }
        rule.setAlarmActions(actions);
        rule.setMetaRuleId(alarm.getId());
        return rule;
    }

    /**
     * Converts a rule whose trigger is a schedule event into the equivalent schedule action. The
     * schedule's "time" is its start and "event_schedule_repeat" its repeat in ms.
     */
    public ScheduledActionConversionResult toScheduledAction(AlarmMetaRule alarm, JSONObject metadata) throws FormatConverterException {
        // Takes the first event whose category is the schedule category; any other events of the
        // rule are ignored.
        AlarmMetaRuleEvent scheduleEvent = alarm.getEvents() == null || alarm.getEvents().getEventList() == null ? null
                : alarm.getEvents().getEventList().stream()
                    .filter(e -> SystemEventCategory.SCHEDULE.toString().equals(e.getType()))
                    .findFirst().orElse(null);
        if (scheduleEvent == null || scheduleEvent.getParams() == null) {
            throw new FormatConverterException("Alarm rule " + alarm.getId() + " has no schedule event");
        }
        long start;
        long repeat;
        try {
            // Long.parseLong(null) throws NumberFormatException too, so a missing key lands in the
            // same catch as a bad number.
            start = Long.parseLong(scheduleEvent.getParams().get("time"));
            // The repeat is stored in ms and divided to seconds: 86400000 becomes 86400. The start
            // time is not divided.
            repeat = Long.parseLong(scheduleEvent.getParams().get("event_schedule_repeat")) / 1000L;
        } catch (NumberFormatException e) {
            throw new FormatConverterException("Alarm rule " + alarm.getId() + " has no valid schedule time or repeat");
        }

        List<ScheduleAction> actions = new ArrayList<>();
        if (alarm.getActions() != null) {
            for (AlarmMetaRuleAction action : alarm.getActions()) {
                ScheduleAction scheduleAction = new ScheduleAction();
                scheduleAction.setAction(action.getType());
                // Copied into a new map, so the schedule action does not share the meta rule's
                // params map.
                scheduleAction.setParams(new LinkedHashMap<>(action.getParams()));
                actions.add(scheduleAction);
            }
        }

        ScheduleActionAlarm scheduleActionAlarm = new ScheduleActionAlarm(alarm.getId(), start, repeat, alarm.getName(),
                alarm.getDescription(), alarm.getClientData() == null ? null : alarm.getClientData().toMap(), actions);
        scheduleActionAlarm.setEncoderId(alarm.getEncoderId());
        scheduleActionAlarm.setStatus(alarm.getStatus());
        if (alarm.getNotifications() != null) {
            scheduleActionAlarm.setNotifications(mapper.convertValue(alarm.getNotifications(), new TypeReference<List<Notification>>() {
            }));
        }
        // The metadata passes through unchanged, so the caller receives it together with the
        // converted alarm.
        return new ScheduledActionConversionResult(scheduleActionAlarm, metadata);
    }

    /**
     * Immutable pair of the converted schedule alarm and the caller's metadata.
     */
    public static class ScheduledActionConversionResult {
        private final ScheduleActionAlarm scheduleActionAlarm;
        private final JSONObject metadata;

        public ScheduledActionConversionResult(ScheduleActionAlarm scheduleActionAlarm, JSONObject metadata) {
            this.scheduleActionAlarm = scheduleActionAlarm;
            this.metadata = metadata;
        }

        public ScheduleActionAlarm getScheduleActionAlarm() {
            return scheduleActionAlarm;
        }

        public JSONObject getMetadata() {
            return metadata;
        }
    }
}
