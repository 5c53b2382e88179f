/*
 * Keeps a static registry of numbered JDBC pools, and builds each pool's dialect and Querydsl
 * templates from the URL it was created with. Connections come from DriverManager and are reused
 * through one idle deque per pool. getConnection pops the newest idle connection and checks it;
 * freeConnection pushes a returned one back on the front and closes the oldest once more than
 * MAX_IDLE are waiting. getPool returns nothing for a number until setPool has run for it.
 */
package com.fennoza.utils.database;

import com.querydsl.sql.DerbyTemplates;
import com.querydsl.sql.H2Templates;
import com.querydsl.sql.MySQLTemplates;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLTemplates;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A registry of numbered JDBC connection pools: 0 application, 1 authentication, 2 application
 * read-only, 3 authentication read-only. Each pool keeps the connections handed back to it and
 * gives them out again while they are still valid; connections beyond the idle limit are closed.
 */
public class DatabaseConnectionPool {

    /**
     * A free that brings the count to 33 idle closes the oldest, so at most 32 stay idle;
     * connections in use are never counted.
     */
    private static final int MAX_IDLE = 32;
    private static final int VALIDATION_TIMEOUT_SECONDS = 5;
    /**
     * setPool is synchronized for replacements, while getPool reads the concurrent map without
     * taking a lock.
     */
    private static final Map<Integer, DatabaseConnectionPool> POOLS = new ConcurrentHashMap<>();

    /**
     * Volatile so that a setUrl on one thread is seen by the next connection opened on another.
     */
    private volatile String url;
    private final String username;
    private final String password;
    private final DBDialect dialect;
    private final SQLTemplates templates;
    /**
     * Used as a stack: pushes and pops both happen at the front, so the newest connection is
     * reused first and the stalest drifts to the back, where trimming removes it.
     */
    private final LinkedBlockingDeque<Connection> idle = new LinkedBlockingDeque<>();

    private DatabaseConnectionPool(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.dialect = DBDialect.fromUrl(url);
        this.templates = buildTemplates(dialect);
    }

    /**
     * @return the pool registered under that number, or null when there is none
     */
    public static DatabaseConnectionPool getPool(int id) {
        return POOLS.get(id);
    }

    /**
     * Registers a pool after loading the driver and proving the database can be reached, so a
     * pool only exists once it can hand out connections. Any earlier pool under the number is
     * replaced and its idle connections closed.
     */
    public static synchronized void setPool(int id, String driver, String url, String username, String password)
            throws ClassNotFoundException, SQLException {
        Class.forName(driver);
        DatabaseConnectionPool pool = new DatabaseConnectionPool(url, username, password);
        // A failure to connect throws here, before the registry is touched, so a URL that cannot
        // be reached never replaces a working pool.
        pool.freeConnection(pool.getConnection());

        DatabaseConnectionPool old = POOLS.put(id, pool);
        if (old != null) {
            old.closeIdle();
        }
    }

    public Connection getConnection() throws SQLException {
        Connection connection;
        // Dead idle connections are closed and skipped one after another, so a single call may
        // drain the whole deque before it opens a fresh connection.
        while ((connection = idle.pollFirst()) != null) {
            if (isUsable(connection)) {
                return connection;
            }
            closeQuietly(connection);
        }
        return DriverManager.getConnection(url, username, password);
    }

    public void freeConnection(Connection connection) {
        // Null is ignored. A closed connection, or one whose isClosed check fails, is dropped
        // instead of being pooled.
        if (connection == null) {
            return;
        }
        try {
            if (connection.isClosed()) {
                return;
            }
        } catch (SQLException e) {
            closeQuietly(connection);
            return;
        }
        // offerFirst never fails on this unbounded deque, so the size check is what does the
        // trimming, one connection per call.
        if (!idle.offerFirst(connection) || idle.size() > MAX_IDLE) {
            Connection extra = idle.pollLast();
            if (extra != null) {
                closeQuietly(extra);
            }
        }
    }

    /**
     * Points the pool at another database address, e.g. after the PostgreSQL flock moved its
     * leader. Idle connections to the old address are closed.
     */
    public void setUrl(String url) {
        this.url = url;
        // Runs after the new URL is set, so any connection opened from this point on uses the new
        // address.
        closeIdle();
    }

    public DBDialect getDBDialect() {
        return dialect;
    }

    public SQLTemplates getTemplates() {
        return templates;
    }

    /**
     * Names are printed with their schema and quoted, as the tables are created with upper case
     * names in their own schemas on every database.
     */
    private static SQLTemplates buildTemplates(DBDialect dialect) {
        switch (dialect) {
            case POSTGRES:
                return PostgreSQLTemplates.builder().printSchema().quote().build();
            case MYSQL:
                return MySQLTemplates.builder().printSchema().quote().build();
            case H2:
                return H2Templates.builder().printSchema().quote().build();
            case JAVA:
            default:
                return DerbyTemplates.builder().printSchema().quote().build();
        }
    }

    private void closeIdle() {
        Connection connection;
        while ((connection = idle.pollFirst()) != null) {
            closeQuietly(connection);
        }
    }

    private boolean isUsable(Connection connection) {
        try {
            return !connection.isClosed() && connection.isValid(VALIDATION_TIMEOUT_SECONDS);
        } catch (SQLException e) {
            return false;
        }
    }

    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            // already unusable
        }
    }
}
