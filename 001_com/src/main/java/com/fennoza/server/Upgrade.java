/*
 * Runs a fixed series of one-time data migrations. Each migration is guarded by a UUID marker that
 * is checked and recorded through UpgradeDAO, so a migration is skipped once its marker is set.
 * The first steps move loose server settings into system-scope client security, client password
 * and encoder password policies. Later steps convert schedule alarm rules into schedule-action
 * documents, rewrite policy scope metadata, create default encoder streams, set the server
 * encryption pack id, add the default mail templates, copy user emails into principals, tag
 * password-reset tokens with a type, and move MEMBER-role users to DOMAIN_MEMBER. The client
 * password step must run before the encoder password step, because only the encoder step deletes
 * the password settings that both of them read.
 */
package com.fennoza.server;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentException;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.fennoza.protocol.security.access_control.BuiltInRoles;
import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.SystemEvent.SystemEventCategory;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsFormatConverter;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsFormatConverter.ScheduledActionConversionResult;
import com.fennoza.server.configuration.encoder.alarms.FormatConverterException;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleActionAlarm;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.user.UserConfigurationManager;
import com.fennoza.server.data.model.dao.PasswordHistoryDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.UpgradeDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;
import com.fennoza.server.webservices.rest.service.AutomatedPasswordResetService.TokenType;
import com.fennoza.server.webservices.rest.service.MailTemplatesService;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.server.webservices.rest.service.impl.DefaultSystemMailTemplates;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.number.Base64Encoder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

import org.json.JSONException;
import org.slf4j.Logger;

import static com.fennoza.protocol.security.access_control.rbac.RBACPrincipal.SYSTEM;

/**
 * Has only static members and keeps no state of its own; every read and write goes through the
 * DAOs, services and providers passed to upgrade().
 */
public class Upgrade {

    private static final Logger logger = Slf4jLoggerManager.getSystemLogger();
    /**
     * Legacy server-setting keys. upgradeClientSecurityPolicy reads these three and then deletes
     * them.
     */
    private static final String SINGLE_SIGN_IN_MODE = "single_sign_in_mode";
    private static final String NUM_FAILED_LOGINS_FOR_LOCKOUT = "num_failed_logins_for_lockout";
    private static final String DEFAULT_VIEWER_TIMEOUT = "default_viewer_timeout";
    /**
     * Password setting keys shared by both password-policy steps; see upgradeClientPasswordPolicy
     * for which step deletes which key.
     */
    public static final String PASSWORD_REQUIRES_NUMBER = "password_requires_number";
    public static final String PASSWORD_REQUIRES_UPPER_CASE = "password_requires_upper_case";
    public static final String PASSWORD_REQUIRES_NON_ALPHA = "password_requires_non_alpha";
    public static final String PASSWORD_REUSE_PERIOD = "password_reuse_period";
    public static final String PASSWORD_EXPIRY_PERIOD = "password_expiry_period";
    public static final String PASSWORD_MINIMUM_LENGTH = "password_minimum_length";
    /**
     * Each UUID is a marker given to upgradeDAO.isSet and upgradeDAO.set; once it is recorded,
     * upgrade() skips the matching step. Changing a value here makes that step run again on the
     * next call.
     */
    private static final UUID UPGRADE_CLIENT_SECURITY_POLICY = UUID.fromString("6d7bde57-fbc0-4520-bff7-8b6e90659837");
    private static final UUID UPGRADE_CLIENT_PASSWORD_POLICY = UUID.fromString("1073ab89-5837-49cc-bb32-8f10e182a241");
    private static final UUID UPGRADE_ENCODER_PASSWORD_POLICY = UUID.fromString("54ec3e03-e342-41e8-8b16-941cfe3eca0b");
    private static final UUID UPGRADE_PASSWORD_HISTORY = UUID.fromString("f39627f4-9fdf-4473-bf3f-54651077f95c");
    private static final UUID UPGRADE_ALARM_META_RULE_TO_SCHEDULE = UUID.fromString("4e705206-74b2-4f75-910c-79c88d73344e");
    private static final UUID FIX_POLICY_METADATA = UUID.fromString("0946b515-ed84-4435-8222-9a586b7be68d");
    private static final UUID CREATE_DEFAULT_STREAMS = UUID.fromString("a181f3e7-cdee-44f6-86ca-883c40001f68");
    private static final UUID CREATE_SERVER_ENCRYPTION_PACK_ID = UUID.fromString("709e8371-8ece-42a6-a0e8-a31dbaf6da88");
    private static final UUID ADD_DEFAULT_SYSTEM_MAIL_TEMPLATES = UUID.fromString("fd12207e-6a41-484b-8c3d-4c8cd9d8a6a9");
    private static final UUID ADD_EMAIL_TO_USER_PRINCIPAL = UUID.fromString("4fee670a-fc08-4254-a40b-f3d8661b6c54");
    private static final UUID ADD_TYPE_TO_PASSWORD_RESET_TOKENS = UUID.fromString("e4e93b03-2997-48c5-8ff5-309be3b9d0f1");
    private static final UUID CHANGE_SERVER_ADMINS_TO_DOMAIN_MONITOR = UUID.fromString("9810c067-7b0a-4b50-a467-f83ff5a59964");


