/*
 * Stores encoder alarm rules in config-db and turns each stored AlarmMetaRule into two other
 * forms: an AlarmRuleInfo list for the encoder and CamsRule lists for CAMS. The AlarmsStoreManager
 * base class calls the overridden hooks to validate, fill in ids, check capacity and fix old
 * documents. Syncing with the encoder is handed to EncoderAlarmsSyncHandler, and syncing with CAMS
 * to CamsAlarmsSyncHandler. Every notification-level step walks the rule's notifications JSON
 * array through forEachNotification and uses the AlarmRule.ID value as the CAMS rule id.
 */
package com.fennoza.server.configuration.encoder.alarms;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.model.Document;
import com.fennoza.protocol.xml.data.AlarmRuleInfo;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmRule;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsRule;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Config-db store for encoder alarm rules, with conversion to the encoder and CAMS forms and a CAMS
 * rule id kept per notification. The counterpart of ScheduleActionsStoreManager.
 */
public class EncoderAlarmsStoreManager extends AlarmsStoreManager<AlarmMetaRule> {
    /**
     * Built here from the principal provider, not injected, and used for every encoder and CAMS
     * conversion and for CAMS validation.
     */
    private final EncoderAlarmsFormatConverter alarmsConverter;
    /**
     * Sends this store's rules together with the schedule actions, so one sync covers both.
     */
    private final EncoderAlarmsSyncHandler encoderAlarmsSyncHandler;
    /**
     * Used for CAMS rule deletion and sync; it receives rule lists built by getCamsRules.
     */
    private final CamsAlarmsSyncHandler camsSyncHandler;

    public EncoderAlarmsStoreManager(ConfigDbClient<AlarmMetaRule> configDbClient,
                                     String ownedBy,
                                     EncoderAlarmsSyncHandler encoderAlarmsSyncHandler,
                                     CamsAlarmsSyncHandler camsSyncHandler,
                                     PrincipalManagementProvider pmp) {
        // The type of stored alarm rule documents, as listed by the upgrade and consistency checks.
        super(configDbClient, ownedBy, "cams_config");
        this.alarmsConverter = new EncoderAlarmsFormatConverter(pmp);
        this.encoderAlarmsSyncHandler = encoderAlarmsSyncHandler;
        this.camsSyncHandler = camsSyncHandler;
    }

    @Override
    protected List<AlarmRuleInfo> getAlarmRuleInfos(String encoderId, String principalName) {
        // Only enabled rules are sent to the encoder.
        return getAlarms(encoderId, principalName)
                .stream()
                .filter(alarm -> alarm.getStatus() == AlarmMetaRule.Status.STATUS_ENABLED)
                .map(alarmsConverter::toEncoder)
                .collect(Collectors.toList());
    }

    /**
     * Looks the rule up by metaRuleId alone. A missing or disabled rule gives an empty list, and
     * syncRulesWithCams passes that list on unchanged.
     */
    @Override
    protected List<CamsRule> getCamsRules(String encoderId, String metaRuleId) {
        return getAlarm(metaRuleId)
                .filter(alarm -> alarm.getStatus() == AlarmMetaRule.Status.STATUS_ENABLED)
                .map(alarmsConverter::toCams)
                .orElse(Collections.emptyList());
    }

    @Override
    protected Map<String, Object> buildCamsStatusMap(String encoderId, AlarmMetaRule alarm) {
        // Maps each notification's CAMS rule id to the encoder id. Notifications without an id are
        // skipped.
        Map<String, Object> camsStatusMap = new HashMap<>();
        // The values are encoder ids, so the map is keyed by CAMS rule id, for example {"a1…":
        // "enc-7"} for a rule with one notification.
        forEachNotification(alarm, notification -> {
            String id = notification.optString(AlarmRule.ID, null);
            if (id != null) {
                camsStatusMap.put(id, encoderId);
            }
        });
        return camsStatusMap;
    }

    @Override
    @SneakyThrows
    protected void assertCapacity(List<AlarmMetaRule> alarms, AlarmMetaRule newAlarm, EncoderCapabilities encoderCapabilities) throws AlarmConfigurationException {
        // With no capabilities known, no limit applies. Otherwise only the size of the given list
        // is compared with the limit: with a limit of 10, a list of 10 passes and a list of 11
        // throws.
        if (encoderCapabilities != null)
            if (alarms.size() > encoderCapabilities.getMaxAlarmRules())
                throw new AlarmConfigurationException(AlarmConfigurationException.Reason.EXCEEDS_CAPACITY);
    }

