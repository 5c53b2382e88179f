/*
 * Checks whether the alarm rules and schedule actions stored for one encoder match what the
 * encoder reports, and repairs any drift in two passes. The first pass converts each enabled
 * stored rule to encoder form and collects those the encoder lacks. If any are found, it opens an
 * internal control session, pushes the stored rules to the encoder, and on success re-syncs the
 * collected rules with CAMS. The second pass collects rules that are enabled in the store and on
 * the encoder but not on CAMS, and re-syncs them. Every lookup and sync is made as the SYSTEM
 * principal.
 */
package com.fennoza.server.configuration.encoder.alarms;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.AlarmRuleInfo;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.utils.CollectionHelper;
import com.fennoza.utils.StreamHelper;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class RuleConsistencyChecker {
    private final EncoderAlarmsStoreManager encoderAlarmsStoreManager;
    private final EncoderAlarmsFormatConverter encoderAlarmsFormatConverter;
    private final ScheduleActionsStoreManager scheduleActionsStoreManager;
    private final ScheduleActionsFormatConverter scheduleActionsFormatConverter;
    private final LoginManager loginManager;
    private final PrincipalManagementProvider pmp;
    private final AccessControlProvider acp;
    private final PolicyManager policyManager;
    private final PublicKeysDelegate publicKeysDelegate;
    private final ControllerInterface controller;
    private Logger logger = Slf4jLoggerManager.getSystemLogger();

    public RuleConsistencyChecker(EncoderAlarmsStoreManager encoderAlarmsStoreManager,
                                  ScheduleActionsStoreManager scheduleActionsStoreManager,
                                  EncoderAlarmsFormatConverter encoderAlarmsFormatConverter,
                                  ScheduleActionsFormatConverter scheduleActionsFormatConverter,
                                  LoginManager loginManager,
                                  PrincipalManagementProvider pmp,
                                  AccessControlProvider acp,
                                  PolicyManager policyManager,
                                  PublicKeysDelegate publicKeysDelegate,
                                  ControllerInterface controller) {
        this.encoderAlarmsStoreManager = encoderAlarmsStoreManager;
        this.scheduleActionsStoreManager = scheduleActionsStoreManager;
        this.encoderAlarmsFormatConverter = encoderAlarmsFormatConverter;
        this.scheduleActionsFormatConverter = scheduleActionsFormatConverter;
        this.loginManager = loginManager;
        this.pmp = pmp;
        this.acp = acp;
        this.policyManager = policyManager;
        this.publicKeysDelegate = publicKeysDelegate;
        this.controller = controller;
    }

    /**
     * Runs both passes for one encoder, given the rule list it currently reports. A session is
     * created only when the first pass finds a mismatch, and the finally block closes it only in
     * that case. Any exception is logged at info level and swallowed, so a failure in the first
     * pass also skips the second.
     */
    public void syncRulesIfRequired(String encoderId, List<AlarmRuleInfo> currentEncoderAlarmRules) {
        InternalControlSession controlSession = null;
        try {
            List<CompareResult> disimilarRules = rulesOutOfSyncWithEncoder(encoderId, currentEncoderAlarmRules);
            if (!disimilarRules.isEmpty()) {
                controlSession = new InternalControlSession(loginManager, pmp, acp, controller, policyManager, publicKeysDelegate);
                controlSession.open();
                // A false result skips the CAMS re-sync of the mismatched rules for this call.
                boolean syncedWithEncoder = encoderAlarmsStoreManager.syncRulesWithEncoder(controlSession,
                        encoderId,
                        RBACPrincipal.SYSTEM.getName());
                if (syncedWithEncoder) {
                    syncRulesWithCams(encoderId, disimilarRules);
                }
            }
            // This pass runs whether or not the first pass found anything. It queries status after
            // any encoder push made above.
            List<CompareResult> failedRules = camsRulesInFailedState(encoderId);
            if (!failedRules.isEmpty()) {
                syncRulesWithCams(encoderId, failedRules);
            }
        } catch (Exception ex) {
            Slf4jLoggerManager.getSystemLogger().info("RuleConsistencyChecker: exception while checking rules", ex);
        } finally {
            if (null != controlSession) controlSession.close();
        }
    }

    /**
     * Routes each result by its type string: "cams_config" goes to the encoder alarms store and
     * "encoder_schedule_action" goes to the schedule actions store. Any other type is skipped.
     * Results are handled in list order.
     */
    private void syncRulesWithCams(String encoderId, List<CompareResult> failedRules) throws AlarmConfigurationException {
        CollectionHelper.forEachWithException(failedRules, (r) -> {
            if (r.type.equals("cams_config")) {
                encoderAlarmsStoreManager.syncRulesWithCams(encoderId, RBACPrincipal.SYSTEM.getName(), r.docId);
            } else if (r.type.equals("encoder_schedule_action")) {
                scheduleActionsStoreManager.syncRulesWithCams(encoderId, RBACPrincipal.SYSTEM.getName(), r.docId);
            }
        });
    }

    /**
     * Selects rules whose overall status and encoder status are STATUS_ENABLED while the CAMS
     * status is anything else. For example, a rule that is enabled overall and on the encoder but
     * not on CAMS is selected. A rule whose overall status is not enabled is dropped by the first
     * filter, whatever the other two say. Encoder alarms come before schedule actions in the
     * result.
     */
    private List<CompareResult> camsRulesInFailedState(String encoderId) {
        return Stream.concat(
                encoderAlarmsStoreManager.getAlarmsStatus(encoderId, RBACPrincipal.SYSTEM.getName()).stream(),
                scheduleActionsStoreManager.getAlarmsStatus(encoderId, RBACPrincipal.SYSTEM.getName()).stream())
                .filter(alarmStatus -> {
                    if (alarmStatus.getStatus() == AlarmMetaRule.Status.STATUS_ENABLED) return true;
                    return false;
                })
                .filter(alarmStatus -> {
                    if (alarmStatus.getCamsStatus() != AlarmMetaRule.Status.STATUS_ENABLED) return true;
                    return false;
                })
                .filter(alarmStatus -> {
                    if (alarmStatus.getEncoderStatus() == AlarmMetaRule.Status.STATUS_ENABLED) return true;
                    return false;
                })
                .map(storedAlarm -> new CompareResult(storedAlarm.getId(), storedAlarm.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Reports stored rules that are enabled but have no equal entry in the encoder's list.
     * Disabled stored rules and rules that exist only on the encoder are never reported.
     */
    private List<CompareResult> rulesOutOfSyncWithEncoder(String encoderId, List<AlarmRuleInfo> currentEncoderAlarmRules) {
        return Stream.concat(
                StreamHelper.filterWithException(encoderAlarmsStoreManager.getAlarms(encoderId, RBACPrincipal.SYSTEM.getName()).stream(), (rule -> {
                    // List.contains uses AlarmRuleInfo.equals. Whether a rule counts as in sync
                    // therefore depends on how that equality compares the converted rule with the
                    // encoder's entry.
                    if (rule.getStatus() == AlarmMetaRule.Status.STATUS_ENABLED && !currentEncoderAlarmRules.contains(encoderAlarmsFormatConverter.toEncoder(rule))) {
                        return true;
                    }
                    return false;
                })).map(rule -> new CompareResult(rule.getId(), "cams_config")),
                scheduleActionsStoreManager.getAlarms(encoderId, RBACPrincipal.SYSTEM.getName()).stream()
                        .filter(a -> {
                            if (a.getStatus() == AlarmMetaRule.Status.STATUS_ENABLED) return true;
                            return false;
                        })
                        .filter((a) -> !currentEncoderAlarmRules.contains(scheduleActionsFormatConverter.toEncoder(a)))
                        .map((a) -> new CompareResult(a.getId(), "encoder_schedule_action")))
                .collect(Collectors.toList());
    }

    /**
     * Identifies one stored document to re-sync: docId is the stored rule id, and type chooses
     * which store manager handles it. The constructor takes the id first, then the type.
     */
    static class CompareResult {
        final String type;
        final String docId;

        CompareResult(String docId, String type) {
            this.docId = docId;
            this.type = type;
        }
    }

}