    /**
     * Runs the steps in the order written, checking each marker first. A step that logs and
     * returns without recording its marker is tried again on the next call. The client password
     * step must come before the encoder password step: the encoder step deletes the shared
     * password keys, so reversing the order would leave the client policy with defaults. An
     * exception that escapes a step, for example from createDefaultStreamsForExisting, which
     * catches nothing, ends this method early, and the steps after it wait for a later call.
     */
    public static void upgrade(PolicyManager policyManager,
                               ServerSettingDAO serverSettingDAO,
                               UpgradeDAO upgradeDAO,
                               PasswordHistoryDAO passwordHistoryDAO,
                               String token,
                               PrincipalManagementProvider principalManagementProvider,
                               StreamService streamService,
                               MailTemplatesService mailTemplatesService,
                               UserConfigurationManager userConfigurationManager,
                               UserSettingsDAO userSettingsDAO,
                               AccessControlProvider accessControlProvider) {

        if (!upgradeDAO.isSet(UPGRADE_CLIENT_SECURITY_POLICY)){
            upgradeClientSecurityPolicy(serverSettingDAO, policyManager, upgradeDAO);
        }

        if (!upgradeDAO.isSet(UPGRADE_CLIENT_PASSWORD_POLICY)){
            upgradeClientPasswordPolicy(serverSettingDAO, policyManager, upgradeDAO);
        }

        if (!upgradeDAO.isSet(UPGRADE_ENCODER_PASSWORD_POLICY)){
            upgradeEncoderPasswordPolicy(serverSettingDAO, policyManager, upgradeDAO);
        }

        if (!upgradeDAO.isSet(UPGRADE_PASSWORD_HISTORY)){
            upgradePasswordHistoryDAO(passwordHistoryDAO, upgradeDAO);
        }
        // This step and fixPolicyMetadata record their marker before doing any work, so each runs
        // at most once even if its conversion fails part-way.
        if (!upgradeDAO.isSet(UPGRADE_ALARM_META_RULE_TO_SCHEDULE)) {
            upgradeAlarmMetaRuleToSchedule(token, upgradeDAO, principalManagementProvider);
        }

        if (!upgradeDAO.isSet(FIX_POLICY_METADATA)) {
            fixPolicyMetadata(token, upgradeDAO);
        }

        if (!upgradeDAO.isSet(CREATE_DEFAULT_STREAMS)) {
            createDefaultStreamsForExisting(principalManagementProvider, streamService, upgradeDAO);
        }

        if (!upgradeDAO.isSet(CREATE_SERVER_ENCRYPTION_PACK_ID)) {
            createServerEncryptionPackId(serverSettingDAO, upgradeDAO);
        }

        if (!upgradeDAO.isSet(ADD_DEFAULT_SYSTEM_MAIL_TEMPLATES)) {
            addDefaultSystemMailTemplates(mailTemplatesService, upgradeDAO);
        }

        if (!upgradeDAO.isSet(ADD_EMAIL_TO_USER_PRINCIPAL)) {
            addEmailToUserPrincipal(token, principalManagementProvider, userConfigurationManager, upgradeDAO);
        }

        if (!upgradeDAO.isSet(ADD_TYPE_TO_PASSWORD_RESET_TOKENS)) {
            addTypeToPasswordResetTokens(userSettingsDAO, principalManagementProvider, upgradeDAO);
        }

        if (!upgradeDAO.isSet(CHANGE_SERVER_ADMINS_TO_DOMAIN_MONITOR)) {
            changeServerAdminsToDomainMonitor(upgradeDAO, accessControlProvider);
        }
    }

