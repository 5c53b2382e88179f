/*
 * Runs QueryDSL SQL work as single transactions on pooled JDBC connections, as a base for
 * data-access subclasses. Constructors or setPool/setPools choose a read-write pool and an
 * optional read-only pool, and also build the QueryDSL Configuration from the read-write pool.
 * Each do* method borrows a connection through queryFactory, which resets it to manual commit. It
 * then applies the caller's function, commits, and hands the connection back through dispose in a
 * finally block. On failure it rolls back and marks an error meter; the variants differ in how
 * failure reaches the caller: a wrapped SQLException, a logged null, or a QueryException.
 */
package com.fennoza.server.data.querydsl;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.database.DBDialect;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.querydsl.core.QueryException;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.types.UtilUUIDType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.derby.client.net.NetConnection;

public abstract class QueryDSLDB {
    /**
     * Schema names kept as public, non-final statics; nothing in this class reads them.
     */
    public static String SCHEMA_RBAC = "RBAC";
    public static String SCHEMA_EVAUTHDB = "EV_AUTHDB";
    public static String SCHEMA_APP = "EV_APP";
    public static String SCHEMA_CONFIG = "CONFIG";
    /**
     * Each timer spans the caller's function plus the commit; the rate meters are marked only
     * after a successful commit, and the error meters on any failure in that span.
     */
    private final Timer readOnlyQueryExecutionTime;
    private final Timer readWriteQueryExecutionTime;
    private final Meter readWriteQueryRate;
    private final Meter readOnlyQueryRate;
    private final Meter readOnlyErrorRate;
    private final Meter readWriteErrorRate;
    /**
     * Both fields may hold the same pool when a single pool or id is given; getPool falls back to
     * the read-write pool when the read-only one is null.
     */
    private DatabaseConnectionPool readWriteDatasource;
    private DatabaseConnectionPool readOnlyDatasource;
    private DBDialect dialect;
    /**
     * Stays null unless setSchema is called, in which case queryFactory applies nothing.
     */
    private String schema;
    /**
     * Built from the read-write pool's templates and shared by every query factory this instance
     * creates.
     */
    private Configuration configuration;


    /**
     * The pools are assigned before the metrics are read, and metrics must supply all six named
     * timers and meters.
     */
    protected QueryDSLDB(final DatabaseConnectionPool readWriteDatasource, final DatabaseConnectionPool readOnlyDatasource, final DBDialect dialect, final Metrics metrics) {

        this.setPool(readWriteDatasource, readOnlyDatasource, dialect);

        this.readOnlyQueryExecutionTime = metrics.getMetric(Metrics.READ_ONLY_QUERY_EXECUTION_TIME);
        this.readWriteQueryExecutionTime = metrics.getMetric(Metrics.READ_WRITE_QUERY_EXECUTION_TIME);
        this.readWriteQueryRate = metrics.getMetric(Metrics.READ_WRITE_QUERY_RATE);
        this.readOnlyQueryRate = metrics.getMetric(Metrics.READ_ONLY_QUERY_RATE);
        this.readOnlyErrorRate = metrics.getMetric(Metrics.READ_ONLY_ERROR_RATE);
        this.readWriteErrorRate = metrics.getMetric(Metrics.READ_WRITE_ERROR_RATE);
    }

    /**
     * One pool serves both read-write and read-only work.
     */
    protected QueryDSLDB(DatabaseConnectionPool datasource, DBDialect dialect, Metrics metrics) {
        this(datasource, datasource, dialect, metrics);
    }

    /**
     * For the JAVA and MYSQL dialects a UtilUUIDType is registered for java.util.UUID values; the
     * MYSQL case falls through into the empty default, which adds nothing.
     */
    private Configuration buildConfiguration(DatabaseConnectionPool datasource) {
        final Configuration configuration = new Configuration(datasource.getTemplates());
        switch (datasource.getDBDialect()) {
            case JAVA:
            case MYSQL: {
                configuration.register(new UtilUUIDType(true));
            }
            default: {
                //nothing
            }
        }
        return configuration;
    }

    protected QueryDSLDB(final int readWriteDatabaseId, final Metrics metrics) {
        this(readWriteDatabaseId, readWriteDatabaseId, metrics);
    }

