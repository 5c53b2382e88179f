/*
 * Maps one SQL table, METRICS, for Querydsl SQL queries, with one typed path per column. Each
 * column is declared twice: once as a path field built with createString or createDateTime, and
 * once in addMetadata, which tells Querydsl the column's name and JDBC type. The constructor runs
 * addMetadata only after the field initializers have filled every path, so each registration
 * receives a non-null path. Column names come partly from the key of a Metrics constant and partly
 * from string literals. Every column is VARCHAR except timestamp, so metric values are read and
 * written as strings.
 */
package com.fennoza.server.metrics;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * Querydsl SQL uses this class both as the table expression in from, insert and update clauses and
 * as the owner of its column paths; the self-referencing type parameter lets inherited builder
 * methods return QMetrics.
 */
public class QMetrics extends RelationalPathBase<QMetrics> {
    /**
     * A shared default instance whose query alias is METRICS. It is created once when the class
     * loads; code that needs a second alias for the same table, as in a self-join, would construct
     * another QMetrics with a different variable name.
     */
    public static final QMetrics metrics = new QMetrics("METRICS");

    /**
     * The string given to createString becomes the path's column name. It must match the name
     * given to ColumnMetadata.named for the same field in addMetadata, which is why both places
     * read the same Metrics key here.
     */
    public final StringPath app_pool_size = createString(Metrics.APP_POOL_SIZE.key);
    public final StringPath app_read_pool_size = createString(Metrics.APP_READ_POOL_SIZE.key);
    public final StringPath auth_pool_size = createString(Metrics.AUTH_POOL_SIZE.key);
    public final StringPath auth_read_pool_size = createString(Metrics.AUTH_READ_POOL_SIZE.key);
    /**
     * From here on, some columns are named by literals instead of Metrics keys. These literals are
     * repeated in addMetadata, so renaming a column means editing both lines.
     */
    public final StringPath camsdb_pool_size = createString("camsdb_pool_size");
    public final StringPath camsdb_query_error_rate = createString("camsdb_query_error_rate");
    public final StringPath camsdb_query_execution_time = createString("camsdb_query_execution_time");
    public final StringPath camsdb_query_rate = createString("camsdb_query_rate");
    public final StringPath cc_receive_bw = createString(Metrics.CC_RECEIVE_BW.key);
    public final StringPath cc_send_bw = createString(Metrics.CC_SEND_BW.key);
    public final StringPath configdb_pool_size = createString("configdb_pool_size");
    public final StringPath configdb_query_error_rate = createString("configdb_query_error_rate");
    public final StringPath configdb_query_execution_time = createString("configdb_query_execution_time");
    public final StringPath configdb_query_rate = createString("configdb_query_rate");
    public final StringPath cpu_utilisation = createString(Metrics.CPU_UTILISATION.key);
    public final StringPath cs_event_rate = createString(Metrics.CS_EVENT_RATE.key);
    public final StringPath cs_message_rate = createString(Metrics.CS_MESSAGE_RATE.key);
    public final StringPath cs_response_rate = createString(Metrics.CS_RESPONSE_RATE.key);
    public final StringPath db_disk_usage = createString(Metrics.DB_DISK_USAGE.key);
    public final StringPath encoder_connection_rate = createString(Metrics.ENCODER_CONNECTION_RATE.key);
    public final StringPath encoder_online_count = createString(Metrics.ENCODER_ONLINE_COUNT.key);
    public final StringPath filedescriptor_utilisation = createString(Metrics.FILEDESCRIPTOR_UTILISATION.key);
    public final StringPath free_disk = createString(Metrics.FREE_DISK.key);
    /**
     * heap_usage is named by a literal, and HEAP_USAGE below repeats that literal for callers that
     * need the column name as a plain string.
     */
    public final StringPath heap_usage = createString("heap_usage");
    public final StringPath keyframe_request_rate = createString(Metrics.KEYFRAME_REQUEST_RATE.key);
    public final StringPath memory_utilisation = createString(Metrics.MEMORY_UTILISATION.key);
    public final StringPath mux_control_session_event_rate = createString(Metrics.MUX_CONTROL_SESSION_EVENT_RATE.key);
    public final StringPath mux_control_session_message_rate = createString(Metrics.MUX_CONTROL_SESSION_MESSAGE_RATE.key);
    public final StringPath mux_control_session_response_rate = createString(Metrics.MUX_CONTROL_SESSION_RESPONSE_RATE.key);
    public final StringPath mux_incoming_bandwidth = createString(Metrics.MUX_INCOMING_BANDWIDTH.key);
    public final StringPath mux_outgoing_bandwidth = createString(Metrics.MUX_OUTGOING_BANDWIDTH.key);
    public final StringPath mux_packet_timeouts = createString(Metrics.MUX_PACKET_TIMEOUTS.key);
    public final StringPath new_mux_control_session_rate = createString(Metrics.NEW_MUX_CONTROL_SESSION_RATE.key);
    public final StringPath online_viewer_count = createString(Metrics.ONLINE_VIEWER_COUNT.key);
    public final StringPath other_channels_receive_bw = createString(Metrics.OTHER_CHANNELS_RECEIVE_BW.key);
    public final StringPath other_channels_send_bw = createString(Metrics.OTHER_CHANNELS_SEND_BW.key);
    /**
     * The six pgflock columns are named by literals. Their order here differs from the fast, full,
     * fast, full pattern of the rate lines only in layout; field order has no effect on column
     * lookup, which goes by name.
     */
    public final StringPath pgflock_fast_sync_fail_rate = createString("pgflock_fast_sync_fail_rate");
    public final StringPath pgflock_full_sync_fail_rate = createString("pgflock_full_sync_fail_rate");
    public final StringPath pgflock_fast_sync_rate = createString("pgflock_fast_sync_rate");
    public final StringPath pgflock_full_sync_rate = createString("pgflock_full_sync_rate");
    public final StringPath pgflock_fast_sync_time = createString("pgflock_fast_sync_time");
    public final StringPath pgflock_full_sync_time = createString("pgflock_full_sync_time");
    /**
     * Both garbage-collection timing columns are also exposed as the string constants
     * PS_SCAVENGE_TIME and PS_MARK_SWEEP_TIME, which hold the same literals.
     */
    public final StringPath ps_scavenge_time = createString("ps_scavenge_time");
    public final StringPath ps_mark_sweep_time = createString("ps_mark_sweep_time");
    public final StringPath read_only_error_rate = createString(Metrics.READ_ONLY_ERROR_RATE.key);
    public final StringPath read_only_query_execution_time = createString(Metrics.READ_ONLY_QUERY_EXECUTION_TIME.key);
    public final StringPath read_only_query_rate = createString(Metrics.READ_ONLY_QUERY_RATE.key);
    public final StringPath read_write_error_rate = createString(Metrics.READ_WRITE_ERROR_RATE.key);
    public final StringPath read_write_query_execution_time = createString(Metrics.READ_WRITE_QUERY_EXECUTION_TIME.key);
    public final StringPath read_write_query_rate = createString(Metrics.READ_WRITE_QUERY_RATE.key);
    public final StringPath reconnect_mux_control_session_rate = createString(Metrics.RECONNECT_MUX_CONTROL_SESSION_RATE.key);
    public final StringPath replication_delay = createString(Metrics.REPLICATION_DELAY.key);
    /**
     * The only non-string column: a DateTimePath typed as java.sql.Timestamp. Comparisons and
     * ordering on it are therefore built as date-time expressions rather than string ones.
     */
    public final DateTimePath<java.sql.Timestamp> timestamp = createDateTime("timestamp", java.sql.Timestamp.class);
    public final StringPath video_retransmit_rate = createString(Metrics.VIDEO_RETRANSMIT_RATE.key);
    public final StringPath video_socket_receive_bw = createString(Metrics.VIDEO_SOCKET_RECEIVE_BW.key);
    public final StringPath video_socket_send_bw = createString(Metrics.VIDEO_SOCKET_SEND_BW.key);
    public final StringPath viewers_new_connections = createString(Metrics.VIEWERS_NEW_CONNECTIONS.key);
    public final StringPath viewers_reconnections = createString(Metrics.VIEWERS_RECONNECTIONS.key);
    public final StringPath dropped_connect_attempts = createString(Metrics.DROPPED_CONNECT_ATTEMPTS.key);
    /**
     * These four ms_ columns and the two response-time columns below are not tied to any Metrics
     * constant; their names exist only as literals in this class.
     */
    public final StringPath ms_email = createString("ms_email");
    public final StringPath ms_sms = createString("ms_sms");
    public final StringPath ms_push = createString("ms_push");
    public final StringPath ms_webhook = createString("ms_webhook");
    /**
     * Both response-time columns are stored as VARCHAR like the other metrics, so any structure
     * inside the value has to be parsed by the code that reads it.
     */
    public final StringPath node_response_times = createString("node_response_times");
    public final StringPath messaging_node_response_times = createString("messaging_node_response_times");