    /**
     * Builds a system-scope client security policy from three legacy settings, then adds and
     * activates it. Each setting is read and deleted in its own try, so one failed read leaves
     * that value at its default (false or 0) without affecting the other two.
     */
    private static void upgradeClientSecurityPolicy(ServerSettingDAO serverSettingDAO, PolicyManager policyManager, UpgradeDAO upgradeDAO) {
        boolean singleSignIn = false;
        try {
            // Boolean.parseBoolean returns true only for "true" in any letter case; any other
            // text, or a missing setting, gives false, so only SQLException can reach the catch.
            singleSignIn = serverSettingDAO.get(SINGLE_SIGN_IN_MODE).map(Boolean::parseBoolean).orElse(false);
            // Deletion is reached only when the read succeeded, so a setting that failed to parse
            // stays in the table.
            serverSettingDAO.delete(SINGLE_SIGN_IN_MODE);
        } catch (SQLException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", SINGLE_SIGN_IN_MODE, e);
        }

        long failedLoginsForLockout = 0;
        try {
            // The parsed Integer is narrowed to int and widened to long. For example, "3" gives
            // element value 3, while "abc" makes parseInt throw inside map, which skips the delete
            // and keeps 0.
            failedLoginsForLockout = (int)serverSettingDAO.get(NUM_FAILED_LOGINS_FOR_LOCKOUT).map(Integer::parseInt).orElse(0);
            serverSettingDAO.delete(NUM_FAILED_LOGINS_FOR_LOCKOUT);
        } catch (SQLException | NumberFormatException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", NUM_FAILED_LOGINS_FOR_LOCKOUT, e);
        }

        long viewerTimeout = 0;
        try {
            viewerTimeout = (int)serverSettingDAO.get(DEFAULT_VIEWER_TIMEOUT).map(Integer::parseInt).orElse(0);
            serverSettingDAO.delete(DEFAULT_VIEWER_TIMEOUT);
        } catch (SQLException | NumberFormatException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", DEFAULT_VIEWER_TIMEOUT, e);
        }

        // The scope is the SYSTEM principal, and the same id is passed to activatePolicy below, so
        // the policy applies at system level.
        Policy policy = new Policy();
        ScopeInfo scopeInfo = new ScopeInfo();
        scopeInfo.setId(SYSTEM.uuid);
        scopeInfo.setName(SYSTEM.getName());
        scopeInfo.setType(SYSTEM.getType());
        policy.setScope(scopeInfo);
        policy.setType(PolicyType.CLIENT_SECURITY_POLICY);
        policy.setName("default system level client security policy");
        policy.setDescription("default");

        // Element keys are the policy's own names, not the server-setting keys; for example
        // "single_sign_in_mode" becomes "single_signin".
        final Map<String, PolicyElement> elements = new HashMap<>();
        elements.put("single_signin", new PolicyElement(singleSignIn, ConfigurationDataType.BOOLEAN, false));
        elements.put("account_lock_out_on_failed_login", new PolicyElement(failedLoginsForLockout, ConfigurationDataType.NUMBER, false));
        elements.put("viewer_timeout", new PolicyElement(viewerTimeout, ConfigurationDataType.NUMBER, false));

        policy.setElements(elements);

        try {
            Policy addedPolicy = policyManager.addPolicy(policy);
            // The marker is recorded only after both add and activate succeed. Any exception from
            // either one is logged, and the whole step is retried on the next upgrade() call.
            policyManager.activatePolicy(addedPolicy.getType(), addedPolicy.getId(), SYSTEM.uuid);
            upgradeDAO.set(UPGRADE_CLIENT_SECURITY_POLICY);
        } catch (Exception e) {
            logger.warn("Exception while trying to set the default upgrade policy for  {}", PolicyType.CLIENT_SECURITY_POLICY, e );
        }
    }