    /**
     * Pools are looked up by id; for example (3, 3) gives the same pool for both modes.
     */
    protected QueryDSLDB(final int readWriteDatabaseId, final int readOnlyDatabaseId, final Metrics metrics) {
        setPools(readWriteDatabaseId, readOnlyDatabaseId);
        this.readOnlyQueryExecutionTime= metrics.getMetric(Metrics.READ_ONLY_QUERY_EXECUTION_TIME);
        this.readWriteQueryExecutionTime = metrics.getMetric(Metrics.READ_WRITE_QUERY_EXECUTION_TIME);
        this.readWriteQueryRate = metrics.getMetric(Metrics.READ_WRITE_QUERY_RATE);
        this.readOnlyQueryRate = metrics.getMetric(Metrics.READ_ONLY_QUERY_RATE);
        this.readOnlyErrorRate = metrics.getMetric(Metrics.READ_ONLY_ERROR_RATE);
        this.readWriteErrorRate = metrics.getMetric(Metrics.READ_WRITE_ERROR_RATE);
    }

    protected void setPool(final int databaseId) {
        setPools(databaseId, databaseId);
    }

    protected void setPools(int readWriteDatabaseId, int readOnlyDatabaseId) {
        // The dialect comes from the read-write pool, so a read-only pool of another dialect still
        // uses the read-write pool's Configuration.
        setPool(DatabaseConnectionPool.getPool(readWriteDatabaseId),DatabaseConnectionPool.getPool(readOnlyDatabaseId), DatabaseConnectionPool.getPool(readWriteDatabaseId).getDBDialect());
    }

    protected void setPool(final DatabaseConnectionPool readWriteDatasource, final DatabaseConnectionPool readOnlyDatasource, final DBDialect dialect) {
        this.readWriteDatasource = readWriteDatasource;
        this.readOnlyDatasource = readOnlyDatasource;
        this.dialect = dialect;
        // Because the Configuration is rebuilt here, switching pools later also changes the
        // Configuration used by factories created afterwards.
        this.configuration = buildConfiguration(readWriteDatasource);
    }


    /**
     * Borrows from the read-write pool, so release it with dispose(factory), which also uses that
     * pool.
     */
    protected SQLQueryFactory queryFactory() throws SQLException {
       return queryFactory(false);
    }

    @SneakyThrows
    protected SQLQueryFactory queryFactory(final boolean readOnly) throws SQLException {
        SQLQueryFactory queryFactory = null;
        final Connection connection = getPool(readOnly).getConnection();
        final long tsTime = System.currentTimeMillis();
        try {
        // A connection already in manual commit may hold leftover work from an earlier user, so it
        // is rolled back. One still in auto-commit first gets READ_COMMITTED, then auto-commit is
        // turned off.
        if (!connection.getAutoCommit()) {
            connection.rollback();
        } else {
            setTransactionIsolationLevel(connection);
            connection.setAutoCommit(false);
        }
        // Set on every borrowing so a connection that was used read-only earlier is switched back
        // when write access is asked for.
        connection.setReadOnly(readOnly);
        // The schema is applied only to Derby network client connections and only when it is
        // non-empty.
        if(connection instanceof NetConnection && !StringUtils.isEmpty(schema)) {
            connection.setSchema(schema);
        }
        } catch (final Exception exception) {
            getPool(readOnly).freeConnection(connection);
            throw exception;
        }
        // The supplier always returns this one connection, so every query built from the factory
        // joins the same transaction. getConnection() later yields the same connection for commit,
        // rollback and release.
        queryFactory = new SQLQueryFactory(configuration, () -> connection);
        return queryFactory;
    }

    protected void dispose(final SQLQueryFactory queryFactory) {
        this.dispose(queryFactory, false);
    }
    /**
     * readOnly must match the flag passed to queryFactory so the connection returns to the pool
     * that lent it; a null factory is ignored, which lets finally blocks call this after a failed
     * borrow.
     */
    protected void dispose(final SQLQueryFactory queryFactory, boolean readOnly) {
        if (queryFactory != null) {
            final Connection connection = queryFactory.getConnection();
            getPool(readOnly).freeConnection(connection);
        }
    }

    /**
     * For example, getPool(true) with readOnlyDatasource null returns readWriteDatasource.
     */
    private DatabaseConnectionPool getPool(boolean readOnly) {
        if(readOnly && readOnlyDatasource != null) {
            return readOnlyDatasource;
        }else {
            return readWriteDatasource;
        }
    }

    /**
     * Failure only logs a warning; the connection keeps its current isolation level and setup
     * continues.
     */
    protected void setTransactionIsolationLevel(final Connection connection) {
        try {
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        } catch (final Exception exception) {
            Slf4jLoggerManager.getSystemLogger()
                    .warn("Database connection does not support requested isolation level!\n" + exception.getMessage());
        }
    }

    /**
     * Fixes the exception type of CheckedFunctionEx to Exception.
     */
    @FunctionalInterface
    public interface CheckedFunction<T, R> extends CheckedFunctionEx<Exception, T, R> { }

    @FunctionalInterface
    public interface CheckedConsumer<T> { public void accept(T e) throws Exception; }

