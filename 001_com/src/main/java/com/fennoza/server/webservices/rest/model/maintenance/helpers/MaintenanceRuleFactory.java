package com.fennoza.server.webservices.rest.model.maintenance.helpers;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.encoder.alarms.AlarmsStoreManager;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.maintenance.CamsAction;
import com.fennoza.server.webservices.rest.model.maintenance.CamsConfig;
import com.fennoza.server.webservices.rest.model.maintenance.CamsMultiMatcher;
import com.fennoza.server.webservices.rest.model.maintenance.MaintenanceEventReceiver;
import com.fennoza.server.webservices.rest.model.maintenance.MaintenanceRule;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;

/**
 * Converts between WebApp maintenance event receivers and maintenance rules with CAMS matcher
 * configs. The reverse conversion relies on the matcher shapes built here.
 */
public class MaintenanceRuleFactory
{
    private static ObjectMapper objectMapper = new ObjectMapper();

    private final static String MAINTENANCE_RULE_NAME_PREFIX = "Maintenance Rule - ";

    /**
     * The $...$ placeholders are never replaced here; they pass through verbatim into subject and
     * content. In the webhook template, $EVENT:1:PARAMS$ is unquoted, so its replacement must be a
     * JSON value by itself.
     */
    private static final String MESSAGE_TEMPLATE = "Maintenance Alert - $ENCODER_NAME$ - $EVENT:1$";

    //@formatter:off
    private static final String WEB_HOOK_TEMPLATE = "{"
        +"\"text\": \"" + MESSAGE_TEMPLATE + "\","
        +"\"timestamp\": \"$TIMESTAMP$\","
        +"\"type\": \"$TYPE$\","
        +"\"encoder\": \"$ENCODER_NAME$\","
        +"\"domain\": \"$DOMAIN_NAME$\","
        +"\"ref\": \"$SHORT_ID$\","
        +"\"parameters\": $EVENT:1:PARAMS$}";
    //@formatter:on
    
    /**
     * <p>
     * Builds a maintenance rule from an event receiver and If domain is not <code>null</code>, the created rule will include
     * this domain as part of its domains
     * </p>
     *
     * @param rec
     *            an event receiver from the WebApp to base the rule on
     * @param domain
     *            the domain to include in the rule if any, <code>null</code> otherwise
     * @param keepId
     *            keep the rec's id if true, or update it with the rule's id on false
     *
     * @return A {@link MaintenanceRule} instance with the above data
     */
    public static MaintenanceRule build(MaintenanceEventReceiver rec, UUID domain, boolean keepId)
    {
        MaintenanceRule rule = new MaintenanceRule();
        // When keepId is false, a new random id is written back into rec, so the caller's receiver
        // is mutated to carry the rule's id.
        UUID id = keepId ? rec.getId() : UUID.randomUUID();
        if (!keepId)
        {
            rec.setId(id);
        }
        rule.setId(id);
        // Example: "Maintenance Rule - " followed by the rule's UUID.
        rule.setName(MAINTENANCE_RULE_NAME_PREFIX + id);
        // A null domain leaves the rule's domains at whatever MaintenanceRule holds by default.
        if (domain != null)
        {
            rule.setDomains(Collections.singletonList(domain));
        }
        rule.setEnabled(true);
        // Must run after the id is settled, because the config stores rec.getId() as "rule_id"
        // metadata.
        rule.setConfig(createCamsConfig(rec));
        return rule;
    }