    /**
     * Builds the system-scope client password policy. The three boolean requirements and the
     * minimum length are read but not deleted, because upgradeEncoderPasswordPolicy reads the same
     * keys next and deletes them. The reuse and expiry periods belong only to this policy, so this
     * step deletes them.
     */
    private static void upgradeClientPasswordPolicy(ServerSettingDAO serverSettingDAO, PolicyManager policyManager,
                                                    UpgradeDAO upgradeDAO) {

        boolean numbersIncluded = false;
        try {
            // A missing setting or any text other than "true" gives false; only a database error
            // is logged.
            numbersIncluded = serverSettingDAO.get(PASSWORD_REQUIRES_NUMBER).map(Boolean::parseBoolean).orElse(false);
        } catch (SQLException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", PASSWORD_REQUIRES_NUMBER, e);
        }

        boolean upperCaseIncluded = false;
        try {
            upperCaseIncluded = serverSettingDAO.get(PASSWORD_REQUIRES_UPPER_CASE).map(Boolean::parseBoolean).orElse(false);
        } catch (SQLException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", PASSWORD_REQUIRES_UPPER_CASE, e);
        }

        boolean nonAlphaIncluded = false;
        try {
            nonAlphaIncluded = serverSettingDAO.get(PASSWORD_REQUIRES_NON_ALPHA).map(Boolean::parseBoolean).orElse(false);
        } catch (SQLException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", PASSWORD_REQUIRES_NON_ALPHA, e);
        }

        // Reuse Period 0
        long reusePeriod = 0;
        try {
            // Reuse and expiry are deleted here because the encoder policy has no such elements. A
            // missing setting gives 0, and a non-numeric one keeps 0 and stays in the table.
            reusePeriod = (int)serverSettingDAO.get(PASSWORD_REUSE_PERIOD).map(Integer::parseInt).orElse(0);
            serverSettingDAO.delete(PASSWORD_REUSE_PERIOD);
        } catch (SQLException | NumberFormatException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", PASSWORD_REUSE_PERIOD, e);
        }

        // Expiry Period 0
        long expiryPeriod = 0;
        try {
            expiryPeriod = (int)serverSettingDAO.get(PASSWORD_EXPIRY_PERIOD).map(Integer::parseInt).orElse(0);
            serverSettingDAO.delete(PASSWORD_EXPIRY_PERIOD);
        } catch (SQLException | NumberFormatException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", PASSWORD_EXPIRY_PERIOD, e);
        }

        // Minimum length 5
        long minimumLength = 5;
        try {
            // Defaults to 5 when the setting is missing or not an integer; for example "8" gives
            // 8, and "eight" keeps 5 and logs a warning. Deletion is left to the encoder step.
            minimumLength = (int)serverSettingDAO.get(PASSWORD_MINIMUM_LENGTH).map(Integer::parseInt).orElse(5);
        } catch (SQLException | NumberFormatException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", PASSWORD_MINIMUM_LENGTH, e);
        }

        Policy policy = new Policy();
        ScopeInfo scopeInfo = new ScopeInfo();
        scopeInfo.setId(SYSTEM.uuid);
        scopeInfo.setName(SYSTEM.getName());
        scopeInfo.setType(SYSTEM.getType());
        policy.setScope(scopeInfo);
        policy.setType(PolicyType.CLIENT_PASSWORD_POLICY);
        policy.setName("default system level client password policy");
        policy.setDescription("default");

        final Map<String, PolicyElement> elements = new HashMap<>();
        elements.put("password_requires_number", new PolicyElement(numbersIncluded, ConfigurationDataType.BOOLEAN, false));
        elements.put("password_requires_uppercase", new PolicyElement(upperCaseIncluded, ConfigurationDataType.BOOLEAN, false));
        elements.put("password_requires_nonalpha", new PolicyElement(nonAlphaIncluded, ConfigurationDataType.BOOLEAN, false));
        elements.put("password_reuse_period", new PolicyElement(reusePeriod, ConfigurationDataType.NUMBER, false));
        elements.put("password_expiry_period", new PolicyElement(expiryPeriod, ConfigurationDataType.NUMBER, false));
        elements.put("password_min_length", new PolicyElement(minimumLength, ConfigurationDataType.NUMBER, false));

        policy.setElements(elements);

        try {
            Policy addedPolicy = policyManager.addPolicy(policy);
            policyManager.activatePolicy(addedPolicy.getType(), addedPolicy.getId(), SYSTEM.uuid);
            upgradeDAO.set(UPGRADE_CLIENT_PASSWORD_POLICY);
        } catch (Exception e) {
            logger.warn("Exception while trying to set the default upgrade policy for  {}", PolicyType.CLIENT_PASSWORD_POLICY, e );
        }
    }

