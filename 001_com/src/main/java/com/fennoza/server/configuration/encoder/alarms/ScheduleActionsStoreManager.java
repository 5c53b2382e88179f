/*
 * Stores schedule action alarms for encoders in the config database under the
 * "encoder_schedule_action" type, and supplies the schedule-specific steps of AlarmsStoreManager.
 * Enabled alarms are converted to encoder rules or CAMS rules through
 * ScheduleActionsFormatConverter. Pushes go through the encoder and CAMS sync handlers. Each
 * notification carries a CAMS rule id, assigned once, which is used for status tracking and
 * deletion.
 */
package com.fennoza.server.configuration.encoder.alarms;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.model.Document;
import com.fennoza.protocol.xml.data.AlarmRuleInfo;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsRule;
import com.fennoza.server.configuration.encoder.alarms.beans.Notification;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleActionAlarm;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.OptionalHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.json.JSONObject;

public class ScheduleActionsStoreManager extends AlarmsStoreManager<ScheduleActionAlarm> {
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ScheduleActionsFormatConverter scheduleActionsConverter;
    private final EncoderAlarmsSyncHandler encoderAlarmsSyncHandler;
    private final CamsAlarmsSyncHandler camsSyncHandler;

    public ScheduleActionsStoreManager(ConfigDbClient<ScheduleActionAlarm> configDbClient,
                                       String ownedBy,
                                       EncoderAlarmsSyncHandler encoderAlarmsSyncHandler,
                                       CamsAlarmsSyncHandler camsSyncHandler,
                                       PrincipalManagementProvider pmp) {
        super(configDbClient, ownedBy, "encoder_schedule_action");
        // Registering JsonOrgModule lets this mapper read and write org.json types such as
        // JSONObject.
        objectMapper.registerModule(new JsonOrgModule());
        this.scheduleActionsConverter = new ScheduleActionsFormatConverter(pmp);
        this.encoderAlarmsSyncHandler = encoderAlarmsSyncHandler;
        this.camsSyncHandler = camsSyncHandler;
    }

    @Override
    protected List<AlarmRuleInfo> getAlarmRuleInfos(String encoderId, String principalName) {
        // Only enabled alarms are converted; disabled ones are left out of the result.
        return getAlarms(encoderId, principalName)
                .stream()
                .filter(alarm -> {
                    if (alarm.getStatus() == AlarmMetaRule.Status.STATUS_ENABLED) return true;
                    return false;
                })
                .map(scheduleActionsConverter::toEncoder)
                .collect(Collectors.toList());
    }

    @Override
    protected List<CamsRule> getCamsRules(String encoderId, String metaRuleId) throws AlarmConfigurationException {
        // Looks the alarm up by its id. An unknown id, or an alarm that is not enabled, yields an
        // empty list. A conversion failure propagates as AlarmConfigurationException.
        return OptionalHelper.mapWithException(getAlarm(metaRuleId)
                .filter(alarm -> {
                    if (alarm.getStatus() == AlarmMetaRule.Status.STATUS_ENABLED) return true;
                    return false;
                }), scheduleActionsConverter::toCams)
                .orElse(Collections.emptyList());
    }

    @Override
    protected Map<String, Object> buildCamsStatusMap(String encoderId, ScheduleActionAlarm alarm) {
        // Maps each notification's CAMS rule id, as a string, to the encoder id, and skips
        // notifications without an id. For two notifications, one with id u1 and one without, the
        // result is {u1: encoderId}.
        Map<String, Object> camsStatusMap = new HashMap<>();
        alarm.getNotifications().forEach(notification -> {
            UUID notificationId;
            if ((notificationId = notification.getCamsRuleId()) != null)
                camsStatusMap.put(notificationId.toString(), encoderId);
        });
        return camsStatusMap;
    }

    @Override
    @SneakyThrows
    protected void assertCapacity(List<ScheduleActionAlarm> scheduleActions, ScheduleActionAlarm newScheduleAction, EncoderCapabilities encoderCapabilities) throws ScheduleActionsStoreException {
        // Checks the existing list against the encoder's rule limit, and skips the check when
        // capabilities are null. With a limit of 4, five stored actions throw EXCEEDS_CAPACITY,
        // while four pass.
        if (encoderCapabilities != null)
            if (scheduleActions.size() > encoderCapabilities.getMaxAlarmRules())
                throw new ScheduleActionsStoreException(ScheduleActionsStoreException.Reason.EXCEEDS_CAPACITY);
    }

    @Override
    public boolean deleteRulesFromCams(String encoderId, String alarmId) {
        // Returns false for an unknown alarm id. Returns true without contacting CAMS when no
        // notification has a CAMS rule id. Otherwise returns whatever the handler's delete
        // returns.
        return getAlarm(alarmId)
                .map((alarm) -> {
                    List<String> ruleIds;
                    if ((ruleIds = alarm.getNotifications().stream()
                            .map(Notification::getCamsRuleId)
                            .filter(Objects::nonNull)
                            .map(UUID::toString)
                            .collect(Collectors.toList()))
                            .isEmpty()) return true;
                    return camsSyncHandler.deleteRules(encoderId, ruleIds);
                })
                .orElse(false);
    }

    @Override
    public boolean syncRulesWithEncoder(InternalControlSession session, String encoderId, String username) {
        return encoderAlarmsSyncHandler.syncAlarmsAndScheduleDbWithEncoder(session, encoderId, username);
    }

    @Override
    public boolean syncRulesWithCams(String encoderId, String username, String ruleId) throws AlarmConfigurationException {
        // The rules come from getCamsRules, so a missing or disabled alarm sends an empty list.
        // updateAlarmMetaData is handed over as the handler's callback.
        return camsSyncHandler.syncWithCams(username,
                ruleId,
                getCamsRules(encoderId, ruleId),
                this::updateAlarmMetaData);
    }

    @Override
    protected void fixForLegacy(Document<ScheduleActionAlarm> alarmsDocument) {
        // adds a short reference id to documents whose metadata lacks one
        final ScheduleActionAlarm alarm = alarmsDocument.getDocumentContent();
        final JSONObject metadata;
        // Existing cams_ref_id values are left unchanged; only documents without one get the short
        // reference computed from the alarm id.
        if ((!(metadata = alarmsDocument.getMetadata()).has("cams_ref_id"))) {
            metadata.put("cams_ref_id", calcShortRef(alarm.getId()));
        }
    }

    @Override
    protected void validateForCams(ScheduleActionAlarm alarm) throws AlarmConfigurationException {
        scheduleActionsConverter.validateForCams(alarm);
    }

    @Override
    @SneakyThrows
    protected void validateForEncoder(ScheduleActionAlarm alarm) throws AlarmConfigurationException {
        // Alarms containing characters that the encoder sync handler reserves are rejected with
        // RESERVED_CHARACTER_USED.
        if (EncoderAlarmsSyncHandler.ruleContainsReservedChars(alarm)) {
            throw new AlarmConfigurationException(AlarmConfigurationException.Reason.RESERVED_CHARACTER_USED);
        }
    }

    @Override
    protected void generateNotificationIds(ScheduleActionAlarm alarm) {
        // Only notifications without an id get a random UUID. Ids already stored stay stable and
        // keep matching the keys used by buildCamsStatusMap and deleteRulesFromCams.
        alarm.getNotifications().forEach(notification -> {
            if (notification.getCamsRuleId() == null)
                notification.setCamsRuleId(UUID.randomUUID());
        });
    }
}