    /**
     * Plain column-name strings, for code that builds column references without a QMetrics
     * instance. Each must stay equal to the literal used for its path field and its
     * ColumnMetadata, or lookups by name would miss the column.
     */
    public static final String PS_SCAVENGE_TIME = "ps_scavenge_time";
    public static final String PS_MARK_SWEEP_TIME = "ps_mark_sweep_time";
    /**
     * TIMESTAMP names the one column registered with Types.TIMESTAMP instead of VARCHAR.
     */
    public static final String TIMESTAMP = "timestamp";
    public static final String HEAP_USAGE = "heap_usage";

    /**
     * var is only the alias Querydsl writes for this table in generated SQL; the table itself
     * stays METRICS whatever alias is passed.
     */
    public QMetrics(String var) {
        // The two trailing arguments are the schema and the table name passed to
        // RelationalPathBase, and both are METRICS. PathMetadataFactory.forVariable turns var into
        // root path metadata, so this instance is a top-level table reference.
        super(QMetrics.class, PathMetadataFactory.forVariable(var), "METRICS", "METRICS");
        // Java runs instance field initializers after super returns and before this line, so every
        // path field already exists here. Calling addMetadata from any point that runs before
        // those initializers would register null paths.
        addMetadata();
    }

	/**
	 * A public no-argument overload beside the inherited two-argument addMetadata(Path,
	 * ColumnMetadata). It pairs each path field with a ColumnMetadata holding its column name and
	 * JDBC type. A path added as a field but left out of this method still works in queries built
	 * from the field, but carries no registered column metadata.
	 */
	public void addMetadata () {
        // Example: app_pool_size was created above with Metrics.APP_POOL_SIZE.key, and the same
        // key is registered here as VARCHAR. A metric value of 25 would be stored and read as the
        // string "25", not as a number.
        addMetadata(app_pool_size, ColumnMetadata.named(Metrics.APP_POOL_SIZE.key).ofType(Types.VARCHAR));
        addMetadata(app_read_pool_size, ColumnMetadata.named(Metrics.APP_READ_POOL_SIZE.key).ofType(Types.VARCHAR));
        addMetadata(auth_pool_size, ColumnMetadata.named(Metrics.AUTH_POOL_SIZE.key).ofType(Types.VARCHAR));
        addMetadata(auth_read_pool_size, ColumnMetadata.named(Metrics.AUTH_READ_POOL_SIZE.key).ofType(Types.VARCHAR));
        // From this line on, the literal names must be copied exactly from the matching
        // createString calls. A one-character difference leaves the field's path name and its
        // registered column name out of step.
        addMetadata(camsdb_pool_size, ColumnMetadata.named("camsdb_pool_size").ofType(Types.VARCHAR));
        addMetadata(camsdb_query_error_rate, ColumnMetadata.named("camsdb_query_error_rate").ofType(Types.VARCHAR));
        addMetadata(camsdb_query_execution_time, ColumnMetadata.named("camsdb_query_execution_time").ofType(Types.VARCHAR));
        addMetadata(camsdb_query_rate, ColumnMetadata.named("camsdb_query_rate").ofType(Types.VARCHAR));
        addMetadata(cc_receive_bw, ColumnMetadata.named(Metrics.CC_RECEIVE_BW.key).ofType(Types.VARCHAR));
        addMetadata(cc_send_bw, ColumnMetadata.named(Metrics.CC_SEND_BW.key).ofType(Types.VARCHAR));
        addMetadata(configdb_pool_size, ColumnMetadata.named("configdb_pool_size").ofType(Types.VARCHAR));
        addMetadata(configdb_query_error_rate, ColumnMetadata.named("configdb_query_error_rate").ofType(Types.VARCHAR));
        addMetadata(configdb_query_execution_time, ColumnMetadata.named("configdb_query_execution_time").ofType(Types.VARCHAR));
        addMetadata(configdb_query_rate, ColumnMetadata.named("configdb_query_rate").ofType(Types.VARCHAR));
        addMetadata(cpu_utilisation, ColumnMetadata.named(Metrics.CPU_UTILISATION.key).ofType(Types.VARCHAR));
        addMetadata(cs_event_rate, ColumnMetadata.named(Metrics.CS_EVENT_RATE.key).ofType(Types.VARCHAR));
        addMetadata(cs_message_rate, ColumnMetadata.named(Metrics.CS_MESSAGE_RATE.key).ofType(Types.VARCHAR));
        addMetadata(cs_response_rate, ColumnMetadata.named(Metrics.CS_RESPONSE_RATE.key).ofType(Types.VARCHAR));
        addMetadata(db_disk_usage, ColumnMetadata.named(Metrics.DB_DISK_USAGE.key).ofType(Types.VARCHAR));
        addMetadata(encoder_connection_rate, ColumnMetadata.named(Metrics.ENCODER_CONNECTION_RATE.key).ofType(Types.VARCHAR));
        addMetadata(encoder_online_count, ColumnMetadata.named(Metrics.ENCODER_ONLINE_COUNT.key).ofType(Types.VARCHAR));
        addMetadata(filedescriptor_utilisation, ColumnMetadata.named(Metrics.FILEDESCRIPTOR_UTILISATION.key).ofType(Types.VARCHAR));
        addMetadata(free_disk, ColumnMetadata.named(Metrics.FREE_DISK.key).ofType(Types.VARCHAR));
        // heap_usage uses the same literal as the HEAP_USAGE constant. Keep all three spellings
        // identical.
        addMetadata(heap_usage, ColumnMetadata.named("heap_usage").ofType(Types.VARCHAR));
        addMetadata(keyframe_request_rate, ColumnMetadata.named(Metrics.KEYFRAME_REQUEST_RATE.key).ofType(Types.VARCHAR));
        addMetadata(memory_utilisation, ColumnMetadata.named(Metrics.MEMORY_UTILISATION.key).ofType(Types.VARCHAR));
        addMetadata(mux_control_session_event_rate, ColumnMetadata.named(Metrics.MUX_CONTROL_SESSION_EVENT_RATE.key).ofType(Types.VARCHAR));
        addMetadata(mux_control_session_message_rate, ColumnMetadata.named(Metrics.MUX_CONTROL_SESSION_MESSAGE_RATE.key).ofType(Types.VARCHAR));
        addMetadata(mux_control_session_response_rate, ColumnMetadata.named(Metrics.MUX_CONTROL_SESSION_RESPONSE_RATE.key).ofType(Types.VARCHAR));
        addMetadata(mux_incoming_bandwidth, ColumnMetadata.named(Metrics.MUX_INCOMING_BANDWIDTH.key).ofType(Types.VARCHAR));
        addMetadata(mux_outgoing_bandwidth, ColumnMetadata.named(Metrics.MUX_OUTGOING_BANDWIDTH.key).ofType(Types.VARCHAR));
        addMetadata(mux_packet_timeouts, ColumnMetadata.named(Metrics.MUX_PACKET_TIMEOUTS.key).ofType(Types.VARCHAR));
        // This line has no space after the comma, but it registers metadata exactly as the lines
        // around it do.
        addMetadata(new_mux_control_session_rate,ColumnMetadata.named(Metrics.NEW_MUX_CONTROL_SESSION_RATE.key).ofType(Types.VARCHAR));
        addMetadata(online_viewer_count, ColumnMetadata.named(Metrics.ONLINE_VIEWER_COUNT.key).ofType(Types.VARCHAR));
        addMetadata(other_channels_receive_bw, ColumnMetadata.named(Metrics.OTHER_CHANNELS_RECEIVE_BW.key).ofType(Types.VARCHAR));
        addMetadata(other_channels_send_bw, ColumnMetadata.named(Metrics.OTHER_CHANNELS_SEND_BW.key).ofType(Types.VARCHAR));
        addMetadata(pgflock_fast_sync_fail_rate, ColumnMetadata.named("pgflock_fast_sync_fail_rate").ofType(Types.VARCHAR));
        addMetadata(pgflock_full_sync_fail_rate, ColumnMetadata.named("pgflock_full_sync_fail_rate").ofType(Types.VARCHAR));
        addMetadata(pgflock_fast_sync_rate, ColumnMetadata.named("pgflock_fast_sync_rate").ofType(Types.VARCHAR));
        addMetadata(pgflock_full_sync_rate, ColumnMetadata.named("pgflock_full_sync_rate").ofType(Types.VARCHAR));
        addMetadata(pgflock_fast_sync_time, ColumnMetadata.named("pgflock_fast_sync_time").ofType(Types.VARCHAR));
        addMetadata(pgflock_full_sync_time, ColumnMetadata.named("pgflock_full_sync_time").ofType(Types.VARCHAR));
        // These two GC timing registrations use the literals that PS_SCAVENGE_TIME and
        // PS_MARK_SWEEP_TIME also hold.
        addMetadata(ps_scavenge_time, ColumnMetadata.named("ps_scavenge_time").ofType(Types.VARCHAR));
        addMetadata(ps_mark_sweep_time, ColumnMetadata.named("ps_mark_sweep_time").ofType(Types.VARCHAR));
        addMetadata(read_only_error_rate, ColumnMetadata.named(Metrics.READ_ONLY_ERROR_RATE.key).ofType(Types.VARCHAR));
        addMetadata(read_only_query_execution_time, ColumnMetadata.named(Metrics.READ_ONLY_QUERY_EXECUTION_TIME.key).ofType(Types.VARCHAR));
        addMetadata(read_only_query_rate, ColumnMetadata.named(Metrics.READ_ONLY_QUERY_RATE.key).ofType(Types.VARCHAR));
        addMetadata(read_write_error_rate, ColumnMetadata.named(Metrics.READ_WRITE_ERROR_RATE.key).ofType(Types.VARCHAR));
        addMetadata(read_write_query_execution_time, ColumnMetadata.named(Metrics.READ_WRITE_QUERY_EXECUTION_TIME.key).ofType(Types.VARCHAR));
        addMetadata(read_write_query_rate, ColumnMetadata.named(Metrics.READ_WRITE_QUERY_RATE.key).ofType(Types.VARCHAR));
        addMetadata(reconnect_mux_control_session_rate, ColumnMetadata.named(Metrics.RECONNECT_MUX_CONTROL_SESSION_RATE.key).ofType(Types.VARCHAR));
        addMetadata(replication_delay, ColumnMetadata.named(Metrics.REPLICATION_DELAY.key).ofType(Types.VARCHAR));
        // The only registration with Types.TIMESTAMP. It matches the
        // DateTimePath<java.sql.Timestamp> field, so JDBC binds and reads this column as a
        // timestamp while every other column goes through as a string.
        addMetadata(timestamp, ColumnMetadata.named("timestamp").ofType(Types.TIMESTAMP));
        addMetadata(video_retransmit_rate, ColumnMetadata.named(Metrics.VIDEO_RETRANSMIT_RATE.key).ofType(Types.VARCHAR));
        addMetadata(video_socket_receive_bw, ColumnMetadata.named(Metrics.VIDEO_SOCKET_RECEIVE_BW.key).ofType(Types.VARCHAR));
        addMetadata(video_socket_send_bw, ColumnMetadata.named(Metrics.VIDEO_SOCKET_SEND_BW.key).ofType(Types.VARCHAR));
        addMetadata(viewers_new_connections, ColumnMetadata.named(Metrics.VIEWERS_NEW_CONNECTIONS.key).ofType(Types.VARCHAR));
        addMetadata(viewers_reconnections, ColumnMetadata.named(Metrics.VIEWERS_RECONNECTIONS.key).ofType(Types.VARCHAR));
        addMetadata(dropped_connect_attempts, ColumnMetadata.named(Metrics.DROPPED_CONNECT_ATTEMPTS.key).ofType(Types.VARCHAR));
        // The ms_ registrations close the method together with the two response-time columns. Each
        // of these six exists only as a literal here and in its field, with no Metrics key or
        // string constant behind it.
        addMetadata(ms_email, ColumnMetadata.named("ms_email").ofType(Types.VARCHAR));
        addMetadata(ms_sms, ColumnMetadata.named("ms_sms").ofType(Types.VARCHAR));
        addMetadata(ms_push, ColumnMetadata.named("ms_push").ofType(Types.VARCHAR));
        addMetadata(ms_webhook, ColumnMetadata.named("ms_webhook").ofType(Types.VARCHAR));
        // These are the last two registrations. A new metric column needs three things: a path
        // field, a matching line in this method, and a column of the same name in the METRICS
        // table.
        addMetadata(node_response_times, ColumnMetadata.named("node_response_times").ofType(Types.VARCHAR));
        addMetadata(messaging_node_response_times, ColumnMetadata.named("messaging_node_response_times").ofType(Types.VARCHAR));
    }
}