    /**
     * Builds the system-scope encoder password policy from the same requirement and minimum-length
     * settings as the client step, deleting each one after a successful read. Running after the
     * client step, it sees the same stored values; the settings are gone once it completes.
     */
    private static void upgradeEncoderPasswordPolicy(ServerSettingDAO serverSettingDAO,
            PolicyManager policyManager, UpgradeDAO upgradeDAO) {

        boolean numbersIncluded = false;
        try {
            numbersIncluded = serverSettingDAO.get(PASSWORD_REQUIRES_NUMBER).map(Boolean::parseBoolean).orElse(false);
            serverSettingDAO.delete(PASSWORD_REQUIRES_NUMBER);
        } catch (SQLException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", PASSWORD_REQUIRES_NUMBER, e);
        }

        boolean upperCaseIncluded = false;
        try {
            upperCaseIncluded = serverSettingDAO.get(PASSWORD_REQUIRES_UPPER_CASE).map(Boolean::parseBoolean).orElse(false);
            serverSettingDAO.delete(PASSWORD_REQUIRES_UPPER_CASE);
        } catch (SQLException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", PASSWORD_REQUIRES_UPPER_CASE, e);
        }

        boolean nonAlphaIncluded = false;
        try {
            nonAlphaIncluded = serverSettingDAO.get(PASSWORD_REQUIRES_NON_ALPHA).map(Boolean::parseBoolean).orElse(false);
            serverSettingDAO.delete(PASSWORD_REQUIRES_NON_ALPHA);
        } catch (SQLException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", PASSWORD_REQUIRES_NON_ALPHA, e);
        }

        // Minimum length 5
        long minimumLength = 5;
        try {
            // Same default of 5 as the client policy, so when the setting is missing or malformed
            // both policies get a minimum length of 5.
            minimumLength = (int)serverSettingDAO.get(PASSWORD_MINIMUM_LENGTH).map(Integer::parseInt).orElse(5);
            serverSettingDAO.delete(PASSWORD_MINIMUM_LENGTH);
        } catch (SQLException | NumberFormatException e) {
            logger.warn("Exception while trying to retrieve existing setting for {}", PASSWORD_MINIMUM_LENGTH, e);
        }

        Policy policy = new Policy();
        ScopeInfo scopeInfo = new ScopeInfo();
        scopeInfo.setId(SYSTEM.uuid);
        scopeInfo.setName(SYSTEM.getName());
        scopeInfo.setType(SYSTEM.getType());
        policy.setScope(scopeInfo);
        policy.setType(PolicyType.ENCODER_PASSWORD_POLICY);
        policy.setName("default system level encoder password policy");
        policy.setDescription("default");

        final Map<String, PolicyElement> elements = new HashMap<>();
        elements.put("password_requires_number", new PolicyElement(numbersIncluded, ConfigurationDataType.BOOLEAN, false));
        elements.put("password_requires_uppercase", new PolicyElement(upperCaseIncluded, ConfigurationDataType.BOOLEAN, false));
        elements.put("password_requires_nonalpha", new PolicyElement(nonAlphaIncluded, ConfigurationDataType.BOOLEAN, false));
        elements.put("password_min_length", new PolicyElement(minimumLength, ConfigurationDataType.NUMBER, false));

        policy.setElements(elements);

        try {
            Policy addedPolicy = policyManager.addPolicy(policy);
            policyManager.activatePolicy(addedPolicy.getType(), addedPolicy.getId(), SYSTEM.uuid);
            upgradeDAO.set(UPGRADE_ENCODER_PASSWORD_POLICY);
        } catch (Exception e) {
            logger.warn("Exception while trying to set the default upgrade policy for  {}", PolicyType.CLIENT_PASSWORD_POLICY, e );
        }
    }

    /**
     * The marker is recorded only if the history table upgrade returns without a SQLException;
     * otherwise the step runs again next time.
     */
    private static void upgradePasswordHistoryDAO(PasswordHistoryDAO passwordHistoryDAO, UpgradeDAO upgradeDAO) {
        try {
            passwordHistoryDAO.upgrade();
            upgradeDAO.set(UPGRADE_PASSWORD_HISTORY);
        } catch (SQLException e) {
            logger.warn("Exception while trying to upgrade the password history table", e);
        }
    }