    @FunctionalInterface
    public interface CheckedFunctionEx<E extends Throwable, T, R> {
        R apply(T t) throws E;
    }

    @FunctionalInterface
    public interface CheckedConsumerEx<E extends Throwable, T> {
        void accept(T t) throws E;
    }


    /**
     * Runs on the read-only pool, and any failure reaches the caller as a SQLException.
     */
    protected <R> R doReadOnlyTransactionChecked(CheckedFunctionEx<SQLException, SQLQueryFactory, R> query) throws SQLException {
        return  doTransactionChecked(query, true);
    }


    protected void doTransactionVoidChecked(CheckedConsumerEx<SQLException, SQLQueryFactory> query) throws SQLException {
        // The consumer is adapted to a function that returns null so the shared transaction path
        // can run it.
        doTransactionChecked(factory -> {
            query.accept(factory);
            return null;
        }, false);
    }
    protected <R> R doTransactionChecked(CheckedFunctionEx<SQLException, SQLQueryFactory, R> query) throws SQLException {
        return  doTransactionChecked(query, false);
    }
     @SneakyThrows
     protected  <R> R doTransactionChecked(CheckedFunctionEx<SQLException, SQLQueryFactory, R> query, boolean readOnly) throws SQLException {
            R retValue = null;
            SQLQueryFactory queryFactory = null;
            try {
                queryFactory = queryFactory(readOnly);
                try {
                    // The timer context closes when this try exits, so the measured time includes
                    // the commit, and it is recorded on failure too.
                    try(Timer.Context ctx = (readOnly ? readOnlyQueryExecutionTime :readWriteQueryExecutionTime).time()){
                        retValue = query.apply(queryFactory);
                        queryFactory.getConnection().commit();
                    }
                    (readOnly ? readOnlyQueryRate :readWriteQueryRate).mark();
                } catch (final Exception exception) {
                    (readOnly ? readOnlyErrorRate :readWriteErrorRate).mark();
                    // A failing rollback is only logged, so the original failure is still the one
                    // thrown.
                    try {
                        queryFactory.getConnection().rollback();
                    } catch (final SQLException sqlException) {
                        Slf4jLoggerManager.getSystemLogger()
                                .error("Error rolling back transaction", sqlException);
                    }
                    throw new SQLException(exception);
                }
            } finally {
                try {
                    // A SQLException from releasing the connection is only logged so it does not
                    // hide the result or the original exception; other exceptions propagate.
                    this.dispose(queryFactory, readOnly);
                } catch (final Exception sqlException) {
                    // only an undeclared SQLException is handled here
                    if (!(sqlException instanceof SQLException)) {
                        throw sqlException;
                    }
                    Slf4jLoggerManager.getSystemLogger()
                            .error("Error closing sql connection", sqlException);
                }
            }
            return retValue;
    }

    /**
     * Returns the function's result, or null when the transaction fails.
     */
    protected <R> R doReadOnlyTransaction(Function<SQLQueryFactory, R> query) {
        return doTransaction(query, true);
    }

    /**
     * The Optional is empty both when the function returns null and when the transaction fails, so
     * callers cannot tell those cases apart.
     */
    protected <R> Optional<R> doReadOnlyTransactionOp(Function<SQLQueryFactory, R> query) {
        return Optional.ofNullable(doTransaction(query, true));
    }
    protected <R> Optional<R> doTransactionOp(Function<SQLQueryFactory, R> query) {
        return Optional.ofNullable(doTransaction(query, false));
    }

    protected <R> R doTransaction(Function<SQLQueryFactory, R> query) {
        return doTransaction(query, false);
    }

    @SneakyThrows
    protected <R> R doTransaction(Function<SQLQueryFactory, R> query, boolean readOnly) {
        R retValue = null;
        SQLQueryFactory queryFactory = null;
        try {
            queryFactory = queryFactory(readOnly);
            try {
                try(Timer.Context ctx = (readOnly ? readOnlyQueryExecutionTime :readWriteQueryExecutionTime).time()){
                    retValue = query.apply(queryFactory);
                    queryFactory.getConnection().commit();
                }
                (readOnly ? readOnlyQueryRate :readWriteQueryRate).mark();
            } catch (final Exception exception) {
                Slf4jLoggerManager.getSystemLogger()
                        .error("Error executing sql: " + query, exception);
                (readOnly ? readOnlyErrorRate :readWriteErrorRate).mark();
                try {
                    queryFactory.getConnection().rollback();
                } catch (final SQLException sqlException) {
                    Slf4jLoggerManager.getSystemLogger()
                            .error("Error rollingback transaction", exception);
                }
            }
        } catch (final Exception sqe) {
            // queryFactory rethrows SQLException without declaring it
            if (!(sqe instanceof SQLException)) {
                throw sqe;
            }
            Slf4jLoggerManager.getSystemLogger()
                    .error("Failed to create Query Factory", sqe);
        } finally {
            if(queryFactory!= null) {
                try {
                    this.dispose(queryFactory, readOnly);
                } catch (final Exception sqlException) {
                    // only an undeclared SQLException is handled here
                    if (!(sqlException instanceof SQLException)) {
                        throw sqlException;
                    }
                    Slf4jLoggerManager.getSystemLogger()
                            .error("Error closing sql connection", sqlException);
                }
            }
        }
        return retValue;
    }

