/*
 * Builds the CAMS rules for a user-defined AlarmRule, producing one CamsRule per notification
 * whose type is tvi, email, sms or webhook; other types are logged and skipped. Each rule's config
 * holds one AndMatcher per event and a single NotificationAction built from the notification's
 * params. The rule type and the config shape both depend on whether the rule has more than one
 * event, and the multi-event case adds timing fields. validate checks the same required params but
 * rejects unknown notification types, whereas generate skips them. Encoders are resolved through
 * the principal provider and narrowed to the rule's primary domain.
 */
package com.fennoza.server.configuration.encoder.alarms;

import static com.fennoza.server.configuration.encoder.alarms.AlarmConfigurationException.Reason.BAD_PARAMETER;
import static com.fennoza.server.configuration.encoder.alarms.AlarmConfigurationException.Reason.MISSING_PARAMETER;
import static com.fennoza.server.configuration.encoder.alarms.AlarmConfigurationException.Reason.UNKNOWN_NOTIFICATION_TYPE;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmRule;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmSystemEvent;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsAction;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsActionMetaData;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsConfig;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsEncoderInfo;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsEventMatcher;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsMatcher;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsRule;
import com.fennoza.server.configuration.encoder.alarms.beans.Notification;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * Generates the CAMS rules from an alarm rule defined by the user.
 */
public class CamsRulesGenerator {
    /**
     * Source of the RBAC principals used to resolve the rule's domain and encoders for the action
     * metadata.
     */
    private PrincipalManagementProvider principalManagementProvider;

    public CamsRulesGenerator(PrincipalManagementProvider principalManagementProvider) {
        this.principalManagementProvider = principalManagementProvider;
    }

    /**
     * Returns an empty list when there are no notifications or none are supported. Missing params
     * raise AlarmConfigurationException, and a rule id or domain that is not a UUID fails in
     * UUID.fromString.
     */
    public List<CamsRule> generate(AlarmRule alarmRule) throws AlarmConfigurationException {
        List<CamsRule> camsRules = new ArrayList<>();

        for (Notification notification : alarmRule.getNotifications()) {
            String notificationType = notification.getType();

            if (!isSupportedConfigType(notificationType)) {
                Slf4jLoggerManager.getSystemLogger().warn("unsupported config type: {}", notificationType);
                continue;
            }

            // Every notification of the same alarm rule shares this name. Example: name "Door" and
            // id "42" give "Door_camsid:42".
            String ruleName = alarmRule.getName() + "_camsid:" + alarmRule.getId();
            CamsRule rule = new CamsRule();
            // The id comes from the notification, so each notification maps to its own CAMS rule;
            // the sync handler keys its statuses by this id.
            rule.setId(notification.getCamsRuleId());
            rule.setTriggerType("SystemEvent");
            rule.setType(getRuleType(alarmRule));
            rule.setName(ruleName);
            rule.setEnabled(true);
            rule.setConfig(createConfig(alarmRule, notification));
            rule.setEncoders(alarmRule.getEncoders());
            rule.setDomains(alarmRule.getDomains().stream().map(UUID::fromString).collect(Collectors.toList()));
            rule.setMetaRuleId(UUID.fromString(alarmRule.getId()));

            camsRules.add(rule);
        }
        return camsRules;
    }

    /**
     * notificationType is fixed at 1. The optional device and stream params are converted via
     * toString into UUIDs, and any value that is not a UUID string throws
     * IllegalArgumentException.
     */
    private static CamsActionMetaData buildMetaData(AlarmRule alarmRule, Notification notification, List<CamsEncoderInfo> encoderInfos) {
        CamsActionMetaData metaData = new CamsActionMetaData();
        metaData.setRuleId(alarmRule.getId());
        metaData.setNotificationType(1);
        metaData.setServerUUID(com.fennoza.server.UUID.getServerUUID());
        metaData.setServerName(Configuration.getProperty("server_name"));
        metaData.setEncoders(new HashSet<>(encoderInfos));

        notification.getParam("device")
                .ifPresent(o -> metaData.setDevice(UUID.fromString(o.toString())));

        notification.getParam("stream")
                .ifPresent(o -> metaData.setStream(UUID.fromString(o.toString())));
        return metaData;
    }

    /**
     * Zero or one event gives the single-event type; two or more give the multiple-events type.
     */
    private String getRuleType(AlarmRule alarmRule) {
        if (alarmRule.getEvents().getEvents().size() > 1) {
            return "MultipleEventsSingleActionRule";
        }

        return "SingleEventSingleActionRule";
    }

    /**
     * The rule type is computed the same way generate computes it, so the config shape always
     * matches the type set on the rule.
     */
    private CamsConfig createConfig(AlarmRule alarmRule, Notification notification) throws AlarmConfigurationException {
        String type = getRuleType(alarmRule);

        if (type.equals("SingleEventSingleActionRule")) {
            return createConfigForSingleEventSingleActionRule(alarmRule, notification);
        } else {
            return createConfigForMultipleEventsSingleActionRule(alarmRule, notification);
        }
    }

