// Part of the stand-in for the CAMS library: keeps the rules, matches each system event posted to
// /cams/systemevent against them, and carries out the rule's notification action: a stored
// notification broadcast to the server ("tvi"), or an email, SMS or web hook sent through the
// Messaging Server.
package com.digitalbarriers.cams.engine;

import com.digitalbarriers.cams.action.notifier.EmailNotifier;
import com.digitalbarriers.cams.db.CamsStore;
import com.digitalbarriers.cams.db.entity.SystemEvent;
import com.digitalbarriers.cams.util.EdgeVisServerSettings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngine {

    private static final Logger LOG = LoggerFactory.getLogger("CAMS");

    private final CamsStore store;
    private final Supplier<EdgeVisServerSettings> settings;
    private final MessagingClient messaging;
    /** Receives (event name, notification) for /notification/broadcast. */
    private final BiConsumer<String, JSONObject> broadcast;
    private volatile Map<String, JSONObject> rules;
    /** Per multi-event rule: when each of its matchers last matched (ms), 0 for not yet. */
    private final Map<String, long[]> multiMatches = new ConcurrentHashMap<>();

    public RuleEngine(CamsStore store, Supplier<EdgeVisServerSettings> settings, MessagingClient messaging,
                      BiConsumer<String, JSONObject> broadcast) {
        this.store = store;
        this.settings = settings;
        this.messaging = messaging;
        this.broadcast = broadcast;
    }

    public synchronized void reload() throws SQLException {
        Map<String, JSONObject> loaded = new LinkedHashMap<>();
        for (JSONObject rule : store.loadRules()) {
            loaded.put(rule.getString("id"), rule);
        }
        rules = loaded;
        multiMatches.clear();
    }

    public Map<String, JSONObject> rules() throws SQLException {
        if (rules == null) {
            reload();
        }
        return rules;
    }

    /**
     * A rule's tags are its "tags" list; maintenance rules (named "Maintenance Rule - ...") carry
     * the tag "maintenance".
     */
    public synchronized void saveRule(JSONObject rule) throws SQLException {
        String id = rule.getString("id");
        List<String> tags = new ArrayList<>();
        JSONArray ruleTags = rule.optJSONArray("tags");
        if (ruleTags != null) {
            ruleTags.forEach(t -> tags.add(String.valueOf(t)));
        }
        if (rule.optString("name").startsWith("Maintenance Rule") && !tags.contains("maintenance")) {
            tags.add("maintenance");
        }
        store.saveRule(id, rule, tags);
        Map<String, JSONObject> updated = new LinkedHashMap<>(rules());
        updated.put(id, rule);
        rules = updated;
        multiMatches.remove(id);
    }

    public synchronized boolean deleteRule(String id) throws SQLException {
        boolean found = store.deleteRule(id);
        Map<String, JSONObject> updated = new LinkedHashMap<>(rules());
        updated.remove(id);
        rules = updated;
        multiMatches.remove(id);
        return found;
    }

    public void onEvent(SystemEvent event) throws SQLException {
        if (event.time == 0) {
            event.time = System.currentTimeMillis();
        }
        long eventId = store.addEvent(event);
        for (JSONObject rule : rules().values()) {
            if (rule.optBoolean("enabled", true) && fires(rule, event)) {
                try {
                    act(rule, event, eventId);
                } catch (Exception e) {
                    LOG.warn("CAMS rule {} failed to act on {}", rule.opt("id"), event, e);
                }
            }
        }
    }

    private boolean fires(JSONObject rule, SystemEvent event) {
        JSONObject config = rule.optJSONObject("config");
        JSONArray matchers = config == null ? null : config.optJSONArray("matchers");
        if (matchers == null || matchers.isEmpty()) {
            return false;
        }
        if (!"MultipleEventsSingleActionRule".equals(rule.optString("type")) || matchers.length() == 1) {
            for (int i = 0; i < matchers.length(); i++) {
                if (matches(matchers.getJSONObject(i), event)) {
                    return true;
                }
            }
            return false;
        }
        // Every matcher must have matched within "period" seconds (in matcher order when "ordered").
        long now = event.time;
        long[] seen = multiMatches.compute(rule.getString("id"),
                (k, v) -> v == null || v.length != matchers.length() ? new long[matchers.length()] : v);
        synchronized (seen) {
            boolean ordered = config.optBoolean("ordered");
            for (int i = 0; i < matchers.length(); i++) {
                if (matches(matchers.getJSONObject(i), event) && (!ordered || i == 0 || seen[i - 1] != 0)) {
                    seen[i] = now;
                }
            }
            long period = config.optLong("period") * 1000;
            for (long t : seen) {
                if (t == 0 || (period > 0 && now - t > period)) {
                    return false;
                }
            }
            Arrays.fill(seen, 0);
            return true;
        }
    }

    static boolean matches(JSONObject matcher, SystemEvent event) {
        JSONArray all = matcher.optJSONArray("matchers");
        switch (matcher.optString("type")) {
            case "SystemEventPropertyMatcher":
                Object value = matcher.opt("value");
                return value != null && String.valueOf(value).equals(event.property(matcher.optString("key")));
            case "AndMatcher":
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (!matches(all.getJSONObject(i), event)) {
                        return false;
                    }
                }
                return all != null;
            case "OrMatcher":
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (matches(all.getJSONObject(i), event)) {
                        return true;
                    }
                }
                return false;
            case "NotMatcher":
                JSONObject inner = matcher.optJSONObject("matcher");
                return inner != null && !matches(inner, event);
            default:
                return false;
        }
    }

    private void act(JSONObject rule, SystemEvent event, long eventId) throws SQLException {
        JSONObject action = rule.getJSONObject("config").optJSONObject("action");
        if (action == null) {
            return;
        }
        JSONObject metaData = action.optJSONObject("meta_data") == null ? new JSONObject() : new JSONObject(action.getJSONObject("meta_data").toString());
        String metaRuleId = rule.has("meta_rule_id") ? rule.optString("meta_rule_id")
                : rule.has("metaRuleId") ? rule.optString("metaRuleId") : metaData.optString("rule_id", rule.getString("id"));
        String shortId = DigestUtils.sha1Hex(metaRuleId).substring(0, 6);
        metaData.put("meta_rule_short_id", shortId);
        metaData.put("rule_title", rule.optString("name").replaceFirst("_camsid:.*$", ""));

        List<String> toList = new ArrayList<>();
        JSONArray to = action.optJSONArray("to_list");
        if (to != null) {
            to.forEach(t -> toList.add(String.valueOf(t)));
        }
        String subject = fill(action.optString("subject"), event, shortId);
        String content = fill(action.optString("content"), event, shortId);

        switch (action.optString("notification_type", "tvi")) {
            case "email": {
                List<com.digitalbarriers.ms.api.email.Attachment> mailAttachments = new ArrayList<>();
                for (com.digitalbarriers.cams.db.entity.Attachment a : attachments(event)) {
                    com.digitalbarriers.ms.api.email.Attachment m = new com.digitalbarriers.ms.api.email.Attachment();
                    m.setBodyObjectRef(a.getId());
                    m.setName(a.getName());
                    m.setMimeType(a.getMimeType());
                    m.setEncoding("base64");
                    mailAttachments.add(m);
                }
                messaging.post("/email", EmailNotifier.buildEmailMessage(toList.toArray(new String[0]), subject, content, mailAttachments));
                break;
            }
            case "sms": {
                Map<String, Object> sms = new HashMap<>();
                sms.put("toList", toList);
                sms.put("content", content + shortId);
                messaging.post("/sms", sms);
                break;
            }
            case "webhook": {
                Map<String, Object> hook = new HashMap<>();
                hook.put("url", toList.isEmpty() ? null : toList.get(0));
                hook.put("content", content);
                hook.put("content_type", action.optString("content_type", "application/json"));
                hook.put("certificate_check", action.optBoolean("certificate_check", true));
                messaging.post("/webhook", hook);
                break;
            }
            default: {
                JSONObject notification = new JSONObject();
                notification.put("to_list", toList);
                notification.put("subject", subject);
                notification.put("content", content);
                notification.put("meta_data", metaData);
                notification.put("state", action.optString("initial_state", "new"));
                notification.put("time", event.time);
                notification.put("rule", rule.getString("id"));
                notification.put("domains", rule.optJSONArray("domains") == null ? new JSONArray() : rule.getJSONArray("domains"));
                withEvent(notification, event);
                notification.put("id", store.addNotification(notification, eventId, event.source));
                broadcast.accept("Notification", notification);
            }
        }
    }

    /**
     * Adds what a notification takes from the system event that triggered it: the event, whether it
     * came in maintenance and its attachments.
     */
    public static JSONObject withEvent(JSONObject notification, SystemEvent event) {
        notification.put("events", Collections.singletonList(new JSONObject(eventJson(event))));
        notification.put("maintenance", "true".equals(event.property("maintenance")) ? 1 : 0);
        JSONArray attachmentJson = new JSONArray();
        for (com.digitalbarriers.cams.db.entity.Attachment a : attachments(event)) {
            attachmentJson.put(new JSONObject().put("id", a.getId()).put("name", a.getName()));
        }
        if (!attachmentJson.isEmpty()) {
            notification.put("attachments", attachmentJson);
        }
        return notification;
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static String eventJson(SystemEvent event) {
        try {
            return MAPPER.writeValueAsString(event);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Event parameters the server moved to its ObjectStore arrive as "OBJREF:id".
     */
    private static List<com.digitalbarriers.cams.db.entity.Attachment> attachments(SystemEvent event) {
        List<com.digitalbarriers.cams.db.entity.Attachment> list = new ArrayList<>();
        if (event.params != null) {
            event.params.forEach((name, value) -> {
                if (value != null && value.startsWith("OBJREF:")) {
                    list.add(new com.digitalbarriers.cams.db.entity.Attachment(value.substring(7), name, null));
                }
            });
        }
        return list;
    }

    private String fill(String template, SystemEvent event, String shortId) {
        EdgeVisServerSettings s = settings.get();
        return template
                .replace("$ENCODER_NAME$", String.valueOf(event.source))
                .replace("$EVENT:1:PARAMS$", new JSONObject(event.params == null ? Collections.emptyMap() : event.params).toString())
                .replace("$EVENT:1$", String.valueOf(event.type))
                .replace("$TYPE$", String.valueOf(event.type))
                .replace("$SERVER_NAME$", String.valueOf(s.getServerName()))
                .replace("$TIMESTAMP$", Instant.ofEpochMilli(event.time).toString())
                .replace("$DOMAIN_NAME$", event.domain == null ? "" : event.domain)
                .replace("$SHORT_ID$", shortId);
    }
}