    /**
     * Finds every alarm rule in "cams_config" that has a SCHEDULE event, converts it into a
     * ScheduleActionAlarm document of type "encoder_schedule_action", and removes the original.
     * Rules without a schedule event are left untouched.
     */
    private static void upgradeAlarmMetaRuleToSchedule(String token, UpgradeDAO upgradeDAO, PrincipalManagementProvider principalManagementProvider) {
        upgradeDAO.set(UPGRADE_ALARM_META_RULE_TO_SCHEDULE);
        EncoderAlarmsFormatConverter converter = new EncoderAlarmsFormatConverter(principalManagementProvider);
        // Both clients use the same "configdb_url_prefix" property and differ only in the document
        // class they map to.
        ConfigDbClient<AlarmMetaRule> alarmRuleClient = new ConfigDbClient<>(Configuration.getProperty("configdb_url_prefix"), AlarmMetaRule.class);
        ConfigDbClient<ScheduleActionAlarm> scheduleClient = new ConfigDbClient<>(Configuration.getProperty("configdb_url_prefix"), ScheduleActionAlarm.class);

        try {
            List<DocumentInfo> alarms = alarmRuleClient.listConfig("cams_config", token);
            alarms.forEach(documentInfo -> {
                try {
                    // Per-document failures (document, JSON or conversion errors) are caught
                    // inside the lambda, so one bad rule is logged and the rest are still
                    // processed. Other runtime exceptions escape forEach to the outer catch and
                    // stop the loop.
                    Document<AlarmMetaRule> documentToProcess = alarmRuleClient.findDocument(documentInfo, token);
                    AlarmMetaRule alarmMetaRule = documentToProcess.getDocumentContent();
                    if (isScheduleAlarm(alarmMetaRule)) {
                        ScheduledActionConversionResult result = converter.toScheduledAction(documentToProcess.getDocumentContent(), documentToProcess.getMetadata());
                        // The old alarm rule is deleted only after the converted document is saved.
                        Document<ScheduleActionAlarm> documentToSave = new Document<>();
                        DocumentInfo newDocumentInfo = new DocumentInfo();
                        // The new document id is the converted alarm's own id, so the saved
                        // schedule action and its content share one identifier.
                        newDocumentInfo.setDocumentId(result.getScheduleActionAlarm().getId().toString());
                        newDocumentInfo.setType("encoder_schedule_action");
                        documentToSave.setDocumentInfo(newDocumentInfo);
                        documentToSave.setMetadata(result.getMetadata());
                        documentToSave.setDocumentContent(result.getScheduleActionAlarm());
                        scheduleClient.save(documentToSave, token);
                        alarmRuleClient.delete(documentInfo, token);
                    }
                } catch (DocumentException | JSONException | FormatConverterException e) {
                    logger.warn("Failed to convert alarm rule to schedule rule", e);
                }
            });
        } catch (Exception e) {
            logger.warn("Exception while trying to upgrade alarm meta rules to scheduled alarm rules", e);
        }
    }

    /**
     * Gives every user who holds the MEMBER role at system scope the DOMAIN_MEMBER role, then
     * revokes MEMBER from the same set. If either role is missing, the RuntimeException is caught
     * with everything else, no change is made, and the marker stays unset.
     */
    private static void changeServerAdminsToDomainMonitor(UpgradeDAO upgradeDAO, AccessControlProvider accessControlProvider) {
        try {
            Role domainMonitor = accessControlProvider.getRole(BuiltInRoles.DOMAIN_MEMBER.getUUID()).
                    orElseThrow(() -> new RuntimeException("Can't find domain member role."));

            Role domainAdministrator = accessControlProvider.getRole(BuiltInRoles.MEMBER.getUUID()).
                    orElseThrow(() -> new RuntimeException("Can't find member role."));

            // Only User principals with the role at the SYSTEM scope are selected. An empty set
            // still goes through grant and revoke and then records the marker.
            Set<RBACPrincipal> serverAdmins = accessControlProvider.getPrincipalsWithRole(BuiltInRoles.MEMBER.getUUID(),
                    PrincipalType.User, SYSTEM);

            // The grant comes before the revoke, so a failure between the two leaves users holding
            // both roles rather than neither.
            accessControlProvider.grant(Collections.singleton(domainMonitor), serverAdmins, SYSTEM);

            accessControlProvider.revoke(Collections.singleton(domainAdministrator), serverAdmins, SYSTEM, false);

            upgradeDAO.set(CHANGE_SERVER_ADMINS_TO_DOMAIN_MONITOR);
        } catch (Exception e) {
            logger.warn("Exception while trying to upgrade alarm meta rules to scheduled alarm rules", e);
        }
    }

