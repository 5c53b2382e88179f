/*
 * Builds one combined rule list for an encoder and sends it as a single set_alarm_rules command.
 * The list holds enabled alarm rules from EncoderAlarmsStoreManager first, then schedule actions
 * from ScheduleActionsStoreManager. init must supply both store managers before any sync, because
 * both fields start null. The static reserved-character check is shared with the store managers'
 * encoder validation.
 */
package com.fennoza.server.configuration.encoder.alarms;

import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.SetAlarmRules;
import com.fennoza.protocol.xml.data.AlarmRuleInfo;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleActionAlarm;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends an encoder the full set of its enabled alarm rules and schedule actions in one
 * set_alarm_rules command, since the encoder holds both in the same rule list.
 */
public class EncoderAlarmsSyncHandler {
    /**
     * Characters the encoder's rule descriptions cannot hold.
     */
    private static final String RESERVED_CHARS = "<>&\"'";
    /**
     * Ten seconds, in milliseconds, to wait for the encoder's reply.
     */
    private static final long RESPONSE_TIMEOUT = 10000L;

    private EncoderAlarmsStoreManager alarmsStoreManager;
    private ScheduleActionsStoreManager scheduleActionsStoreManager;

    public void init(EncoderAlarmsStoreManager alarmsStoreManager, ScheduleActionsStoreManager scheduleActionsStoreManager) {
        this.alarmsStoreManager = alarmsStoreManager;
        this.scheduleActionsStoreManager = scheduleActionsStoreManager;
    }

    /**
     * Returns true when the encoder accepted the rules.
     */
    public boolean syncAlarmsAndScheduleDbWithEncoder(InternalControlSession session, String encoderId, String username) {
        // The encoder receives the whole list each time, so leaving either source out would drop
        // those rules from the encoder.
        List<AlarmRuleInfo> rules = new ArrayList<>();
        rules.addAll(alarmsStoreManager.getAlarmRuleInfos(encoderId, username));
        rules.addAll(scheduleActionsStoreManager.getAlarmRuleInfos(encoderId, username));

        SetAlarmRules command = new SetAlarmRules();
        command.setRules(rules);
        try {
            Response response = session.queueAndWaitOnResponse(command, encoderId, RESPONSE_TIMEOUT);
            // Treats no reply within the timeout, or a reply carrying an error, as a rejection: it
            // logs a warning and returns false.
            if (response == null || response.getError() != null) {
                Slf4jLoggerManager.getSystemLogger().warn("Encoder {} did not accept its alarm rules: {}", encoderId,
                        response == null ? "no response" : response.getError());
                return false;
            }
            return true;
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to send alarm rules to encoder {}", encoderId, e);
            return false;
        }
    }

    /**
     * Schedule actions are checked by title and alarm rules by name. Any other type, or a null
     * text, passes. For example, the name "A&B" returns true and "A-B" returns false.
     */
    public static boolean ruleContainsReservedChars(StoredAlarm alarm) {
        String text;
        if (alarm instanceof ScheduleActionAlarm) {
            text = ((ScheduleActionAlarm) alarm).getTitle();
        } else if (alarm instanceof AlarmMetaRule) {
            text = ((AlarmMetaRule) alarm).getName();
        } else {
            return false;
        }
        if (text == null) {
            return false;
        }
        for (char c : RESERVED_CHARS.toCharArray()) {
            if (text.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
