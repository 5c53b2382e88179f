/*
 * Reads and writes cluster-coordination data in a PostgreSQL database over JDBC. It keeps the
 * flock configuration as JAXB XML in flock.config, one status row per cluster member in
 * flock.cluster_status, and a message queue in FLOCK.MESSAGE keyed by recipient. It also reads
 * server state such as replication, process start and replay times, and locks or disconnects
 * roles. Each thread works on its own connection held in a ThreadLocal, which is reopened whenever
 * it is missing or fails a validity check. startTransaction, commit and rollback bracket several
 * calls on that thread. setFlockConfig and setStatus join such a transaction or run their own, and
 * resolveException maps SQL errors to ACL or not-initialised exceptions.
 */
package com.fennoza.postgres.dao.impl;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgClusterProcess;
import com.fennoza.postgres.bean.cluster.PgClusterStatus;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.bean.message.AbstractPgMessage;
import com.fennoza.postgres.constants.flock.PgFlockClusterRole;
import com.fennoza.postgres.constants.flock.PgFlockClusterStatus;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.error.cluster.PgFlockAclMissingException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.error.cluster.PgFlockNotInitialisedException;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.LoggerFactory;

public class SimplePgManagementDao implements PgManagementDao {

    /**
     * Passed with username and password to DriverManager in getConnection each time a thread needs
     * a new connection; only the constructor assigns it.
     */
    private String url;
    private final String username;
    private final String password;

