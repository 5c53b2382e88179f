/*
 * Reads system events, their parameters and notifications from the cams schema of a separately
 * configured database over plain JDBC, and returns them through SqlSupplier one record per call.
 * Each query reuses or opens a single cached connection, runs its SQL, and wraps the live
 * ResultSet in a supplier. The supplier maps the next row on each call, and when the rows run out
 * it closes the connection and returns null. All three queries share that one connection field, so
 * draining any supplier closes the connection under every other supplier that is still being read.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.archive.SqlMapper;
import com.fennoza.server.data.archive.SqlSupplier;
import com.fennoza.server.data.archive.record.CamsNotificationRecord;
import com.fennoza.server.data.archive.record.CamsRuleDefRecord;
import com.fennoza.server.data.archive.record.SystemEventParamRecord;
import com.fennoza.server.data.archive.record.SystemEventRecord;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.SneakyThrows;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CamsArchiveDao {
    /**
     * Opened lazily by getConnection and reopened whenever it is found closed, for example after a
     * supplier has been drained.
     */
    private Connection connection = null;
    private ObjectMapper objectMapper = new ObjectMapper();

    @SneakyThrows
    public SqlSupplier<SystemEventRecord> getAllBaseSystemEvents() throws SQLException {
        // The LEFT JOIN keeps events that have no parameters, and count(p.params) counts only
        // non-null matches, so such events get pcount 0. The GROUP BY lists every selected event
        // column, and rows come out in event id order.
        final String sql = "SELECT" +
                "   e.id," +
                "   e.source," +
                "   e.state," +
                "   e.time," +
                "   e.type," +
                "   e.domain," +
                "   count(p.params) AS pcount " +
                "FROM cams.systemevent e " +
                "LEFT JOIN cams.systemeventparams p ON (e.id = p.id) " +
                "GROUP BY" +
                "  e.id," +
                "  e.source," +
                "  e.state," +
                "  e.time," +
                "  e.type," +
                "  e.domain " +
                "ORDER BY e.id ";

        // The statement and result set stay open after this method returns; they are read later
        // through the supplier.
        Connection connection = getConnection();
        ResultSet rs = connection.createStatement().executeQuery(sql);
        return getAutoCloseSupplier(connection, rs, r -> {
            SystemEventRecord rec = new SystemEventRecord();
            rec.setId(r.getLong("id"));
            rec.setSource(r.getString("source"));
            rec.setState(r.getString("state"));
            rec.setDateTime(r.getLong("time"));
            rec.setType(r.getString("type"));
            rec.setDomainId(r.getString("domain"));
            rec.setParamsCount(r.getInt("pcount"));
            return rec;
        });
    }


    @SneakyThrows
    public SqlSupplier<SystemEventParamRecord> getSystemEventParams() throws SQLException {
        // Sorted by event id, then key, which matches the event query's id order and keeps each
        // event's parameters together.
        final String sql = "SELECT" +
                "  p.id," +
                "  p.params," +
                "  p.params_key " +
                "FROM cams.systemeventparams p " +
                "ORDER BY p.id, p.params_key";


        Connection connection = getConnection();
        ResultSet resultSet = connection.createStatement().executeQuery(sql);
        return getAutoCloseSupplier(connection, resultSet, r -> {
            SystemEventParamRecord rec = new SystemEventParamRecord();
            rec.setEventId(r.getLong("id"));
            rec.setKey(r.getString("params_key"));
            rec.setValue(r.getString("params"));
            return rec;
        });
    }

    @SneakyThrows
    public SqlSupplier<CamsNotificationRecord> getCamsNotifications() throws SQLException {
        // The LEFT JOIN keeps notifications whose rule_id has no ruleconfig row; for those
        // notifications, the three aliased rule columns come back null.
        final String sql = "SELECT" +
                "  n.id," +
                "  n.content," +
                "  n.meta_data," +
                "  n.state," +
                "  n.subject," +
                "  n.time_stamp," +
                "  r.name rule_name," +
                "  r.triggertype trigger_type," +
                "  r.type rule_type " +
                "FROM cams.camsnotification n " +
                "LEFT JOIN cams.ruleconfig r ON (n.rule_id = r.id) " +
                "ORDER BY n.id";

        Connection connection = getConnection();
        ResultSet resultSet = connection.createStatement().executeQuery(sql);
        return getAutoCloseSupplier(connection, resultSet, r -> {
            CamsNotificationRecord rec = new CamsNotificationRecord();
            rec.setId(r.getLong("id"));
            rec.setContent(r.getString("content"));
            // meta_data holds JSON; readMetaData turns it into a map or throws SQLException.
            rec.setMetaData(readMetaData(r.getString("meta_data")));
            rec.setState(r.getString("state"));
            rec.setSubject(r.getString("subject"));
            rec.setDateTime(r.getLong("time_stamp"));
            // A rule record is attached to every notification, even when all its fields are null
            // because no rule matched.
            CamsRuleDefRecord ruleDefRec = new CamsRuleDefRecord();
            ruleDefRec.setName(r.getString("rule_name"));
            ruleDefRec.setTriggerType(r.getString("trigger_type"));
            ruleDefRec.setType(r.getString("rule_type"));
            rec.setRule(ruleDefRec);
            return rec;
        });
    }

    /**
     * Null JSON maps to a null metadata map. A parse failure is rethrown as SQLException, so it
     * surfaces through the supplier's SQL error path rather than being lost.
     */
    private Map<String, Object> readMetaData(String json) throws SQLException {
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, new TypeReference<HashMap<String, Object>>() {
            });
        } catch (IOException e) {
            throw new SQLException("Error parsing metadata", e);
        }
    }

    /**
     * Connection settings are read from Configuration each time a new connection is opened, and
     * serializable isolation is set on every new connection.
     */
    private Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(
                    Configuration.getProperty("cams_database_url"),
                    Configuration.getProperty("cams_database_username"),
                    Configuration.getProperty("cams_database_password")
            );
            connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        }
        return connection;
    }

    /**
     * Each call advances the result set by one row. Returning null marks the end, and at that
     * point the connection is closed, which also ends any other supplier built on it.
     */
    private <T> SqlSupplier<T> getAutoCloseSupplier(Connection connection, ResultSet resultSet, SqlMapper<T> mapper) {
        return () -> {
            if (resultSet.next()) {
                return mapper.map(resultSet);
            } else {
                connection.close();
                return null;
            }
        };
    }
}
