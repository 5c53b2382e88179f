/*
 * Stores periodic system metrics snapshots in a relational table through QueryDSL with H2 SQL
 * templates, and reads them back as JSON. The constructor loads the configured JDBC driver and
 * applies Liquibase change sets, deleting the local database file and retrying when that fails.
 * The add and purgeAndAdd methods flatten a snapshot split into gauges, meters, timers and
 * histograms into one row, storing nested objects as JSON text. The read methods select all or
 * chosen columns, ordered by time, and rebuild each row with getRowJson and convertToJsonType.
 * Every method shares one cached connection that getDBConnection reopens when it is no longer
 * valid.
 */
package com.fennoza.server.metrics;

import static com.fennoza.utils.logger.Slf4jLoggerManager.getSystemLogger;
import static java.util.concurrent.TimeUnit.MINUTES;

import com.fennoza.liquibase_utils.DatabaseChangeManager;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.LiquibaseConstants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Path;
import com.querydsl.sql.H2Templates;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import liquibase.exception.DatabaseException;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsDatabase {

    /**
     * Number of Liquibase update attempts the constructor makes before it gives up and throws.
     */
    private static final int MAX_INIT_ATTEMPTS = 3;

    protected H2Templates h2Templates = new H2Templates();

    /**
     * Query type for the metrics table, used for inserts, deletes, selects and column lookups by
     * name.
     */
    protected QMetrics qMetrics = QMetrics.metrics;

    /**
     * Jackson mapper with the org.json module registered; in this class it is used only to parse
     * stored text as a number in convertToJsonType.
     */
    protected ObjectMapper om = new ObjectMapper().registerModule(new JsonOrgModule());

    /**
     * Single connection shared by every method, created lazily and replaced by getDBConnection
     * when a validity check fails.
     */
    protected Connection connection;

    @SneakyThrows
    public MetricsDatabase() throws DatabaseException {

        try {
            // The driver class name comes from configuration; it is loaded by name before any
            // connection is opened, and a missing class fails construction at once without
            // retries.
            Class.forName(Configuration.getProperty("metrics_database_driver"));
        } catch (ClassNotFoundException e) {
            throw new DatabaseException("Failed to load metrics database driver.", e);
        }

        Exception exception = null;
        // Each pass opens or reuses a connection and runs the Liquibase update; the first success
        // returns from the constructor. After three failures the last exception is kept as the
        // cause of the thrown DatabaseException.
        for (int i = 0; MAX_INIT_ATTEMPTS > i; i++) {
            try {
                DatabaseChangeManager.update(getDBConnection(), LiquibaseConstants.METRICS_MASTER_PATH);
                return;
            } catch (Exception e) {
                exception = e;
                getSystemLogger().error("Exception while initialising metrics database:", e);
                getSystemLogger().error("Failed to initialise metrics database on try {} of {}", i + 1, MAX_INIT_ATTEMPTS);
                // Deleting the database file before the next attempt lets the retry rebuild the
                // schema from an empty database.
                wipe();
            }
        }
        throw new DatabaseException("Failed to initialise metrics database.", exception);
    }

    /**
     * Deletes the metrics database file if it exists.
     */
    private void wipe() {
        // The path is relative, so the file is looked up in the process working directory, not
        // where the configured URL may point.
        File dbFile = new File("metrics.mv.db");
        if (dbFile.exists()) {
            getSystemLogger().info("Wiping metrics DB");
            // The boolean result of delete is ignored, so a file that cannot be removed is left in
            // place without any log entry.
            dbFile.delete();
        }
    }

    /**
     * Deletes every row whose timestamp is older than the configured retention window. An SQL
     * failure is logged as a warning and not rethrown; a non-numeric retention property throws
     * NumberFormatException to the caller, since only SQLException is caught.
     */
    public void purge() {
        try {
            Connection conn = getDBConnection();
            //prune metrics db of old entries
            long now = System.currentTimeMillis();
            // The retention is read in minutes and converted to milliseconds. For example, with a
            // value of 60 the cutoff is now minus 3,600,000 ms, and only rows strictly before that
            // instant are deleted.
            long keepAfter = now - MINUTES.toMillis(Long.parseLong(Configuration.getProperty("metrics_purge_time_minutes")));

            SQLDeleteClause delete = new SQLDeleteClause(conn, h2Templates, qMetrics);
            delete.where(qMetrics.timestamp.before(new Timestamp(keepAfter)));

            // execute returns the number of rows deleted, which is logged at debug level only.
            long purged = delete.execute();
            getSystemLogger().debug("Return value from purge delete statement: " + purged);

        } catch (SQLException e) {
            getSystemLogger().warn("Exception in MetricsDatabase", e);
        }
    }

    /**
     * Purging runs first so the table is trimmed before the new row is written; the two steps are
     * separate statements, so an error in one does not stop the other.
     */
    public void purgeAndAdd(JSONObject systemMetrics) {
        purge(); //remove old metrics entries
        add(systemMetrics); // add metrics
    }

    /**
     * Writes one row from a snapshot object with optional "timers", "histograms", "gauges" and
     * "meters" sections plus a top-level "timestamp" in epoch milliseconds. An SQL failure is
     * logged and the row is dropped without telling the caller.
     */
    public void add(JSONObject systemMetrics) {
        try {
            Connection conn = getDBConnection();
            //add metrics entry to db

            JSONObject timers = systemMetrics.optJSONObject("timers");
            // A missing section is replaced by an empty object, so every lookup below gets its
            // default instead of failing on null.
            if (timers == null) {
                timers = new JSONObject();
            }

            JSONObject histograms = systemMetrics.optJSONObject("histograms");
            if (histograms == null) {
                histograms = new JSONObject();
            }

            JSONObject gauges = systemMetrics.optJSONObject("gauges");
            if (gauges == null) {
                gauges = new JSONObject();
            }

            JSONObject meters = systemMetrics.optJSONObject("meters");
            if (meters == null) {
                meters = new JSONObject();
            }

            // The columns array and the values array are matched by position, so adding, removing
            // or reordering a column means making the same change at the same index in both
            // arrays. Gauges with optInt or optLong default to 0 and optDouble to NaN when the key
            // is missing; meters, timers and histograms read with optJSONObject become null when
            // absent or not an object, and convertToString then stores SQL NULL. A snapshot with
            // no "timestamp" is stored at epoch 0.
            new SQLInsertClause(conn, h2Templates, qMetrics)
                .columns(new Path<?>[]{
                    qMetrics.app_pool_size,
                    qMetrics.app_read_pool_size,
                    qMetrics.auth_pool_size,
                    qMetrics.auth_read_pool_size,
                    qMetrics.camsdb_pool_size,
                    qMetrics.camsdb_query_error_rate,
                    qMetrics.camsdb_query_execution_time,
                    qMetrics.camsdb_query_rate,
                    qMetrics.cc_receive_bw,
                    qMetrics.cc_send_bw,
                    qMetrics.configdb_pool_size,
                    qMetrics.configdb_query_error_rate,
                    qMetrics.configdb_query_execution_time,
                    qMetrics.configdb_query_rate,
                    qMetrics.cpu_utilisation,
                    qMetrics.cs_event_rate,
                    qMetrics.cs_message_rate,
                    qMetrics.cs_response_rate,
                    qMetrics.db_disk_usage,
                    qMetrics.encoder_connection_rate,
                    qMetrics.encoder_online_count,
                    qMetrics.filedescriptor_utilisation,
                    qMetrics.free_disk,
                    qMetrics.heap_usage,
                    qMetrics.keyframe_request_rate,
                    qMetrics.memory_utilisation,
                    qMetrics.mux_control_session_event_rate,
                    qMetrics.mux_control_session_message_rate,
                    qMetrics.mux_control_session_response_rate,
                    qMetrics.mux_incoming_bandwidth,
                    qMetrics.mux_outgoing_bandwidth,
                    qMetrics.mux_packet_timeouts,
                    qMetrics.new_mux_control_session_rate,
                    qMetrics.online_viewer_count,
                    qMetrics.other_channels_receive_bw,
                    qMetrics.other_channels_send_bw,
                    qMetrics.pgflock_fast_sync_fail_rate,
                    qMetrics.pgflock_full_sync_fail_rate,
                    qMetrics.pgflock_fast_sync_rate,
                    qMetrics.pgflock_full_sync_rate,
                    qMetrics.pgflock_fast_sync_time,
                    qMetrics.pgflock_full_sync_time,
                    qMetrics.ps_mark_sweep_time,
                    qMetrics.ps_scavenge_time,
                    qMetrics.read_only_error_rate,
                    qMetrics.read_only_query_execution_time,
                    qMetrics.read_only_query_rate,
                    qMetrics.read_write_error_rate,
                    qMetrics.read_write_query_execution_time,
                    qMetrics.read_write_query_rate,
                    qMetrics.reconnect_mux_control_session_rate,
                    qMetrics.replication_delay,
                    qMetrics.timestamp,
                    qMetrics.video_retransmit_rate,
                    qMetrics.video_socket_receive_bw,
                    qMetrics.video_socket_send_bw,
                    qMetrics.viewers_new_connections,
                    qMetrics.viewers_reconnections,
                    qMetrics.dropped_connect_attempts,
                    qMetrics.ms_email,
                    qMetrics.ms_sms,
                    qMetrics.ms_push,
                    qMetrics.ms_webhook,
                    qMetrics.node_response_times,
                    qMetrics.messaging_node_response_times,
                })
                .values(new Object[]{
                    gauges.optInt(String.valueOf(Metrics.APP_POOL_SIZE)),
                    gauges.optInt(String.valueOf(Metrics.APP_READ_POOL_SIZE)),
                    gauges.optInt(String.valueOf(Metrics.AUTH_POOL_SIZE)),
                    gauges.optInt(String.valueOf(Metrics.AUTH_READ_POOL_SIZE)),
                    gauges.optInt("camsdb_pool_size"),
                    convertToString(meters.optJSONObject("camsdb_query_error_rate")),
                    convertToString(timers.optJSONObject("camsdb_query_execution_time")),
                    convertToString(meters.optJSONObject("camsdb_query_rate")),
                    convertToString(histograms.optJSONObject(String.valueOf(Metrics.CC_RECEIVE_BW))),
                    convertToString(histograms.optJSONObject(String.valueOf(Metrics.CC_SEND_BW))),
                    gauges.optInt("configdb_pool_size"),
                    convertToString(meters.optJSONObject("configdb_query_error_rate")),
                    convertToString(timers.optJSONObject("configdb_query_execution_time")),
                    convertToString(meters.optJSONObject("configdb_query_rate")),
                    gauges.optDouble(String.valueOf(Metrics.CPU_UTILISATION)),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.CS_EVENT_RATE))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.CS_MESSAGE_RATE))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.CS_RESPONSE_RATE))),
                    gauges.optLong(String.valueOf(Metrics.DB_DISK_USAGE)),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.ENCODER_CONNECTION_RATE))),
                    gauges.optInt(String.valueOf(Metrics.ENCODER_ONLINE_COUNT)),
                    gauges.optDouble(String.valueOf(Metrics.FILEDESCRIPTOR_UTILISATION)),
                    gauges.optLong(String.valueOf(Metrics.FREE_DISK)),
                    gauges.optDouble("heap.usage"),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.KEYFRAME_REQUEST_RATE))),
                    gauges.optDouble(String.valueOf(Metrics.MEMORY_UTILISATION)),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.MUX_CONTROL_SESSION_EVENT_RATE))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.MUX_CONTROL_SESSION_MESSAGE_RATE))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.MUX_CONTROL_SESSION_RESPONSE_RATE))),
                    convertToString(histograms.optJSONObject(String.valueOf(Metrics.MUX_INCOMING_BANDWIDTH))),
                    convertToString(histograms.optJSONObject(String.valueOf(Metrics.MUX_OUTGOING_BANDWIDTH))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.MUX_PACKET_TIMEOUTS))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.NEW_MUX_CONTROL_SESSION_RATE))),
                    gauges.optInt(String.valueOf(Metrics.ONLINE_VIEWER_COUNT)),
                    convertToString(histograms.optJSONObject(String.valueOf(Metrics.OTHER_CHANNELS_RECEIVE_BW))),
                    convertToString(histograms.optJSONObject(String.valueOf(Metrics.OTHER_CHANNELS_SEND_BW))),
                    convertToString(meters.optJSONObject("pgflock_fast_sync_fail_rate")),
                    convertToString(meters.optJSONObject("pgflock_full_sync_fail_rate")),
                    convertToString(meters.optJSONObject("pgflock_fast_sync_rate")),
                    convertToString(meters.optJSONObject("pgflock_full_sync_rate")),
                    convertToString(timers.optJSONObject("pgflock_fast_sync_time")),
                    convertToString(timers.optJSONObject("pgflock_full_sync_time")),
                    gauges.optLong("PS-MarkSweep.time"),
                    gauges.optLong("PS-Scavenge.time"),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.READ_ONLY_ERROR_RATE))),
                    convertToString(timers.optJSONObject(String.valueOf(Metrics.READ_ONLY_QUERY_EXECUTION_TIME))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.READ_ONLY_QUERY_RATE))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.READ_WRITE_ERROR_RATE))),
                    convertToString(timers.optJSONObject(String.valueOf(Metrics.READ_WRITE_QUERY_EXECUTION_TIME))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.READ_WRITE_QUERY_RATE))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.RECONNECT_MUX_CONTROL_SESSION_RATE))),
                    gauges.optLong(String.valueOf(Metrics.REPLICATION_DELAY)),
                    new Timestamp(systemMetrics.optLong("timestamp")),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.VIDEO_RETRANSMIT_RATE))),
                    convertToString(histograms.optJSONObject(String.valueOf(Metrics.VIDEO_SOCKET_RECEIVE_BW))),
                    convertToString(histograms.optJSONObject(String.valueOf(Metrics.VIDEO_SOCKET_SEND_BW))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.VIEWERS_NEW_CONNECTIONS))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.VIEWERS_RECONNECTIONS))),
                    convertToString(meters.optJSONObject(String.valueOf(Metrics.DROPPED_CONNECT_ATTEMPTS))),
                    convertToString(meters.optJSONObject("ms_email")),
                    convertToString(meters.optJSONObject("ms_sms")),
                    convertToString(meters.optJSONObject("ms_push")),
                    convertToString(meters.optJSONObject("ms_webhook")),
                    convertToString(getNodeResponseTimes(histograms)),
                    convertToString(getMessagingNodeResponseTimes(histograms)),
                })
                .execute();

        } catch (SQLException e) {
            // The insert is not retried, and the exception does not reach the caller.
            getSystemLogger().warn("Exception in MetricsDatabase", e);
        }
    }

    /**
     * Gathers every histogram whose key starts with the prefix into one object keyed by the rest
     * of the key. For example, "node_response_time_a1" is stored under "a1". Keys beginning with
     * "messaging_node_response_time_" do not start with this prefix, so they never appear here.
     */
    private JSONObject getNodeResponseTimes(JSONObject histograms) {
        final String prefix = "node_response_time_";
        JSONObject responseTimes = new JSONObject();

        histograms
            .keySet()
            .stream()
            .filter(key -> (key.startsWith(prefix)))
            .forEach(key -> {
                JSONObject value = histograms.optJSONObject(key);
                // optJSONObject gives null for a value that is not an object, and org.json's put
                // removes the key for a null value, so such entries are left out. With no matching
                // keys the result is an empty object, stored as "{}" and not as NULL.
                responseTimes.put(key.substring(prefix.length()), value);
            });

        return responseTimes;
    }

    /**
     * Works like getNodeResponseTimes with the messaging prefix. For example,
     * "messaging_node_response_time_b2" becomes key "b2", and the result fills its own column.
     */
    private JSONObject getMessagingNodeResponseTimes(JSONObject histograms) {
        final String prefix = "messaging_node_response_time_";
        JSONObject responseTimes = new JSONObject();

        histograms
            .keySet()
            .stream()
            .filter(key -> (key.startsWith(prefix)))
            .forEach(key -> {
                JSONObject value = histograms.optJSONObject(key);
                responseTimes.put(key.substring(prefix.length()), value);
            });

        return responseTimes;
    }

    /**
     * Maps column names to table paths in input order and silently drops names that match no
     * column, so an unknown metric name narrows the selection instead of causing an error.
     */
    private List<Path<?>> columns(List<String> columnNames) {

        List<Path<?>> pathList = new ArrayList<>();

        for (String columnName : columnNames) {
            Path<?> item = getPath(columnName);
            if (item != null) {
                pathList.add(item);
            }
        }

        return pathList;
    }

    /**
     * Linear scan over the table's columns comparing the metadata name by exact, case-sensitive
     * equality; returns null when nothing matches, which columns relies on to skip unknown names.
     */
    public Path<?> getPath(String columnName) {

        for (int i = 0; i < qMetrics.getColumns().size(); i++) {
            Path<?> item = qMetrics.getColumns().get(i);
            if (item.getMetadata().getName().equals(columnName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns every stored row as JSON under the "metrics" key, oldest first. A from value of 0 or
     * below disables the time filter; a positive value keeps only rows strictly after that
     * epoch-millisecond instant.
     */
    public JSONObject getAllMetrics(long from) {
        JSONObject metricsJson = new JSONObject();
        JSONArray metrics = new JSONArray();
        try {
            Connection conn = getDBConnection();
            SQLQuery query = new SQLQuery<Void>(conn, h2Templates)
                .select(qMetrics.all())
                .from(qMetrics)
                .orderBy(qMetrics.timestamp.asc());
            // The filter is added after orderBy, which is fine because QueryDSL builds the SQL
            // only when fetch runs.
            if (from > 0) {
                query.where(qMetrics.timestamp.after(new Timestamp(from)));
            }
            List<Tuple> metricsList = query.fetch();

            for (Tuple tuple : metricsList) {
                metrics.put(getRowJson(tuple));
            }
            // The array is attached only after all rows convert, so on an SQL or JSON error the
            // returned object has no "metrics" key at all rather than a partial list.
            metricsJson.put("metrics", metrics);
        } catch (SQLException | JSONException e) {
            getSystemLogger().warn("Exception in MetricsDatabase", e);
        }
        return metricsJson;
    }

    /**
     * Gets the named metric columns, always including the timestamp, for entries after the given time.
     * Unknown metric names are ignored.
     *
     * @return JSONObject containing the requested metrics
     */
    public JSONObject getMetrics(List<String> metricNames, long from) {
        // The timestamp column is forced into the selection because getRowJson reads it without a
        // null check. The caller's list is changed in place, so it must be mutable, and an
        // unmodifiable list makes this line throw.
        if (!metricNames.contains("timestamp")) {
            metricNames.add("timestamp");
        }
        JSONObject metricsJson = new JSONObject();
        JSONArray metrics = new JSONArray();

        try {
            Connection conn = getDBConnection();
            SQLQuery query = new SQLQuery<Void>(conn, h2Templates)
                .select(columns(metricNames).toArray(new Path<?>[0]))
                .from(qMetrics)
                .orderBy(qMetrics.timestamp.asc());
            if (from > 0) {
                query.where(qMetrics.timestamp.after(new Timestamp(from)));
            }
            List<Tuple> metricsList = query.fetch();
            for (Tuple tuple : metricsList) {
                metrics.put(getRowJson(tuple));
            }
            // As in getAllMetrics, an error leaves the result without a "metrics" key.
            metricsJson.put("metrics", metrics);
        } catch (SQLException | JSONException e) {
            getSystemLogger().warn("Exception in MetricsDatabase", e);
        }
        return metricsJson;
    }

    /**
     * Returns the table's column names in the order the query type lists them; these are the names
     * getPath and getMetrics accept.
     */
    public List<String> getMetricNames() {
        List<String> metricNames = new ArrayList<>();
        for (int i = 0; i < qMetrics.getColumns().size(); i++) {
            Path<?> item = qMetrics.getColumns().get(i);
            metricNames.add(item.getMetadata().getName());
        }
        return metricNames;
    }

    /**
     * Builds the JSON for one row. Columns missing from the tuple or holding NULL produce no key,
     * because putOpt skips null values, so a partial selection from getMetrics gives a sparse
     * object. Several keys come from Metrics constants and others are literals that match the
     * column names.
     */
    public JSONObject getRowJson(Tuple tuple) {

        JSONObject rowJson = new JSONObject();
        // Each stored value reaches convertToJsonType as a String and is turned back into a JSON
        // object, a number, or left as text.
        rowJson.putOpt(String.valueOf(Metrics.APP_POOL_SIZE), convertToJsonType(tuple.get(qMetrics.app_pool_size)));
        rowJson.putOpt(String.valueOf(Metrics.APP_READ_POOL_SIZE), convertToJsonType(tuple.get(qMetrics.app_read_pool_size)));
        rowJson.putOpt(String.valueOf(Metrics.AUTH_POOL_SIZE), convertToJsonType(tuple.get(qMetrics.auth_pool_size)));
        rowJson.putOpt(String.valueOf(Metrics.AUTH_READ_POOL_SIZE), convertToJsonType(tuple.get(qMetrics.auth_read_pool_size)));
        rowJson.putOpt("camsdb_pool_size", convertToJsonType(tuple.get(qMetrics.camsdb_pool_size)));
        rowJson.putOpt("camsdb_query_error_rate", convertToJsonType(tuple.get(qMetrics.camsdb_query_error_rate)));
        rowJson.putOpt("camsdb_query_execution_time", convertToJsonType(tuple.get(qMetrics.camsdb_query_execution_time)));
        rowJson.putOpt("camsdb_query_rate", convertToJsonType(tuple.get(qMetrics.camsdb_query_rate)));
        rowJson.putOpt(String.valueOf(Metrics.CC_RECEIVE_BW), convertToJsonType(tuple.get(qMetrics.cc_receive_bw)));
        rowJson.putOpt(String.valueOf(Metrics.CC_SEND_BW), convertToJsonType(tuple.get(qMetrics.cc_send_bw)));
        rowJson.putOpt("configdb_pool_size", convertToJsonType(tuple.get(qMetrics.configdb_pool_size)));
        rowJson.putOpt("configdb_query_error_rate", convertToJsonType(tuple.get(qMetrics.configdb_query_error_rate)));
        rowJson.putOpt("configdb_query_execution_time", convertToJsonType(tuple.get(qMetrics.configdb_query_execution_time)));
        rowJson.putOpt("configdb_query_rate", convertToJsonType(tuple.get(qMetrics.configdb_query_rate)));
        rowJson.putOpt(String.valueOf(Metrics.CPU_UTILISATION), convertToJsonType(tuple.get(qMetrics.cpu_utilisation)));
        rowJson.putOpt(String.valueOf(Metrics.CS_EVENT_RATE), convertToJsonType(tuple.get(qMetrics.cs_event_rate)));
        rowJson.putOpt(String.valueOf(Metrics.CS_MESSAGE_RATE), convertToJsonType(tuple.get(qMetrics.cs_message_rate)));
        rowJson.putOpt(String.valueOf(Metrics.CS_RESPONSE_RATE), convertToJsonType(tuple.get(qMetrics.cs_response_rate)));
        rowJson.putOpt(String.valueOf(Metrics.DB_DISK_USAGE), convertToJsonType(tuple.get(qMetrics.db_disk_usage)));
        rowJson.putOpt(String.valueOf(Metrics.ENCODER_CONNECTION_RATE), convertToJsonType(tuple.get(qMetrics.encoder_connection_rate)));
        rowJson.putOpt(String.valueOf(Metrics.ENCODER_ONLINE_COUNT), convertToJsonType(tuple.get(qMetrics.encoder_online_count)));
        rowJson.putOpt(String.valueOf(Metrics.FILEDESCRIPTOR_UTILISATION), convertToJsonType(tuple.get(qMetrics.filedescriptor_utilisation)));
        rowJson.putOpt(String.valueOf(Metrics.FREE_DISK), convertToJsonType(tuple.get(qMetrics.free_disk)));
        rowJson.putOpt("heap_usage", convertToJsonType(tuple.get(qMetrics.heap_usage)));
        rowJson.putOpt("ps_scavenge_time", convertToJsonType(tuple.get(qMetrics.ps_scavenge_time)));
        rowJson.putOpt("ps_mark_sweep_time", convertToJsonType(tuple.get(qMetrics.ps_mark_sweep_time)));
        rowJson.putOpt(String.valueOf(Metrics.KEYFRAME_REQUEST_RATE), convertToJsonType(tuple.get(qMetrics.keyframe_request_rate)));
        rowJson.putOpt(String.valueOf(Metrics.MEMORY_UTILISATION), convertToJsonType(tuple.get(qMetrics.memory_utilisation)));
        rowJson.putOpt(String.valueOf(Metrics.MUX_CONTROL_SESSION_EVENT_RATE), convertToJsonType(tuple.get(qMetrics.mux_control_session_event_rate)));
        rowJson.putOpt(String.valueOf(Metrics.MUX_CONTROL_SESSION_MESSAGE_RATE), convertToJsonType(tuple.get(qMetrics.mux_control_session_message_rate)));
        rowJson.putOpt(String.valueOf(Metrics.MUX_CONTROL_SESSION_RESPONSE_RATE), convertToJsonType(tuple.get(qMetrics.mux_control_session_response_rate)));
        rowJson.putOpt(String.valueOf(Metrics.MUX_INCOMING_BANDWIDTH), convertToJsonType(tuple.get(qMetrics.mux_incoming_bandwidth)));
        rowJson.putOpt(String.valueOf(Metrics.MUX_OUTGOING_BANDWIDTH), convertToJsonType(tuple.get(qMetrics.mux_outgoing_bandwidth)));
        rowJson.putOpt(String.valueOf(Metrics.MUX_PACKET_TIMEOUTS), convertToJsonType(tuple.get(qMetrics.mux_packet_timeouts)));
        rowJson.putOpt(String.valueOf(Metrics.NEW_MUX_CONTROL_SESSION_RATE), convertToJsonType(tuple.get(qMetrics.new_mux_control_session_rate)));
        rowJson.putOpt(String.valueOf(Metrics.ONLINE_VIEWER_COUNT), convertToJsonType(tuple.get(qMetrics.online_viewer_count)));
        rowJson.putOpt(String.valueOf(Metrics.OTHER_CHANNELS_RECEIVE_BW), convertToJsonType(tuple.get(qMetrics.other_channels_receive_bw)));
        rowJson.putOpt(String.valueOf(Metrics.OTHER_CHANNELS_SEND_BW), convertToJsonType(tuple.get(qMetrics.other_channels_send_bw)));
        rowJson.putOpt("pgflock_fast_sync_fail_rate", convertToJsonType(tuple.get(qMetrics.pgflock_fast_sync_fail_rate)));
        rowJson.putOpt("pgflock_full_sync_fail_rate", convertToJsonType(tuple.get(qMetrics.pgflock_full_sync_fail_rate)));
        rowJson.putOpt("pgflock_fast_sync_rate", convertToJsonType(tuple.get(qMetrics.pgflock_fast_sync_rate)));
        rowJson.putOpt("pgflock_full_sync_rate", convertToJsonType(tuple.get(qMetrics.pgflock_full_sync_rate)));
        rowJson.putOpt("pgflock_fast_sync_time", convertToJsonType(tuple.get(qMetrics.pgflock_fast_sync_time)));
        rowJson.putOpt("pgflock_full_sync_time", convertToJsonType(tuple.get(qMetrics.pgflock_full_sync_time)));
        rowJson.putOpt(String.valueOf(Metrics.READ_ONLY_ERROR_RATE), convertToJsonType(tuple.get(qMetrics.read_only_error_rate)));
        rowJson.putOpt(String.valueOf(Metrics.READ_ONLY_QUERY_EXECUTION_TIME), convertToJsonType(tuple.get(qMetrics.read_only_query_execution_time)));
        rowJson.putOpt(String.valueOf(Metrics.READ_ONLY_QUERY_RATE), convertToJsonType(tuple.get(qMetrics.read_only_query_rate)));
        rowJson.putOpt(String.valueOf(Metrics.READ_WRITE_ERROR_RATE), convertToJsonType(tuple.get(qMetrics.read_write_error_rate)));
        rowJson.putOpt(String.valueOf(Metrics.READ_WRITE_QUERY_EXECUTION_TIME), convertToJsonType(tuple.get(qMetrics.read_write_query_execution_time)));
        rowJson.putOpt(String.valueOf(Metrics.READ_WRITE_QUERY_RATE), convertToJsonType(tuple.get(qMetrics.read_write_query_rate)));
        rowJson.putOpt(String.valueOf(Metrics.RECONNECT_MUX_CONTROL_SESSION_RATE), convertToJsonType(tuple.get(qMetrics.reconnect_mux_control_session_rate)));
        rowJson.putOpt(String.valueOf(Metrics.REPLICATION_DELAY), convertToJsonType(tuple.get(qMetrics.replication_delay)));
        // The timestamp is written as epoch milliseconds, the same unit add reads from the
        // snapshot, so a returned time can be passed back as the from argument. This line assumes
        // the column was selected, which both query methods ensure.
        rowJson.putOpt("timestamp", tuple.get(qMetrics.timestamp).getTime());
        rowJson.putOpt(String.valueOf(Metrics.VIDEO_RETRANSMIT_RATE), convertToJsonType(tuple.get(qMetrics.video_retransmit_rate)));
        rowJson.putOpt(String.valueOf(Metrics.VIDEO_SOCKET_RECEIVE_BW), convertToJsonType(tuple.get(qMetrics.video_socket_receive_bw)));
        rowJson.putOpt(String.valueOf(Metrics.VIDEO_SOCKET_SEND_BW), convertToJsonType(tuple.get(qMetrics.video_socket_send_bw)));
        rowJson.putOpt(String.valueOf(Metrics.VIEWERS_NEW_CONNECTIONS), convertToJsonType(tuple.get(qMetrics.viewers_new_connections)));
        rowJson.putOpt(String.valueOf(Metrics.VIEWERS_RECONNECTIONS), convertToJsonType(tuple.get(qMetrics.viewers_reconnections)));
        rowJson.putOpt(String.valueOf(Metrics.DROPPED_CONNECT_ATTEMPTS), convertToJsonType(tuple.get(qMetrics.dropped_connect_attempts)));
        rowJson.putOpt("ms_email", convertToJsonType(tuple.get(qMetrics.ms_email)));
        rowJson.putOpt("ms_sms", convertToJsonType(tuple.get(qMetrics.ms_sms)));
        rowJson.putOpt("ms_push", convertToJsonType(tuple.get(qMetrics.ms_push)));
        rowJson.putOpt("ms_webhook", convertToJsonType(tuple.get(qMetrics.ms_webhook)));
        rowJson.putOpt("node_response_times", convertToJsonType(tuple.get(qMetrics.node_response_times)));
        rowJson.putOpt("messaging_node_response_times", convertToJsonType(tuple.get(qMetrics.messaging_node_response_times)));
        return rowJson;
    }

    /**
     * Turns a metric object into compact JSON text for storage; null stays null so the column is
     * stored as SQL NULL and getRowJson later leaves that key out.
     */
    public String convertToString(JSONObject data) {
        if (data != null) {
            return data.toString();
        } else {
            return null;
        }
    }

    /**
     * Reverses the storage conversion by trying the most specific form first. For example,
     * "{\"count\":3}" parses as a JSONObject, "42" fails as an object and Jackson reads it as a
     * number, and "abc" fails both and comes back as the same string. A null input gives null,
     * which putOpt then skips.
     */
    public Object convertToJsonType(String data) {
        if (data != null) {
            try {
                return new JSONObject(data);
            } catch (JSONException e) {
                // Not a valid JSONObject fail down and try number next.
                try {
                    // Jackson reports malformed input with an IOException subclass, which is what
                    // sends plain text to the final fallback.
                    return om.readValue(data, Number.class);
                } catch (IOException e1) {
                    // Its not a number so it must be a string.
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached connection while it passes a one-second validity check; otherwise it
     * closes the stale one, ignoring errors, and opens a new one from the configured URL, username
     * and password. Every public operation goes through here, so they all share whatever
     * connection is current.
     */
    private Connection getDBConnection() throws SQLException {
        if (connection != null) {
            if (connection.isValid(1)) {
                return connection;
            } else {
                try {
                    // Closing a connection that is already broken can throw; that is ignored
                    // because the field is replaced right after.
                    connection.close();
                } catch (SQLException e) {
                    // No action needed.
                }
            }
        }
        // If opening fails, the SQLException propagates and the field keeps the old, invalid
        // reference, so the next call runs the validity check and tries to reconnect again.
        connection = DriverManager.getConnection(
            Configuration.getProperty("metrics_database_url"),
            Configuration.getProperty("metrics_database_username"),
            Configuration.getProperty("metrics_database_password")
        );
        return connection;
    }
}
