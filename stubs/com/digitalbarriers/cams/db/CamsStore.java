// Part of the stand-in for the CAMS library: CAMS's tables (schema CAMS, made by
// cams_changelog/db.changelog-master.xml): rules, notifications and settings over JDBC.
package com.digitalbarriers.cams.db;

import com.digitalbarriers.cams.CamsModule;
import com.digitalbarriers.cams.web.dto.NotificationSummary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CamsStore {

    private final CamsModule module;

    public CamsStore(CamsModule module) {
        this.module = module;
    }

    public List<JSONObject> loadRules() throws SQLException {
        List<JSONObject> rules = new ArrayList<>();
        try (Connection c = module.getConnection();
             PreparedStatement s = c.prepareStatement("select CONFIG from CAMS.RULECONFIG");
             ResultSet rs = s.executeQuery()) {
            while (rs.next()) {
                rules.add(new JSONObject(rs.getString(1)));
            }
        }
        return rules;
    }

    /**
     * Replaces the rule with the same id. Every rule gets at least one attribute row (its owner) and
     * one domain row (a null domain when it has none).
     */
    public void saveRule(String id, JSONObject rule, String owner, List<String> tags) throws SQLException {
        try (Connection c = module.getConnection()) {
            c.setAutoCommit(false);
            try {
                delete(c, id);
                try (PreparedStatement s = c.prepareStatement(
                        "insert into CAMS.RULECONFIG (ID, NAME, RULE_TYPE, ENABLED, RULE_OWNER, UPDATED, CONFIG) values (?, ?, ?, ?, ?, ?, ?)")) {
                    s.setString(1, id);
                    s.setString(2, rule.optString("name", null));
                    s.setString(3, rule.optString("type", null));
                    s.setString(4, Boolean.toString(rule.optBoolean("enabled", true)));
                    s.setString(5, owner);
                    s.setLong(6, System.currentTimeMillis());
                    s.setString(7, rule.toString());
                    s.executeUpdate();
                }
                try (PreparedStatement s = c.prepareStatement(
                        "insert into CAMS.RULECONFIGATTRIBUTES (ID, ATTR_NAME, ATTR_VALUE) values (?, ?, ?)")) {
                    s.setString(1, id);
                    s.setString(2, "owner");
                    s.setString(3, owner);
                    s.executeUpdate();
                    for (String tag : tags) {
                        s.setString(2, "tag");
                        s.setString(3, tag);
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
             PreparedStatement s = c.prepareStatement(
                     "select ID from CAMS.RULECONFIGATTRIBUTES where ATTR_NAME = 'tag' and ATTR_VALUE = ?")) {
            s.setString(1, tag);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
            }
        }
        return ids;
    }

    /**
     * Stores the notification and returns its new id.
     */
    public long addNotification(JSONObject notification, List<String> contacts) throws SQLException {
        try (Connection c = module.getConnection()) {
            c.setAutoCommit(false);
            try {
                long id;
                try (PreparedStatement s = c.prepareStatement(
                        "insert into CAMS.NOTIFICATION (RULE_ID, STATE, EVENT_TIME, CONTENT) values (?, ?, ?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    s.setString(1, notification.optString("rule", null));
                    s.setString(2, notification.optString("state", ""));
                    s.setLong(3, notification.optLong("time"));
                    s.setString(4, notification.toString());
                    s.executeUpdate();
                    try (ResultSet rs = s.getGeneratedKeys()) {
                        rs.next();
                        id = rs.getLong(1);
                    }
                }
                try (PreparedStatement s = c.prepareStatement(
                        "insert into CAMS.NOTIFICATIONCONTACT (NOTIFICATION_ID, CONTACT) values (?, ?)")) {
                    for (String contact : contacts) {
                        s.setLong(1, id);
                        s.setString(2, contact);
                        s.executeUpdate();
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

    /**
     * A contact's notifications (all when contact is null), optionally only those in one state.
     */
    public List<JSONObject> notifications(String contact, String state) throws SQLException {
        String sql = "select n.ID, n.STATE, n.CONTENT from CAMS.NOTIFICATION n where (cast(? as varchar(255)) is null or n.STATE = ?)"
                + " and (cast(? as varchar(255)) is null or exists (select 1 from CAMS.NOTIFICATIONCONTACT c where c.NOTIFICATION_ID = n.ID and c.CONTACT = ?))"
                + " order by n.ID";
        List<JSONObject> result = new ArrayList<>();
        try (Connection c = module.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            setNullable(s, 1, state);
            setNullable(s, 3, contact);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    result.add(new JSONObject(rs.getString(3)).put("id", rs.getLong(1)).put("state", rs.getString(2)));
                }
            }
        }
        return result;
    }

    private static void setNullable(PreparedStatement s, int index, String value) throws SQLException {
        s.setString(index, value);
        s.setString(index + 1, value);
    }

    public JSONObject getNotification(long id) throws SQLException {
        try (Connection c = module.getConnection();
             PreparedStatement s = c.prepareStatement("select STATE, CONTENT from CAMS.NOTIFICATION where ID = ?")) {
            s.setLong(1, id);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? new JSONObject(rs.getString(2)).put("id", id).put("state", rs.getString(1)) : null;
            }
        }
    }

    public boolean setNotificationState(long id, String state) throws SQLException {
        try (Connection c = module.getConnection();
             PreparedStatement s = c.prepareStatement("update CAMS.NOTIFICATION set STATE = ? where ID = ?")) {
            s.setString(1, state);
            s.setLong(2, id);
            return s.executeUpdate() > 0;
        }
    }

    public List<NotificationSummary> summary(String contact) throws SQLException {
        String sql = "select n.STATE, count(*) from CAMS.NOTIFICATION n where (cast(? as varchar(255)) is null or exists (select 1 from"
                + " CAMS.NOTIFICATIONCONTACT c where c.NOTIFICATION_ID = n.ID and c.CONTACT = ?)) group by n.STATE";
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
     * Deletes up to batch notifications older than the given time; returns how many went.
     */
    public int deleteNotificationsBefore(long time, int batch) throws SQLException {
        List<Long> ids = new ArrayList<>();
        try (Connection c = module.getConnection()) {
            try (PreparedStatement s = c.prepareStatement("select ID from CAMS.NOTIFICATION where EVENT_TIME < ?")) {
                s.setMaxRows(batch);
                s.setLong(1, time);
                try (ResultSet rs = s.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                }
            }
            try (PreparedStatement contacts = c.prepareStatement("delete from CAMS.NOTIFICATIONCONTACT where NOTIFICATION_ID = ?");
                 PreparedStatement notifications = c.prepareStatement("delete from CAMS.NOTIFICATION where ID = ?")) {
                for (Long id : ids) {
                    contacts.setLong(1, id);
                    contacts.executeUpdate();
                    notifications.setLong(1, id);
                    notifications.executeUpdate();
                }
            }
        }
        return ids.size();
    }

    public Map<String, String> settings() throws SQLException {
        Map<String, String> settings = new HashMap<>();
        try (Connection c = module.getConnection();
             PreparedStatement s = c.prepareStatement("select SETTING_KEY, SETTING_VALUE from CAMS.SETTING");
             ResultSet rs = s.executeQuery()) {
            while (rs.next()) {
                settings.put(rs.getString(1), rs.getString(2));
            }
        }
        return settings;
    }

    public void putSettings(Map<String, String> settings) throws SQLException {
        try (Connection c = module.getConnection()) {
            c.setAutoCommit(false);
            try (PreparedStatement delete = c.prepareStatement("delete from CAMS.SETTING where SETTING_KEY = ?");
                 PreparedStatement insert = c.prepareStatement("insert into CAMS.SETTING (SETTING_KEY, SETTING_VALUE) values (?, ?)")) {
                for (Map.Entry<String, String> e : settings.entrySet()) {
                    delete.setString(1, e.getKey());
                    delete.executeUpdate();
                    insert.setString(1, e.getKey());
                    insert.setString(2, e.getValue());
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