    public SimplePgManagementDao(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * One connection per thread, so transaction state set by startTransaction only affects later
     * calls made on the same thread.
     */
    private ThreadLocal<Connection> connectionHolder = new ThreadLocal<>();


    @Override
    public PgFlockConfig getFlockConfig() throws PgFlockConfigException {
        // Only the first row is read; setFlockConfig deletes every row before inserting, so the
        // table holds at most one row. Because errors go through resolveException, a missing table
        // also ends as PgFlockNotInitialisedException.
        try (Statement stm = getConnection().createStatement()) {
            ResultSet res = stm.executeQuery("SELECT data FROM flock.config");
            if(res.next()) {
                return unMarshal(PgFlockConfig.class, res.getString("data"));
            } else {
                throw new PgFlockNotInitialisedException();
            }
        } catch (SQLException e) {
            throw resolveException("Unable to read config", e);
        }
    }

    @Override
    public void setFlockConfig(PgFlockConfig config) throws PgFlockConfigException {
        try {
            // Encoding happens before the connection is touched, so a marshalling failure throws
            // before any row is deleted.
            String data = marshal(config);
            Connection con = getConnection();
            // Autocommit already off means a caller's transaction is open; commit is then left to
            // that caller. Otherwise delete and insert run in a transaction of their own, so a
            // failure between them cannot leave the table empty for getFlockConfig.
            final boolean inTxn = !con.getAutoCommit();
            if (!inTxn) {
                con.setAutoCommit(false);
            }
            PreparedStatement deleter = con.prepareStatement("DELETE FROM flock.config");
            PreparedStatement setter = con.prepareStatement("INSERT INTO flock.config(data) VALUES (?)");
            setter.setString(1, data);
            deleter.executeUpdate();
            setter.executeUpdate();
            deleter.close();
            setter.close();
            if(!inTxn) {
                con.commit();
                con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // Dropping the connection ends any open transaction on this thread, including an outer
            // one. The next getConnection opens a fresh connection in autocommit mode.
            quietClose();
            throw resolveException("Unable to set config", e);
        }
    }

    @Override
    public void setStatus(PgClusterStatus status) throws PgFlockConfigException {
        try {
            // This joins an outer transaction if one is open and commits only when it started the
            // transaction itself.
            Connection con = getConnection();
            final boolean inTxn = !con.getAutoCommit();
            if (!inTxn) {
                con.setAutoCommit(false);
            }
            // Delete-then-insert by id replaces just this member's row, acting as an upsert inside
            // the surrounding transaction.
            PreparedStatement deleter = con.prepareStatement("DELETE FROM flock.cluster_status WHERE id=?");
            PreparedStatement setter = con.prepareStatement("INSERT INTO flock.cluster_status(id, heartbeat, message, flock_role, flock_status, xact_timestamp, version) VALUES (?,?,?,?,?,?,?)");
            deleter.setString(1, status.getId());
            setter.setString(1, status.getId());
            setter.setLong(2, status.getHeartbeat());
            setter.setString(3, status.getMessage());
            // Role and status are stored as enum ordinals and read back in mapStatusRow by
            // position. Reordering the enum constants changes the meaning of stored rows, e.g. a
            // stored 1 always maps to whichever constant is second.
            setter.setInt(4, status.getFlockRole().ordinal());
            setter.setInt(5, status.getFlockStatus().ordinal());
            setter.setLong(6, status.getFlockXactTimestamp());
            setter.setString(7, status.getVersion());
            deleter.executeUpdate();
            setter.executeUpdate();
            deleter.close();
            setter.close();
            if (!inTxn) {
                con.commit();
                con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            quietClose();
            throw resolveException("Unable to set status", e);
        }

    }

    @Override
    public void deleteStatus(String id) throws PgFlockConfigException {
        // An id with no row deletes nothing and is not an error.
        try (PreparedStatement deleter = getConnection().prepareStatement("DELETE FROM flock.cluster_status WHERE id=?")) {
            deleter.setString(1, id);
            deleter.executeUpdate();
        } catch (SQLException e) {
            throw resolveException("Unable to delete cluster status", e);
        }

    }

    @Override
    public List<PgClusterStatus> getAllMemberStatus() throws PgFlockConfigException {
        // Ordering by id keeps the list order stable between calls.
        try(PreparedStatement query = getConnection().prepareStatement("SELECT * FROM flock.cluster_status ORDER BY id")) {
            List<PgClusterStatus> lst = new ArrayList<>();
            ResultSet res = query.executeQuery();
            while(res.next()) {
                lst.add(mapStatusRow(res));
            }
            return lst;
        } catch(SQLException e) {
            throw resolveException("Unable to get all cluster status", e);
        }
    }

    @Override
    public Optional<String> getReplicationMode(PgClusterConfig cluster) {
        // Matches a streaming standby whose application_name equals the cluster id and returns its
        // sync_state text from the first row. No row and an SQL error both give empty, so callers
        // cannot tell them apart.
        try(PreparedStatement query = getConnection().prepareStatement("SELECT sync_state FROM pg_stat_replication WHERE application_name=? AND state='streaming'")) {
            query.setString(1, cluster.getId());
            ResultSet res = query.executeQuery();
            if(res.next()) {
                return Optional.of(res.getString("sync_state"));
            } else {
                return Optional.empty();
            }
        } catch(SQLException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<PgClusterProcess> getProcessDetails() {
        // The id joins the postmaster start time and the config load time with '|', so it changes
        // when the server restarts or reloads its configuration. The unnamed function columns take
        // the function names as labels, which the getters below rely on.
        final String sql = "SELECT concat( cast(pg_postmaster_start_time() as varchar), '|', cast(pg_conf_load_time() as varchar) ) AS id," +
                "inet_server_addr(), inet_server_port(), pg_postmaster_start_time(), pg_last_xact_replay_timestamp()";
        try(PreparedStatement query = getConnection().prepareStatement(sql)) {
            ResultSet res = query.executeQuery();
            if(res.next()) {
                PgClusterProcess process = new PgClusterProcess();
                process.setId(res.getString("id"));
                process.setIp(res.getString("inet_server_addr"));
                process.setPort(res.getInt("inet_server_port"));
                // Converted to milliseconds since the epoch.
                process.setStartTime(res.getTimestamp("pg_postmaster_start_time").getTime());
                // Null when no transaction has been replayed, as on a primary, so it becomes an
                // empty Optional.
                Timestamp lastXact = res.getTimestamp("pg_last_xact_replay_timestamp");
                if(lastXact != null) {
                    process.setLastXactTime(Optional.of(lastXact.getTime()));
                } else {
                    process.setLastXactTime(Optional.empty());
                }
                return Optional.of(process);
            }
        } catch(SQLException e) {
            // errors are reported as no process details
        }
        return Optional.empty();
    }

    @Override
    public void writeMessage(AbstractPgMessage message, String to) throws PgFlockConfigException {
        // The type column holds the fully qualified class name that getMessagesFor later loads to
        // pick the JAXB class.
        try(PreparedStatement query = getConnection().prepareStatement("INSERT INTO FLOCK.MESSAGE(id,timestamp,type,recipient,data) VALUES (?,?,?,?,?)")) {
            query.setString(1, message.getId());
            query.setLong(2, message.getTimestamp());
            query.setString(3, message.getClass().getName());
            query.setString(4, to);
            query.setString(5, marshal(message));
            query.executeUpdate();
        } catch (SQLException e) {
            throw new PgFlockConfigException("Failed to write cluster message", e);
        }
    }

    @Override
    public int getMessageCountFor(String clusterId) throws PgFlockConfigException {
        try(PreparedStatement query = getConnection().prepareStatement("SELECT count(*) as c FROM FLOCK.MESSAGE WHERE recipient=?")) {
            query.setString(1, clusterId);
            ResultSet res = query.executeQuery();
            // count(*) always yields one row; the 0 is only a fallback.
            return res.next() ? res.getInt("c") : 0;
        } catch (SQLException e) {
            throw new PgFlockConfigException("Failed to check for pending messages", e);
        }
    }

    @Override
    public List<AbstractPgMessage> getMessagesFor(String clusterId) throws PgFlockConfigException {
        // Oldest messages come first. Any row that fails makes the whole call throw, since
        // catching Exception also covers an unknown class name, a class that is not an
        // AbstractPgMessage, and decode errors.
        try(PreparedStatement query = getConnection().prepareStatement("SELECT timestamp, type, data FROM FLOCK.MESSAGE WHERE recipient=? ORDER BY timestamp")) {
            List<AbstractPgMessage> messages = new ArrayList<>();
            query.setString(1, clusterId);
            ResultSet res = query.executeQuery();
            while(res.next()) {
                Class<? extends AbstractPgMessage> clazz = Class.forName(res.getString("type")).asSubclass(AbstractPgMessage.class);
                messages.add(unMarshal(clazz, res.getString("data")));
            }
            return messages;
        } catch (Exception e) {
            throw new PgFlockConfigException("Failed to load pending messages", e);
        }
    }

    @Override
    public boolean messageHandled(String messageId) throws PgFlockConfigException {
        try(PreparedStatement query = getConnection().prepareStatement("SELECT id FROM FLOCK.MESSAGE WHERE id=?")) {
            query.setString(1, messageId);
            ResultSet res = query.executeQuery();
            // A message counts as handled once its row is gone, so this is also true for an id
            // that was never written.
            return !res.next();
        } catch (Exception e) {
            throw new PgFlockConfigException("Failed to query for message id", e);
        }
    }

    @Override
    public void deleteMessage(String messageId) throws PgFlockConfigException {
        try(PreparedStatement query = getConnection().prepareStatement("DELETE FROM FLOCK.MESSAGE WHERE id=?")) {
            query.setString(1, messageId);
            query.executeUpdate();
        } catch (SQLException e) {
            throw new PgFlockConfigException("Failed to delete message", e);
        }
    }

    @Override
    public void deleteMessagesFor(String to, Class<? extends AbstractPgMessage> type) throws PgFlockConfigException {
        // The type is matched by exact class name, so rows of subclasses are kept.
        try(PreparedStatement query = getConnection().prepareStatement("DELETE FROM FLOCK.MESSAGE WHERE recipient=? AND type=?")) {
            query.setString(1, to);
            query.setString(2, type.getName());
            query.executeUpdate();
        } catch (SQLException e) {
            throw new PgFlockConfigException("Failed to delete message", e);
        }
    }

    @Override
    public void startTransaction() throws PgFlockConfigException {
        try {
            // Only affects this thread's connection. If that connection later fails validation,
            // getConnection replaces it and the open transaction is lost.
            getConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new PgFlockConfigException("Unable to start DB transaction", e);
        }
    }

    @Override
    public void commit() throws PgFlockConfigException {
        try {
            Connection con = getConnection();
            con.commit();
            // Restoring autocommit makes later single statements commit immediately and lets
            // setFlockConfig and setStatus manage their own transactions again.
            con.setAutoCommit(true);
        } catch (SQLException e) {
            quietClose();
            throw new PgFlockConfigException("Unable to commit DB transaction", e);
        }
    }

    @Override
    public void rollback() {
        try {
            // Errors are swallowed and the connection is always closed, so the next call starts a
            // new connection in autocommit mode.
            getConnection().rollback();
        } catch (SQLException e) {
        } finally {
            quietClose();
        }
    }

    @Override
    public void setAccountLocked(String username, boolean locked) throws PgFlockConfigException {
        // role names cannot be bound as parameters, so quote the identifier
        String role = "\"" + String.valueOf(username).replace("\"", "\"\"") + "\"";
        try(Statement stm = getConnection().createStatement()) {
            // NOLOGIN stops new logins but leaves existing sessions open; kickUser ends those.
            stm.execute(String.format("ALTER ROLE %s %s", role, locked ? "NOLOGIN" : "LOGIN"));
        } catch(SQLException e) {
            throw new PgFlockConfigException("Failed to set account " + username  + " to locked: " +locked, e);

        }
    }


    @Override
    public void kickUser(String username) throws PgFlockConfigException {
        // Terminates every backend of the named user except the session running this query. The
        // thrown exception does not carry the cause.
        try(PreparedStatement stm = getConnection().prepareStatement("SELECT pg_terminate_backend(pg_stat_activity.pid)" +
                "FROM pg_stat_activity WHERE usename=? AND pid <> pg_backend_pid()")) {
            stm.setString(1, username);
            stm.execute();
        } catch (Exception e) {
            throw new PgFlockConfigException("Failed to kick user " + username);
        }
    }

    private PgClusterStatus mapStatusRow(ResultSet res) throws SQLException {
        PgClusterStatus status = new PgClusterStatus();
        status.setId(res.getString("id"));
        status.setHeartbeat(res.getLong("heartbeat"));
        status.setMessage(res.getString("message"));
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, which is not
        // wrapped in PgFlockConfigException.
        status.setFlockRole(PgFlockClusterRole.values()[res.getInt("flock_role")]);
        status.setFlockStatus(PgFlockClusterStatus.values()[res.getInt("flock_status")]);
        status.setFlockXactTimestamp(res.getLong("xact_timestamp"));
        status.setVersion(res.getString("version"));
        return status;
    }

    private static String marshal(Object data) throws PgFlockConfigException {
        try {
            StringWriter writer = new StringWriter();
            // A JAXB context is built on each call from the object's runtime class, so message
            // subclasses are encoded as their own type.
            JAXBContext jc = JAXBContext.newInstance(data.getClass());
            Marshaller marshaller = jc.createMarshaller();
            marshaller.marshal(data, writer);
            return writer.toString();
        } catch (Exception e) {
            throw new PgFlockConfigException("Unable to encode flock config", e);
        }
    }

    /**
     * The cast is unchecked; the caller's class argument decides the JAXB context and the expected
     * type.
     */
    private <T> T unMarshal(Class<T> clazz, String config) throws PgFlockConfigException {
        try {
            JAXBContext jc = JAXBContext.newInstance(clazz);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            return (T)unmarshaller.unmarshal(new StringReader(config));
        } catch (Exception e) {
            throw new PgFlockConfigException("Unable to decode flock config", e);
        }
    }

    /**
     * Classification depends on the server's message text. Text containing pg_hba maps to
     * PgFlockAclMissingException, and the exact missing-database or missing-table texts map to
     * PgFlockNotInitialisedException. A null message or any other text gives a plain
     * PgFlockConfigException.
     */
    private static PgFlockConfigException resolveException(String message, SQLException ex) {
        if(ex.getMessage() != null) {
            if (ex.getMessage().contains("pg_hba")) {
                return new PgFlockAclMissingException(message, ex);
            }
            if (ex.getMessage().equals("FATAL: database \"flock\" does not exist") ||
                    ex.getMessage().startsWith("ERROR: relation \"flock.config\" does not exist") ||
                    ex.getMessage().startsWith("ERROR: relation \"flock.cluster_status\" does not exist")) {
                return new PgFlockNotInitialisedException();
            }
        }
        return new PgFlockConfigException(message, ex);
    }

    private Connection getConnection() throws SQLException {
        Connection connection = connectionHolder.get();
        // isValid waits up to 5 seconds. An absent or invalid connection is closed and replaced,
        // which silently drops any transaction it held.
        if(connection == null || !connection.isValid(5)) {
            quietClose();
            connection = DriverManager.getConnection(url, username, password);
            connectionHolder.set(connection);
        }
        return connection;
    }

    @Override
    public void quietClose() {
        try {
            Connection connection = connectionHolder.get();
            if(connection != null) {
                // Removing before closing clears the holder even when close throws, so the next
                // getConnection opens a new connection.
                connectionHolder.remove();
                connection.close();
            }
        } catch(SQLException e) {
            LoggerFactory.getLogger(getClass()).error("Failed to close db connection", e);
        }
    }

    @Override
    public void close() {
        // Closes only the calling thread's connection; connections held by other threads stay
        // open.
        quietClose();
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs on the finalizer thread, so quietClose there only sees that thread's ThreadLocal
        // slot.
        quietClose();
        super.finalize();
    }
}