    private CamsConfig createConfigForSingleEventSingleActionRule(AlarmRule alarmRule, Notification notification) throws AlarmConfigurationException {
        CamsConfig config = new CamsConfig();
        config.setMatchers(createConfigMatchers(alarmRule));
        config.setAction(createConfigActions(alarmRule, notification));

        return config;
    }

    /**
     * Builds the single-event config, then copies the timing fields from the rule's events. Equal
     * values are accepted; for example, minPeriod 30 with period 20 throws BAD_PARAMETER.
     */
    @SneakyThrows
    private CamsConfig createConfigForMultipleEventsSingleActionRule(AlarmRule alarmRule, Notification notification) throws AlarmConfigurationException {
        CamsConfig config = createConfigForSingleEventSingleActionRule(alarmRule, notification);

        config.setPeriod(alarmRule.getEvents().getPeriod());
        config.setOrdered(alarmRule.getEvents().isOrdered());
        config.setStrictOrdered(alarmRule.getEvents().isStrictOrdered());
        config.setQuietPeriod(alarmRule.getEvents().getQuietPeriod());
        config.setMinPeriod(alarmRule.getEvents().getMinPeriod());
        if (config.getMinPeriod() > config.getPeriod()) {
            throw new AlarmConfigurationException(BAD_PARAMETER, "Minimum period cannot exceed the total period.");
        }
        return config;
    }

    /**
     * Produces one AndMatcher per event, each requiring the source encoder and the translated
     * type. Schedule events add event_schedule_id instead of the event params. Example: a SCHEDULE
     * event with encoderAlarmId 7 gets the matchers source, type SE_SCHEDULED_EVENT and
     * event_schedule_id "7".
     */
    private List<CamsMatcher> createConfigMatchers(AlarmRule alarmRule) throws AlarmConfigurationException {
        List<CamsMatcher> mainMatcher = new ArrayList<>();

        for (AlarmSystemEvent event : alarmRule.getEvents().getEvents()) {
            List<CamsEventMatcher> matchers = new ArrayList<>();
            // An unknown category throws BAD_PARAMETER here and aborts the whole generate call.
            String translatedEventType = CamsHelper.translateEventType(event.getCamsCategory(), event.getType());
            matchers.add(new CamsEventMatcher("SystemEventPropertyMatcher", "source", event.getEncoder()));
            matchers.add(new CamsEventMatcher("SystemEventPropertyMatcher", "type", translatedEventType));

            if (translatedEventType.equals(SystemEvent.SystemEventType.SE_SCHEDULED_EVENT.toString())) {
                matchers.add(new CamsEventMatcher("SystemEventPropertyMatcher", "event_schedule_id",
                        Integer.toString(event.getEncoderAlarmId())));
            } else {
                AlarmMetaRule.forEachParam(event.getParams(), (name, value) -> {
                    matchers.add(new CamsEventMatcher("SystemEventPropertyMatcher", name, value));
                });
            }

            CamsMatcher matcher = new CamsMatcher();
            matcher.setType("AndMatcher");
            matcher.setMatchers(matchers);
            mainMatcher.add(matcher);
        }

        return mainMatcher;
    }

    /**
     * Stops at the first notification that fails, and an unsupported type fails here even though
     * generate would skip it.
     */
    public void validate(AlarmRule alarmRule) throws AlarmConfigurationException {
        for (Notification notification : alarmRule.getNotifications()) {
            validateConfigActions(notification);
        }
    }

    /**
     * Checks only that the keys exist, so a key mapped to null still passes. content is required
     * for every type because createConfigActions always reads it.
     */
    @SneakyThrows
    private void validateConfigActions(Notification notification) throws AlarmConfigurationException {
        List<String> to = new ArrayList<>();
        assertPresent("content", notification.getParams());

        switch (notification.getType()) {
            // users and groups are merged, and together they must supply at least one entry. Their
            // values must be collections of strings, otherwise adding them throws
            // ClassCastException.
            case "tvi":
                notification.getParam("users")
                        .ifPresent(e -> to.addAll((Collection<? extends String>) e));
                notification.getParam("groups")
                        .ifPresent(e -> to.addAll((Collection<? extends String>) e));

                if (to.isEmpty()) {
                    throw new AlarmConfigurationException(MISSING_PARAMETER, "expected at least one user or group.");
                }

                assertPresent("subject", notification.getParams());
                assertPresent("initial_state", notification.getParams());
                break;

            case "sms":
                assertPresent("phone_number", notification.getParams());
                break;

            case "email":
                assertPresent("email_address", notification.getParams());
                assertPresent("subject", notification.getParams());
                break;

            case "webhook":
                assertPresent("url", notification.getParams());
                assertPresent("content_type", notification.getParams());
                assertPresent("certificate_check", notification.getParams());
                break;

            default:
                throw new AlarmConfigurationException(UNKNOWN_NOTIFICATION_TYPE, notification.getType());
        }
    }

