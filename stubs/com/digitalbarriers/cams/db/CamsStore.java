// Part of the stand-in for the CAMS library: CAMS's tables (schema CAMS, made by
// cams_changelog/db.changelog-master.xml): rules, system events, notifications and settings over JDBC.
package com.digitalbarriers.cams.db;

import com.digitalbarriers.cams.CamsModule;
import com.digitalbarriers.cams.db.entity.SystemEvent;
import com.digitalbarriers.cams.engine.RuleEngine;
import com.digitalbarriers.cams.web.dto.NotificationSummary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CamsStore {

    /** The RULECONFIGATTRIBUTES id the settings are kept under. */
    private static final String SETTINGS = "settings";
    /** The rule fields with columns in RULECONFIG or rows in RULECONFIGDOMAIN; any other is an attribute. */
    private static final List<String> RULE_COLUMNS = Arrays.asList("id", "enabled", "name", "trigger_type", "type", "encoders", "domains");

    private final CamsModule module;

    public CamsStore(CamsModule module) {
        this.module = module;
    }

    public List<JSONObject> loadRules() throws SQLException {
        Map<String, JSONObject> rules = new LinkedHashMap<>();
        try (Connection c = module.getConnection()) {
            try (PreparedStatement s = c.prepareStatement("select ID, ENABLED, NAME, TRIGGERTYPE, TYPE, ENCODERS from CAMS.RULECONFIG");
                 ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    rules.put(rs.getString(1), new JSONObject().put("id", rs.getString(1)).put("enabled", rs.getBoolean(2))
                            .put("name", rs.getString(3)).put("trigger_type", rs.getString(4)).put("type", rs.getString(5))
                            .put("encoders", rs.getString(6) == null ? null : value(rs.getString(6))));
                }
            }
            try (PreparedStatement s = c.prepareStatement("select ID, CONFIG_KEY, CONFIG from CAMS.RULECONFIGATTRIBUTES");
                 ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    Object value = value(rs.getString(3));
                    if (rules.containsKey(rs.getString(1)) && !JSONObject.NULL.equals(value)) {
                        rules.get(rs.getString(1)).put(rs.getString(2), value);
                    }
                }
            }
            try (PreparedStatement s = c.prepareStatement("select RULE_ID, DOMAIN_ID from CAMS.RULECONFIGDOMAIN where DOMAIN_ID is not null");
                 ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    if (rules.containsKey(rs.getString(1))) {
                        rules.get(rs.getString(1)).append("domains", rs.getString(2));
                    }
                }
            }
        }
        return new ArrayList<>(rules.values());
    }

    /** A JSON value from its text. */
    private static Object value(String json) {
        return new JSONArray("[" + json + "]").get(0);
    }

    /**
     * Replaces the rule with the same id: the fields RULECONFIG has columns for, its tags (joined
     * with commas) in TAG, every other field as an attribute row (its config always, so that every
     * rule has one) and one domain row per domain (a null domain when it has none).
     */
    public void saveRule(String id, JSONObject rule, List<String> tags) throws SQLException {
        try (Connection c = module.getConnection()) {
            c.setAutoCommit(false);
            try {
                delete(c, id);
                try (PreparedStatement s = c.prepareStatement(
                        "insert into CAMS.RULECONFIG (ID, ENABLED, NAME, TRIGGERTYPE, TYPE, ENCODERS, TAG) values (?, ?, ?, ?, ?, ?, ?)")) {
                    s.setString(1, id);
                    s.setBoolean(2, rule.optBoolean("enabled", true));
                    s.setString(3, rule.optString("name", null));
                    s.setString(4, rule.optString("trigger_type", null));
                    s.setString(5, rule.optString("type", null));
                    s.setString(6, rule.has("encoders") ? JSONObject.valueToString(rule.get("encoders")) : null);
                    s.setString(7, tags.isEmpty() ? null : String.join(",", tags));
                    s.executeUpdate();
                }
                try (PreparedStatement s = c.prepareStatement(
                        "insert into CAMS.RULECONFIGATTRIBUTES (ID, CONFIG, CONFIG_KEY) values (?, ?, ?)")) {
                    Set<String> keys = new LinkedHashSet<>(Collections.singleton("config"));
                    keys.addAll(rule.keySet());
                    keys.removeAll(RULE_COLUMNS);
                    for (String key : keys) {
                        s.setString(1, id);
                        s.setString(2, JSONObject.valueToString(rule.opt(key)));
                        s.setString(3, key);
                        s.executeUpdate();
                    }
                }
                try (PreparedStatement s = c.prepareStatement(
                        "insert into CAMS.RULECONFIGDOMAIN (RULE_ID, DOMAIN_ID) values (?, ?)")) {
                    JSONArray domains = rule.optJSONArray("domains");
                    s.setString(1, id);
                    if (domains == null || domains.isEmpty()) {
                        s.setString(2, null);
                        s.executeUpdate();
                    } else {
                        for (int i = 0; i < domains.length(); i++) {
                            s.setString(2, domains.getString(i));
                            s.executeUpdate();
                        }
                    }
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }

    public boolean deleteRule(String id) throws SQLException {
        try (Connection c = module.getConnection()) {
            c.setAutoCommit(false);
            try {
                boolean found = delete(c, id);
                c.commit();
                return found;
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }

    private static boolean delete(Connection c, String id) throws SQLException {
        int count = 0;
        for (String sql : new String[] {"delete from CAMS.RULECONFIGATTRIBUTES where ID = ?",
                "delete from CAMS.RULECONFIGDOMAIN where RULE_ID = ?", "delete from CAMS.RULECONFIG where ID = ?"}) {
            try (PreparedStatement s = c.prepareStatement(sql)) {
                s.setString(1, id);
                count = s.executeUpdate();
            }
        }
        return count > 0;
    }

    public List<String> ruleIdsWithTag(String tag) throws SQLException {
        List<String> ids = new ArrayList<>();
        try (Connection c = module.getConnection();
             PreparedStatement s = c.prepareStatement("select ID, TAG from CAMS.RULECONFIG where TAG is not null");
             ResultSet rs = s.executeQuery()) {
            while (rs.next()) {
                if (Arrays.asList(rs.getString(2).split(",")).contains(tag)) {
                    ids.add(rs.getString(1));
                }
            }
        }
        return ids;
    }

    /**
     * Stores a system event received, with its parameters, and returns its new id.
     */
    public long addEvent(SystemEvent event) throws SQLException {
        try (Connection c = module.getConnection()) {
            c.setAutoCommit(false);
            try {
                long id;
                try (PreparedStatement s = c.prepareStatement(
                        "insert into CAMS.SYSTEMEVENT (SOURCE, TIME, TYPE, DOMAIN) values (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    s.setString(1, event.source);
                    s.setLong(2, event.time);
                    s.setString(3, event.type);
                    s.setString(4, event.domain);
                    s.executeUpdate();
                    id = generatedId(s);
                }
                try (PreparedStatement s = c.prepareStatement("insert into CAMS.SYSTEMEVENTPARAMS (ID, PARAMS_KEY, PARAMS) values (?, ?, ?)")) {
                    for (Map.Entry<String, String> p : event.params == null ? Collections.<Map.Entry<String, String>>emptySet() : event.params.entrySet()) {
                        if (p.getValue() != null) {
                            s.setLong(1, id);
                            s.setString(2, p.getKey());
                            s.setString(3, p.getValue());
                            s.executeUpdate();
                        }
                    }
                }
                c.commit();
                return id;
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }

    private static long generatedId(PreparedStatement s) throws SQLException {
        try (ResultSet rs = s.getGeneratedKeys()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Stores the notification with its contacts (to_list), domains, the encoder and the system event
     * that triggered it, and returns its new id.
     */
    public long addNotification(JSONObject notification, long eventId, String encoder) throws SQLException {
        try (Connection c = module.getConnection()) {
            c.setAutoCommit(false);
            try {
                long id;
                try (PreparedStatement s = c.prepareStatement(
                        "insert into CAMS.CAMSNOTIFICATION (CONTENT, META_DATA, RULE_ID, STATE, SUBJECT, TIME_STAMP) values (?, ?, ?, ?, ?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    s.setString(1, notification.optString("content", null));
                    s.setString(2, notification.has("meta_data") ? notification.get("meta_data").toString() : null);
                    s.setString(3, notification.optString("rule", null));
                    s.setString(4, notification.optString("state", ""));
                    s.setString(5, notification.optString("subject", null));
                    s.setLong(6, notification.optLong("time"));
                    s.executeUpdate();
                    id = generatedId(s);
                }
                addRows(c, "insert into CAMS.CONTACT (NOTIFICATION_ID, CONTACT_INFO) values (?, ?)", id, notification.optJSONArray("to_list"));
                addRows(c, "insert into CAMS.CAMSNOTIFICATIONDOMAIN (CAMSNOTIFICATION_ID, DOMAIN_ID) values (?, ?)", id, notification.optJSONArray("domains"));
                addRows(c, "insert into CAMS.ENCODER (NOTIFICATION_ID, ENCODER_NAME) values (?, ?)", id, encoder == null ? null : new JSONArray().put(encoder));
                try (PreparedStatement s = c.prepareStatement("insert into CAMS.TRIGGERNOTIFICATION (NOTIFICATION_ID, EVENT_ID) values (?, ?)")) {
                    s.setLong(1, id);
                    s.setLong(2, eventId);
                    s.executeUpdate();
                }
                c.commit();
                return id;
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }

    private static void addRows(Connection c, String sql, long id, JSONArray values) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; values != null && i < values.length(); i++) {
                s.setLong(1, id);
                s.setString(2, String.valueOf(values.get(i)));
                s.executeUpdate();
            }
        }
    }

    /**
     * A contact's notifications (all when contact is null), optionally only those in one state.
     */
    public List<JSONObject> notifications(String contact, String state) throws SQLException {
        String sql = "select n.ID from CAMS.CAMSNOTIFICATION n where (cast(? as varchar(255)) is null or n.STATE = ?)"
                + " and (cast(? as varchar(255)) is null or exists (select 1 from CAMS.CONTACT c where c.NOTIFICATION_ID = n.ID and c.CONTACT_INFO = ?))"
                + " order by n.ID";
        List<Long> ids = new ArrayList<>();
        List<JSONObject> result = new ArrayList<>();
        try (Connection c = module.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            setNullable(s, 1, state);
            setNullable(s, 3, contact);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
            for (long id : ids) {
                result.add(notification(c, id));
            }
        }
        return result;
    }

    private static void setNullable(PreparedStatement s, int index, String value) throws SQLException {
        s.setString(index, value);
        s.setString(index + 1, value);
    }

    public JSONObject getNotification(long id) throws SQLException {
        try (Connection c = module.getConnection()) {
            return notification(c, id);
        }
    }

    private static JSONObject notification(Connection c, long id) throws SQLException {
        JSONObject notification;
        try (PreparedStatement s = c.prepareStatement(
                "select CONTENT, META_DATA, RULE_ID, STATE, SUBJECT, TIME_STAMP from CAMS.CAMSNOTIFICATION where ID = ?")) {
            s.setLong(1, id);
            try (ResultSet rs = s.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                notification = new JSONObject().put("id", id).put("content", rs.getString(1))
                        .put("meta_data", rs.getString(2) == null ? null : new JSONObject(rs.getString(2))).put("rule", rs.getString(3))
                        .put("state", rs.getString(4)).put("subject", rs.getString(5)).put("time", rs.getLong(6));
            }
        }
        notification.put("to_list", strings(c, "select CONTACT_INFO from CAMS.CONTACT where NOTIFICATION_ID = ?", id));
        notification.put("domains", strings(c, "select DOMAIN_ID from CAMS.CAMSNOTIFICATIONDOMAIN where CAMSNOTIFICATION_ID = ?", id));
        SystemEvent event = new SystemEvent();
        long eventId;
        try (PreparedStatement s = c.prepareStatement("select e.ID, e.TYPE, e.SOURCE, e.DOMAIN, e.TIME from CAMS.SYSTEMEVENT e"
                + " join CAMS.TRIGGERNOTIFICATION t on t.EVENT_ID = e.ID where t.NOTIFICATION_ID = ?")) {
            s.setLong(1, id);
            try (ResultSet rs = s.executeQuery()) {
                if (!rs.next()) {
                    return notification.put("events", new JSONArray()).put("maintenance", 0);
                }
                eventId = rs.getLong(1);
                event.type = rs.getString(2);
                event.source = rs.getString(3);
                event.domain = rs.getString(4);
                event.time = rs.getLong(5);
            }
        }
        try (PreparedStatement s = c.prepareStatement("select PARAMS_KEY, PARAMS from CAMS.SYSTEMEVENTPARAMS where ID = ?")) {
            s.setLong(1, eventId);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    event.params.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        return RuleEngine.withEvent(notification, event);
    }

    private static List<String> strings(Connection c, String sql, long id) throws SQLException {
        List<String> values = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, id);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        }
        return values;
    }

    public boolean setNotificationState(long id, String state) throws SQLException {
        try (Connection c = module.getConnection();
             PreparedStatement s = c.prepareStatement("update CAMS.CAMSNOTIFICATION set STATE = ? where ID = ?")) {
            s.setString(1, state);
            s.setLong(2, id);
            return s.executeUpdate() > 0;
        }
    }

    public List<NotificationSummary> summary(String contact) throws SQLException {
        String sql = "select n.STATE, count(*) from CAMS.CAMSNOTIFICATION n where (cast(? as varchar(255)) is null or exists (select 1 from"
                + " CAMS.CONTACT c where c.NOTIFICATION_ID = n.ID and c.CONTACT_INFO = ?)) group by n.STATE";
        List<NotificationSummary> result = new ArrayList<>();
        try (Connection c = module.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            setNullable(s, 1, contact);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    result.add(new NotificationSummary(rs.getString(1), rs.getLong(2)));
                }
            }
        }
        return result;
    }

    /**
     * Deletes up to batch notifications older than the given time, and the system events older than
     * it that no notification keeps; returns how many notifications went.
     */
    public int deleteNotificationsBefore(long time, int batch) throws SQLException {
        List<Long> ids = new ArrayList<>();
        try (Connection c = module.getConnection()) {
            try (PreparedStatement s = c.prepareStatement("select ID from CAMS.CAMSNOTIFICATION where TIME_STAMP < ?")) {
                s.setMaxRows(batch);
                s.setLong(1, time);
                try (ResultSet rs = s.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                }
            }
            for (String sql : new String[] {"delete from CAMS.CONTACT where NOTIFICATION_ID = ?", "delete from CAMS.ENCODER where NOTIFICATION_ID = ?",
                    "delete from CAMS.CAMSNOTIFICATIONDOMAIN where CAMSNOTIFICATION_ID = ?", "delete from CAMS.TRIGGERNOTIFICATION where NOTIFICATION_ID = ?",
                    "delete from CAMS.CAMSNOTIFICATION where ID = ?"}) {
                try (PreparedStatement s = c.prepareStatement(sql)) {
                    for (Long id : ids) {
                        s.setLong(1, id);
                        s.executeUpdate();
                    }
                }
            }
            String unused = "select e.ID from CAMS.SYSTEMEVENT e where e.TIME < ? and not exists"
                    + " (select 1 from CAMS.TRIGGERNOTIFICATION t where t.EVENT_ID = e.ID)";
            for (String sql : new String[] {"delete from CAMS.SYSTEMEVENTPARAMS where ID in (" + unused + ")",
                    "delete from CAMS.SYSTEMEVENT where ID in (" + unused + ")"}) {
                try (PreparedStatement s = c.prepareStatement(sql)) {
                    s.setLong(1, time);
                    s.executeUpdate();
                }
            }
        }
        return ids.size();
    }

    /** The settings are RULECONFIGATTRIBUTES rows under an id no rule has. */
    public Map<String, String> settings() throws SQLException {
        Map<String, String> settings = new HashMap<>();
        try (Connection c = module.getConnection();
             PreparedStatement s = c.prepareStatement("select CONFIG_KEY, CONFIG from CAMS.RULECONFIGATTRIBUTES where ID = ?")) {
            s.setString(1, SETTINGS);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    settings.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        return settings;
    }

    public void putSettings(Map<String, String> settings) throws SQLException {
        try (Connection c = module.getConnection()) {
            c.setAutoCommit(false);
            try (PreparedStatement delete = c.prepareStatement("delete from CAMS.RULECONFIGATTRIBUTES where ID = ? and CONFIG_KEY = ?");
                 PreparedStatement insert = c.prepareStatement("insert into CAMS.RULECONFIGATTRIBUTES (ID, CONFIG_KEY, CONFIG) values (?, ?, ?)")) {
                for (Map.Entry<String, String> e : settings.entrySet()) {
                    delete.setString(1, SETTINGS);
                    delete.setString(2, e.getKey());
                    delete.executeUpdate();
                    insert.setString(1, SETTINGS);
                    insert.setString(2, e.getKey());
                    insert.setString(3, e.getValue());
                    insert.executeUpdate();
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }
}