    /**
     * True when at least one event's type equals the SCHEDULE category's string form; a rule with
     * an empty event list gives false.
     */
    private static boolean isScheduleAlarm(AlarmMetaRule alarmMetaRule) {
        return alarmMetaRule.getEvents().getEventList().stream().anyMatch(e ->  SystemEventCategory.SCHEDULE.toString().equals(e.getType()));
    }

    /**
     * Rewrites the "policyScope" metadata of stored policies whose value begins with ScopeInfo's
     * fully qualified class name, replacing it with the policy's scope id. Each document is
     * handled in its own try, so one failure is logged and the loop continues; listConfig itself
     * is not wrapped in a try.
     */
    private static void fixPolicyMetadata(String token, UpgradeDAO upgradeDAO) {
        upgradeDAO.set(FIX_POLICY_METADATA);
        ConfigDbClient<Policy> policyClient = new ConfigDbClient<>(Configuration.getProperty("configdb_url_prefix"), Policy.class);
        List<DocumentInfo> policies = policyClient.listConfig("policy_config", token);
        policies.forEach(documentInfo -> {
            try {
                Document<Policy> documentToProcess = policyClient.findDocument(documentInfo, token);
                // A missing key gives "", which fails the prefix test, so such documents are left
                // unchanged.
                String metadata = documentToProcess.getMetadata().optString("policyScope", "");
                // Lowercasing the stored value and comparing it to an all-lowercase prefix makes
                // the match case-insensitive.
                if (metadata.toLowerCase().startsWith("com.fennoza.server.webservices.rest.model.policies.scopeinfo")){
                    // The new value is the scope's UUID string taken from the policy content,
                    // written back into the same document's metadata before saving.
                    documentToProcess.getMetadata().put("policyScope", documentToProcess.getDocumentContent().getScope().getId().toString());
                    policyClient.save(documentToProcess, token);
                }
            } catch (Exception e) {
                logger.warn("Exception while trying tofix policy metadata", e);
            }
        });
    }

    /**
     * Creates default streams for every Encoder principal, one call per encoder. Nothing here
     * catches exceptions, so the marker is recorded only after every encoder has been processed.
     */
    private static void createDefaultStreamsForExisting(PrincipalManagementProvider principalManagementProvider, StreamService streamService, UpgradeDAO upgradeDAO) {
        principalManagementProvider.getAllPrincipals(PrincipalType.Encoder).forEach(streamService::createDefaultForEncoder);
        upgradeDAO.set(CREATE_DEFAULT_STREAMS);
    }