    /**
     * Mirrors validateConfigActions but has no default branch, so any other type would leave the
     * recipient list empty; generate filters such types out before reaching here. getOrThrow's
     * result is cast to each setter's parameter type, so a param of the wrong type throws
     * ClassCastException.
     */
    @SneakyThrows
    private CamsAction createConfigActions(AlarmRule alarmRule, Notification notification) throws AlarmConfigurationException {
        CamsAction action = new CamsAction();
        List<String> to = new ArrayList<>();

        switch (notification.getType()) {
            case "tvi":
                notification.getParam("users")
                        .ifPresent(e -> to.addAll((Collection<? extends String>) e));
                notification.getParam("groups")
                        .ifPresent(e -> to.addAll((Collection<? extends String>) e));

                if (to.isEmpty()) {
                    throw new AlarmConfigurationException(MISSING_PARAMETER, "expected at least one user or group.");
                }

                action.setSubject(getOrThrow("subject", notification.getParams()));
                action.setInitialState(getOrThrow("initial_state", notification.getParams()));
                break;

            case "sms":
                to.add(getOrThrow("phone_number", notification.getParams()));
                break;

            case "email":
                to.add(getOrThrow("email_address", notification.getParams()));
                action.setSubject(getOrThrow("subject", notification.getParams()));
                break;

            case "webhook":
                to.add(getOrThrow("url", notification.getParams()));
                action.setContentType(getOrThrow("content_type", notification.getParams()));
                action.setCertificateCheck(getOrThrow("certificate_check", notification.getParams()));
                break;
        }

        // Only encoders that RBAC resolves and that pass the domain filter appear in the metadata.
        List<CamsEncoderInfo> encoders = encoderLookup(alarmRule).stream()
                .map(CamsEncoderInfo::new)
                .collect(Collectors.toList());

        action.setType("NotificationAction");
        action.setNotificationType(notification.getType());
        action.setToList(to);
        action.setContent(getOrThrow("content", notification.getParams()));
        action.setServerUuid(com.fennoza.server.UUID.getServerUUID());
        action.setMetaData(buildMetaData(alarmRule, notification, encoders));

        // The first resolved encoder becomes the default, using the input param or -1 when it is
        // absent. With no resolved encoders, neither default is set.
        if (encoders.size() > 0) {
            action.setDefaultEncoderUuid(encoders.get(0).getUuid());
            action.setDefaultEncoderInput((Integer) notification.getParams().getOrDefault("input", -1));
        }

        return action;
    }

    /**
     * Example: domains ["d1"], where d1 resolves to domain U. An encoder in U is kept, one in
     * another domain is dropped, and one RBAC does not know is dropped. If d1 does not resolve,
     * every known encoder is kept.
     */
    private List<RBACPrincipal> encoderLookup(AlarmRule rule) {
        // The first domain is the primary
        String domain = rule.getDomains().isEmpty() ? null : rule.getDomains().get(0);
        RBACPrincipal encoderDomain = null;
        if (domain != null) {
            encoderDomain = principalManagementProvider.getPrincipal(domain, PrincipalType.Domain).orElse(null);
        }
        UUID domainID = encoderDomain == null ? null : encoderDomain.getUuid();

        return rule.getEncoders().stream()
                // Get the encoder, if any from RBAC.
                .map(e -> principalManagementProvider.getPrincipal(e, PrincipalType.Encoder))
                // Remove blanks
                .filter(Optional::isPresent)
                .map(Optional::get)
                // if the primary domain is known, keep only the encoders in it, otherwise let through.
                .filter(e -> (domainID == null) || Objects.equals(e.getDomain(), domainID))
                .collect(Collectors.toList());
    }

    /**
     * The match is exact and case-sensitive, and null returns false.
     */
    public boolean isSupportedConfigType(String notificationType) {
        return "tvi".equals(notificationType)
                || "email".equals(notificationType)
                || "sms".equals(notificationType)
                || "webhook".equals(notificationType);
    }

    /**
     * Tests key presence only; neither the value nor its type is checked.
     */
    private static void assertPresent(String param, Map<String, Object> params) throws AlarmConfigurationException {
        if (!params.containsKey(param)) {
            throw new AlarmConfigurationException(MISSING_PARAMETER, "expected value for " + param);
        }
    }

    /**
     * The cast is unchecked, so a type mismatch only shows up where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getOrThrow(String param, Map<String, Object> params) throws AlarmConfigurationException {
        assertPresent(param, params);

        return (T) params.get(param);
    }
}