    protected void doTransactionVoid(Consumer<SQLQueryFactory> query) {
        // A void write has no result to report a failure by, so it throws QueryException.
        doTransactionUnchecked(factory -> {
            query.accept(factory);
            return null;
        });
    }

    @SneakyThrows
    protected <R> R doTransactionUnchecked(CheckedFunction<SQLQueryFactory, R> query){
        R retValue = null;
        SQLQueryFactory queryFactory = null;
        try {
            queryFactory = queryFactory();
            try {
                try(Timer.Context ctx = readWriteQueryExecutionTime.time()){
                    retValue = query.apply(queryFactory);
                    queryFactory.getConnection().commit();
                }
                readWriteQueryRate.mark();
            } catch (final Exception exception) {
                Slf4jLoggerManager.getSystemLogger()
                        .error("Error executing sql: " + query, exception);
                readWriteErrorRate.mark();
                try {
                    queryFactory.getConnection().rollback();
                } catch (final SQLException sqlException) {
                    Slf4jLoggerManager.getSystemLogger()
                            .error("Error rollingback transaction", exception);
                }
                // The outer catch also sees this QueryException; because it is not a SQLException
                // it is rethrown as is and not wrapped a second time.
                throw new QueryException(exception);
            }
        } catch(final Exception sqe) {
            // queryFactory rethrows SQLException without declaring it
            if (!(sqe instanceof SQLException)) {
                throw sqe;
            }
            Slf4jLoggerManager.getSystemLogger()
                    .error("Failed to create Query Factory", sqe);
            // Only a SQLException from borrowing reaches here, and it is wrapped so the method
            // still throws unchecked.
            throw new QueryException(sqe);
        }
        finally {
            try {
                // Releases to the read-write pool, matching the borrow through queryFactory()
                // above.
                this.dispose(queryFactory);
            } catch (final Exception sqlException) {
                // only an undeclared SQLException is handled here
                if (!(sqlException instanceof SQLException)) {
                    throw sqlException;
                }
                Slf4jLoggerManager.getSystemLogger()
                        .error("Error closing sql connection", sqlException);
            }
        }
        return retValue;
    }

    @SneakyThrows
    protected void doTransactionUncheckedVoid(CheckedConsumer<SQLQueryFactory> query){
        SQLQueryFactory queryFactory = null;
        try {
            queryFactory = queryFactory();
            try {
                try(Timer.Context ctx = readWriteQueryExecutionTime.time()){
                   query.accept(queryFactory);
                    queryFactory.getConnection().commit();
                }
                readWriteQueryRate.mark();
            } catch (final Exception exception) {
                Slf4jLoggerManager.getSystemLogger()
                        .error("Error executing sql: " + query, exception);
                readWriteErrorRate.mark();
                try {
                    queryFactory.getConnection().rollback();
                } catch (final SQLException sqlException) {
                    Slf4jLoggerManager.getSystemLogger()
                            .error("Error rollingback transaction", exception);
                }
                // As above, the outer catch rethrows this QueryException unchanged because it is
                // not a SQLException.
                throw new QueryException(exception);
            }
        } catch(final Exception sqe) {
            // queryFactory rethrows SQLException without declaring it
            if (!(sqe instanceof SQLException)) {
                throw sqe;
            }
            Slf4jLoggerManager.getSystemLogger()
                    .error("Failed to create Query Factory", sqe);
            throw new QueryException(sqe);
        }
        finally {
            try {
                this.dispose(queryFactory);
            } catch (final Exception sqlException) {
                // only an undeclared SQLException is handled here
                if (!(sqlException instanceof SQLException)) {
                    throw sqlException;
                }
                Slf4jLoggerManager.getSystemLogger()
                        .error("Error closing sql connection", sqlException);
            }
        }
    }

    /**
     * Affects only connections borrowed after this call; passing null or an empty string stops the
     * schema from being set.
     */
    protected void setSchema(final String schema) {
        this.schema = schema;

    }
}