    @Override
    public boolean deleteRulesFromCams(String encoderId, String alarmId) {
        // Returns true without calling CAMS when no notification has a rule id, false when the
        // alarm is not found.
        return getAlarm(alarmId)
                .map(alarm -> {
                    // Collects ids the same way buildCamsStatusMap does, so both operations cover
                    // the same set of CAMS rules.
                    List<String> ruleIds = new java.util.ArrayList<>();
                    forEachNotification(alarm, notification -> {
                        String id = notification.optString(AlarmRule.ID, null);
                        if (id != null) {
                            ruleIds.add(id);
                        }
                    });
                    if (ruleIds.isEmpty()) return true;
                    // The result of the CAMS delete becomes the method's result.
                    return camsSyncHandler.deleteRules(encoderId, ruleIds);
                })
                .orElse(false);
    }

    @Override
    public boolean syncRulesWithEncoder(InternalControlSession session, String encoderId, String username) {
        // The username is the principal name used by getAlarmRuleInfos, so it limits which alarms
        // are sent.
        return encoderAlarmsSyncHandler.syncAlarmsAndScheduleDbWithEncoder(session, encoderId, username);
    }

    @Override
    public boolean syncRulesWithCams(String encoderId, String username, String ruleId) throws AlarmConfigurationException {
        // Passes updateAlarmMetaData as a callback, so the CAMS sync handler can write results
        // back into this store's metadata.
        return camsSyncHandler.syncWithCams(username,
                ruleId,
                getCamsRules(encoderId, ruleId),
                this::updateAlarmMetaData);
    }

    @Override
    protected void fixForLegacy(Document<AlarmMetaRule> alarmsDocument) {
        // adds a short reference id to documents whose metadata lacks one
        final AlarmMetaRule alarm = alarmsDocument.getDocumentContent();
        final JSONObject metadata;
        // The metadata object is changed in place, and an existing cams_ref_id is never
        // overwritten.
        if ((!(metadata = alarmsDocument.getMetadata()).has("cams_ref_id"))) {
            metadata.put("cams_ref_id", calcShortRef(alarm.getId()));
        }
    }

    @Override
    protected void validateForCams(AlarmMetaRule alarm) throws AlarmConfigurationException {
        alarmsConverter.validateForCams(alarm);
    }

    @Override
    @SneakyThrows
    protected void validateForEncoder(AlarmMetaRule alarm) throws AlarmConfigurationException {
        // The length check runs before the reserved-character check, so a rule that fails both
        // reports BAD_PARAMETER.
        if (!alarm.validate()) {
            throw new AlarmConfigurationException(AlarmConfigurationException.Reason.BAD_PARAMETER, "description too long");
        }
        // Checks the rule name for characters the encoder cannot take.
        if (EncoderAlarmsSyncHandler.ruleContainsReservedChars(alarm)) {
            throw new AlarmConfigurationException(AlarmConfigurationException.Reason.RESERVED_CHARACTER_USED);
        }
    }

    @Override
    protected void generateNotificationIds(AlarmMetaRule alarm) {
        // Only missing ids are filled in, so existing ids stay stable across saves.
        forEachNotification(alarm, notification -> {
            // Writes into the rule's own JSON array in place. Each new id is a random UUID string,
            // which later parses back into Notification.camsRuleId.
            if (!notification.has(AlarmRule.ID)) {
                notification.put(AlarmRule.ID, UUID.randomUUID().toString());
            }
        });
    }

    /**
     * A null notifications array is a no-op. Entries that are not JSON objects are skipped because
     * optJSONObject returns null for them.
     */
    private static void forEachNotification(AlarmMetaRule alarm, java.util.function.Consumer<JSONObject> action) {
        JSONArray notifications = alarm.getNotifications();
        if (notifications == null) {
            return;
        }
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notification = notifications.optJSONObject(i);
            if (notification != null) {
                action.accept(notification);
            }
        }
    }
}
