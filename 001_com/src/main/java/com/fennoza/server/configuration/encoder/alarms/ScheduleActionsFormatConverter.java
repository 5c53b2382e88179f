/*
 * Converts a stored schedule action into two forms. For CAMS it wraps the action in
 * ScheduleActionToAlarmRuleAdapter and passes it to CamsRulesGenerator; for the encoder it builds
 * an AlarmRuleInfo. RuleConsistencyChecker compares the encoder form against the rules the encoder
 * reports, so changes here alter which rules it treats as out of sync.
 */
package com.fennoza.server.configuration.encoder.alarms;

import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.data.AlarmAction;
import com.fennoza.protocol.xml.data.AlarmRuleInfo;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsRule;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleAction;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleActionAlarm;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScheduleActionsFormatConverter {
    private CamsRulesGenerator camsRulesGenerator;

    public ScheduleActionsFormatConverter(PrincipalManagementProvider pmp) {
        this.camsRulesGenerator = new CamsRulesGenerator(pmp);
    }

    public List<CamsRule> toCams(ScheduleActionAlarm alarm) throws AlarmConfigurationException {
        return camsRulesGenerator.generate(new ScheduleActionToAlarmRuleAdapter(alarm));
    }

    /**
     * Builds an unordered rule with a zero time window and minimum period, one scheduled system
     * event, and the action list. The rule id is the encoder-side id, and the meta-rule id links
     * the rule back to the stored document.
     */
    public AlarmRuleInfo toEncoder(ScheduleActionAlarm alarm) {
        AlarmRuleInfo rule = new AlarmRuleInfo();
        rule.setOrdered(false);
        rule.setTimeWindow(0);
        rule.setMinimumPeriod(0);
        rule.setId(alarm.getEncoderId());
        rule.setDesc(alarm.getTitle());
        SystemEvent systemEvent = new SystemEvent();
        systemEvent.setType(SystemEvent.SystemEventType.SE_SCHEDULED_EVENT);
        // LinkedHashMap keeps the parameters in insertion order, time first and then repeat.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("time", Long.toString(alarm.getUtcStart()));
        // Multiplying by 1000L does the arithmetic in long, so a repeat of 60 becomes "60000".
        params.put("event_schedule_repeat", Long.toString(alarm.getRepeat() * 1000L));
        systemEvent.setParams(params);
        rule.setEventSources(Arrays.asList(systemEvent));
        List<AlarmAction> actions = new ArrayList<>();
        if (alarm.getActions() != null)
            actions.addAll(createEncoderAlarmActions(alarm.getActions()));
        // The notify action is appended after all schedule actions, so it is last when present. If
        // the action list is null but notifications exist, the rule holds only the notify action.
        if (!alarm.getNotifications().isEmpty()) {
            // add the notify action to the rule
            AlarmAction notifyAction = new AlarmAction();
            notifyAction.setType("notify");
            actions.add(notifyAction);
        }
        rule.setAlarmActions(actions);
        rule.setMetaRuleId(alarm.getId());
        rule.setId(alarm.getEncoderId());
        return rule;
    }

    private ArrayList createEncoderAlarmActions(List<ScheduleAction> actions) {
        ArrayList<AlarmAction> encoderActions = new ArrayList<>();

        for (ScheduleAction action : actions) {
            // get the action type and any params and populate the encoderActions list
            encoderActions.add(getEncoderAlarmActionType(action));
        }
        return encoderActions;
    }

    /**
     * Copies the action's type onto a new encoder action, then adds one param for each entry that
     * AlarmMetaRule.forEachParam yields.
     */
    private AlarmAction getEncoderAlarmActionType(ScheduleAction action) {
        AlarmAction encoderAction = new AlarmAction();
        encoderAction.setType(action.getAction());
        AlarmMetaRule.forEachParam(action.getParams(), encoderAction::addParam);
        return encoderAction;
    }

    void validateForCams(ScheduleActionAlarm scheduleActionAlarm) throws AlarmConfigurationException {
        camsRulesGenerator.validate(new ScheduleActionToAlarmRuleAdapter(scheduleActionAlarm));
    }
}