    private static CamsConfig createCamsConfig(MaintenanceEventReceiver rec)
    {
        CamsConfig config;

        // Any rule type other than "include", even a misspelt one, produces an exclude rule. A
        // null rule type throws.
        if (rec.getRuleType().equals("include"))
        {
            config = createCamsConfigForIncludeRule(rec);
        }
        else // exclude rule
        {
            config = createCamsConfigForExcludeRule(rec);
        }
        
        String subject = "";
        String content = "";

        CamsAction action = new CamsAction();
        
        action.setNotificationType(rec.getType());
        action.addMetaData("rule_id", rec.getId());
        action.addMetaData("server_uuid", com.fennoza.server.UUID.getServerUUID());
        action.addMetaData("server_name", Configuration.getProperty("server_name"));
        // Exactly one recipient. The reverse conversion reads back only the first entry.
        action.setToList(Collections.singletonList(rec.getRecipient()));
        
        // Webhooks get the JSON body template and the certificate-check flag. Every other type
        // gets a placeholder subject and empty content.
        if("webhook".equals(rec.getType()))
        {
            action.setCheckCertificate(rec.getCheckCertificate());
            action.setContentType("application/json");
            action.setContent(WEB_HOOK_TEMPLATE);
        } 
        else
        {
            subject = "$ENCODER_NAME$ - $EVENT:1$ on $SERVER_NAME$ at $TIMESTAMP$";
            content = "";
            action.setSubject(subject);
            action.setContent(content);
        }
        config.setAction(action);

        return config;
    }

    /**
     * Creates CamsConfig for Include Rule. An include rule selects specific system events that triggers notifications.
     *
     * For e.g. given selected system events in maintenance receiver = ["bitrate.min", "channel.start", "channel.stop"] will
     * create the following CAMS's matcher expression:
     *
     * { "matchers" : [ { "matchers" : [ { "key" : "type", "type" : "SystemEventPropertyMatcher", "value" : "bitrate.min" }, {
     * "key" : "type", "type" : "SystemEventPropertyMatcher", "value" : "channel.start" }, { "key" : "type", "type" :
     * "SystemEventPropertyMatcher", "value" : "channel.stop" } ], "type" : "OrMatcher" } ], "action" : {...
     * 
     * @param rec
     *            the event receiver to base the config on
     * @return CamsConfig
     */
    private static CamsConfig createCamsConfigForIncludeRule(MaintenanceEventReceiver rec)
    {
        // One OR group: an event whose type equals any listed event triggers the rule.
        List<Map<String, Object>> matchers = rec.getEvents()
            .stream()
            .map(event -> {
                return SystemEventPropertyMatcherFactory.build("type", event);
            })
            .collect(Collectors.toList());

        CamsMultiMatcher multiMatcher = new CamsMultiMatcher();
        multiMatcher.setMatchers(matchers);
        multiMatcher.setType("OrMatcher");

        CamsConfig config = new CamsConfig();
        config.setMatchers(Collections.singletonList(multiMatcher));
        return config;
    }

    /**
     * Creates CamsConfig for Exclude Rule. An exclude rule filters specific system events that trigger notifications.
     * 
     * For e.g. given selected system events in maintenance receiver = ["bitrate.min", "channel.start", "channel.stop"] will
     * create the following CAMS's matcher expression:
     * 
     * { "matchers" : [ { "matchers" : [ { "key" : "maintenance", "type" : "SystemEventPropertyMatcher", "value" : "true" },
     * { "matcher" : { "key" : "type", "type" : "SystemEventPropertyMatcher", "value" : "bitrate.min" }, "type" : "NotMatcher" },
     * { "matcher" : { "key" : "type", "type" : "SystemEventPropertyMatcher", "value" : "channel.start" }, "type" : "NotMatcher" },
     * { "matcher" : { "key" : "type", "type" : "SystemEventPropertyMatcher", "value" : "channel.stop" }, "type" : "NotMatcher" }
     * ], "type" : "AndMatcher" } ], "action" : {...
     * 
     * @param rec
     *            the event receiver to base the config on
     * @return CamsConfig
     */
    private static CamsConfig createCamsConfigForExcludeRule(MaintenanceEventReceiver rec)
    {
        // AND of "maintenance=true" with NOT(type=event) for each listed event. Any maintenance
        // event fires unless its type is listed. With no events, every maintenance event fires.
        List<Map<String, Object>> matchers = new ArrayList<>();
        // only match maintenance system events
        matchers.add(SystemEventPropertyMatcherFactory.build("maintenance", "true"));
        matchers.addAll(rec.getEvents()
                    .stream()
                    .map(event -> {
                        return CamsNotMatcherFactory.build(SystemEventPropertyMatcherFactory.build("type", event));
                    })
            .collect(Collectors.toList()));
        
        CamsMultiMatcher multiMatcher = new CamsMultiMatcher();
        multiMatcher.setMatchers(matchers);        
        multiMatcher.setType("AndMatcher");

        CamsConfig config = new CamsConfig();
        config.setMatchers(Collections.singletonList(multiMatcher));
        return config;                 
    }