    /**
     * Creates the encryption pack id only when none is stored. The marker is recorded in both
     * cases, unless a database error occurs or SHA1 is unavailable.
     */
    private static void createServerEncryptionPackId(ServerSettingDAO serverSettingDAO, UpgradeDAO upgradeDAO) {
        try {
            String serverName = serverSettingDAO.getServerEncryptionPackId();
            if (serverName == null) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                // The id is the SHA1 digest of the "server_name" property's bytes, taken in the
                // platform default charset and then Base64-encoded, so the same server name always
                // gives the same id.
                String encryptionId = new Base64Encoder().encode(sha1.digest(Configuration.getProperty("server_name").getBytes()));
                serverSettingDAO.setServerEncryptionId(encryptionId);
            }
            upgradeDAO.set(CREATE_SERVER_ENCRYPTION_PACK_ID);
        } catch (SQLException | NoSuchAlgorithmException e) {
            logger.warn("Exception while trying create the server encryption pack id", e);
        }
    }

    /**
     * Adds the three default templates in order. If any add throws, the marker stays unset, and on
     * the next call all three are added again, including any that had already succeeded.
     */
    private static void addDefaultSystemMailTemplates(MailTemplatesService mailTemplatesService, UpgradeDAO upgradeDAO) {
        try {
            mailTemplatesService.add(DefaultSystemMailTemplates.defaultSystemNewUserTemplate(), DefaultSystemMailTemplates.SYSTEM_NEW_USER_TEMPLATE);
            mailTemplatesService.add(DefaultSystemMailTemplates.defaultSystemPasswordResetTemplate(), DefaultSystemMailTemplates.SYSTEM_PASSWORD_RESET_TEMPLATE);
            mailTemplatesService.add(DefaultSystemMailTemplates.defaultSystemEmailChangedTemplate(), DefaultSystemMailTemplates.SYSTEM_EMAIL_CHANGED_TEMPLATE);
            upgradeDAO.set(ADD_DEFAULT_SYSTEM_MAIL_TEMPLATES);
        } catch (Exception e) {
            logger.warn("Exception while trying to set the default system email templates", e);
        }
    }

    /**
     * Copies the first comma-separated email address from each user's configuration into that
     * user's principal. A failed update for one user is logged and skipped, and the marker is
     * recorded after the loop whatever the per-user results.
     */
    private static void addEmailToUserPrincipal(String token, PrincipalManagementProvider principalManagementProvider, UserConfigurationManager userConfigurationManager, UpgradeDAO upgradeDAO) {
        SortedSet<RBACPrincipal> users = principalManagementProvider.getAllPrincipals(PrincipalType.User);
        for(RBACPrincipal p : users) {

            String emailAddresses = userConfigurationManager.getEmailAddresses(p.getUuid().toString(), token);
            // String.split never returns an empty array for a non-null string, so the check below
            // always passes. For "a@x,b@y" the first element is "a@x"; an empty string yields a
            // single empty element, which is then used as the email.
            final String[] split = emailAddresses.split(",");

            if (split.length > 0) {
                RBACPrincipal updated = p.withEmail(split[0]);
                try {
                    principalManagementProvider.updatePrincipal(updated);
                } catch (RBACModificationFailureException e) {
                    logger.warn("Failed to set email address for {} during upgrade", updated.getName(), e);
                }
            }
        }
        upgradeDAO.set(ADD_EMAIL_TO_USER_PRINCIPAL);
    }


    /**
     * For each user, reads the "INITIAL_TOKENS" and "SECOND_TOKENS" settings as JSON lists of
     * objects and adds a token type to each entry. A parse or read failure for one user is logged
     * and the loop continues; the marker is recorded after all users regardless.
     */
    private static void addTypeToPasswordResetTokens(UserSettingsDAO userSettingsDAO, PrincipalManagementProvider principalManagementProvider, UpgradeDAO upgradeDAO) {
        ObjectMapper mapper = new ObjectMapper();
        SortedSet<RBACPrincipal> users = principalManagementProvider.getAllPrincipals(PrincipalType.User);
        for(RBACPrincipal p : users) {
            try {
                String initialTokens = userSettingsDAO.getSetting(p.getUuid(), "INITIAL_TOKENS");
                // A missing setting is skipped. The literal JSON text "null" parses to a null
                // list, which updateTokens ignores.
                if (initialTokens != null) {
                    updateTokens(mapper.readValue(initialTokens, new TypeReference<List<Map<String, Object>>>(){}), p, userSettingsDAO, mapper, "INITIAL_TOKENS", TokenType.INITIAL_NEW_USER.name());
                }

                String secondTokens = userSettingsDAO.getSetting(p.getUuid(), "SECOND_TOKENS");
                if (secondTokens != null) {
                    updateTokens(mapper.readValue(secondTokens, new TypeReference<List<Map<String, Object>>>(){}), p, userSettingsDAO, mapper, "SECOND_TOKENS", TokenType.SECONDARY.name());
                }
            } catch (IOException e) {
                logger.warn("Failed to upgrade reset tokens for {}", p.getName());
            }
        }
        upgradeDAO.set(ADD_TYPE_TO_PASSWORD_RESET_TOKENS);
    }

    /**
     * Adds tokenType to each map that lacks it, then writes the whole list back under the same
     * setting name. For example, [{"token":"x"}] under INITIAL_TOKENS becomes
     * [{"token":"x","tokenType":"INITIAL_NEW_USER"}], and an existing tokenType is kept.
     */
    private static void updateTokens(List<Map<String, Object>> tokensMapList, RBACPrincipal p, UserSettingsDAO userSettingsDAO, ObjectMapper mapper, String tokenList, String tokenType) {
        if (tokensMapList != null) {
            try {
                for (Map<String, Object> token : tokensMapList) {
                    if (!token.containsKey("tokenType")) {
                        token.put("tokenType", tokenType);
                    }
                }

                // The maps are changed in place and then serialized again; a store result other
                // than 1 is only logged, so the user's tokens may stay in their earlier form.
                long storeResult = userSettingsDAO.addSetting(p.getUuid(), tokenList, mapper.writeValueAsString(tokensMapList), true);
                if (storeResult != 1) {
                    logger.warn("Failed to upgrade reset tokens for {}", p.getName());
                }
            } catch (JsonProcessingException e) {
                logger.warn("Failed to upgrade reset tokens for {}", p.getName());
            }
        }
    }
}