    /**
     * When reading a maintenance rule and converting it into an event receiver equivalent,
     * we'll be having not resource ids but resource names and hence we'll need to extract them
     *
     * @param rule
     *            the rule to extract the receiver from
     * @param provider
     *            a {@link PrincipalManagementProvider} that will be used to map domain ids to their names
     */
    public static MaintenanceEventReceiver maintenanceRuleToEventReceiver(MaintenanceRule rule, PrincipalManagementProvider provider)
    {
        // Expects config, action, a non-empty recipient list and non-null domains. Missing ones
        // throw.
        MaintenanceEventReceiver rec = new MaintenanceEventReceiver();
        rec.setId(rule.getId());
        rec.setRefId(AlarmsStoreManager.calcShortRef(rule.getId().toString()));
        rec.setType(rule.getConfig().getAction().getNotificationType());
        rec.setRecipient(rule.getConfig().getAction().getToList().get(0));
        rec.setEvents(extractEvents(rule.getConfig().getMatchers()));
        // Domain ids the provider cannot resolve are dropped silently, so the result may list
        // fewer domains than the rule.
        rec.setDomains(rule.getDomains()
            .stream()
            .map(id -> provider.getPrincipal(id, PrincipalType.Domain).map(RBACPrincipal::getName).orElse(null))
            .filter(Objects::nonNull)
            .collect(Collectors.toList()));

        rec.setCheckCertificate(rule.getConfig().getAction().getCheckCertificate());

        // Rule type is not stored; it is inferred from matcher shape. Any OrMatcher means include.
        // Everything else means exclude, including a rule with no matchers.
        if (isIncludeRule(rule.getConfig().getMatchers())) {
            rec.setRuleType("include");
        } else {
            rec.setRuleType("exclude");
        }

        return rec;
    }

    private static boolean isIncludeRule(List<CamsMultiMatcher> matchers) {
        for (CamsMultiMatcher m : matchers) {
            if ("OrMatcher".equals(m.getType()))
                return true; // include rule should use OrMatcher for events
        }
        return false;
    }

    /**
     * Nested NotMatcher contents arrive as untyped maps and are cast.
     */
    @SuppressWarnings("unchecked")
    private static List<String> extractEvents(List<CamsMultiMatcher> matchers)
    {
        List<String> events = new ArrayList<>();
        for (CamsMultiMatcher m : matchers)
        {
            for (Map<String, Object> r : m.getMatchers())
            {
                // Reads type values from plain and NOT-wrapped property matchers, so include and
                // exclude rules yield the same event list. The maintenance=true matcher is skipped
                // because its key is not "type". A non-string value throws ClassCastException.
                if (SystemEventPropertyMatcherFactory.valid(r) && "type".equals(r.get("key")))
                {
                    events.add((String) r.get("value"));
                }
                else if (CamsNotMatcherFactory.valid(r))
                {
                    // found "Not" matcher ..
                    Map<String, Object> matcher = (Map<String, Object>) r.get("matcher");
                    if (SystemEventPropertyMatcherFactory.valid(matcher) && "type".equals(matcher.get("key")))
                    {
                        events.add((String) matcher.get("value"));
                    }
                }
            }
        }
        return events;
    }

    /**
     * Converts a given {@link MaintenanceRule} instance to a JSON string using an internal {@link ObjectMapper} instance
     *
     * @param rule
     *            rule to convert into JSON
     *
     * @return A string JSON representation if the given {@link MaintenanceRule} instance
     */
    public static String maintenanceRuleToJsonString(MaintenanceRule rule)
    {
        try
        {
            // A serialization failure becomes a WebApplicationException, which defaults to HTTP
            // 500.
            return objectMapper.writeValueAsString(rule);
        }
        catch (JsonProcessingException e)
        {
            throw new WebApplicationException(e);
        }
    }

}
