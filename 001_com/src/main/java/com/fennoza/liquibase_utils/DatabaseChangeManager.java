/*
 * Runs Liquibase changelog operations against a JDBC database: applying pending changesets, or
 * marking them as applied without running them. Every public entry point funnels into exec. exec
 * first tries to release the changelog lock row, then builds a Liquibase instance from the
 * connection and the static resource accessor, runs the chosen action and commits. The accessor is
 * shared static state, so setResourceAccessor changes it for every later call.
 */
package com.fennoza.liquibase_utils;

import com.fennoza.utils.function.ErrorOrConsumer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;

public class DatabaseChangeManager {

    private static ResourceAccessor accessor = new ClassLoaderResourceAccessor();

    public static final String CLEAR_LOCKS =
            "update DATABASECHANGELOGLOCK \n" +
                    "set locked=false, lockgranted=null, lockedby=null\n" +
                    "where id=1";

    /**
     * Opens its own connection and closes it when the update finishes; connection failures surface
     * as DatabaseException.
     */
    public static void update(String db_url, String user, String pass, String changeLogFile) throws DatabaseException {
        try (
                Connection connection = DriverManager.getConnection(db_url, user, pass)
        ) {
            update(connection, changeLogFile);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    public static void update(Connection connection, String changeLogFile) throws DatabaseException {
        // The cast picks the overload that takes a contexts string; a null contexts value applies
        // no context filter.
        exec(connection, changeLogFile, liquibase -> liquibase.update((String) null));
    }


    public static void sync(Connection connection, String changeLogFile) throws DatabaseException {
        // Records every changeset in the changelog as executed without running its SQL.
        exec(connection, changeLogFile, liquibase -> liquibase.changeLogSync((String) null));
    }

    private static void exec(Connection connection, String changeLogFile, ErrorOrConsumer<Liquibase, LiquibaseException> action) throws DatabaseException {
        try {
            try (Statement s = connection.createStatement()) {
                // Frees a lock left behind by an interrupted run. Failure here, for example when
                // the lock table does not exist yet, is swallowed.
                s.execute(CLEAR_LOCKS);
            } catch (SQLException ignore) {
                // failing to clear a stale changelog lock is not fatal, but on PostgreSQL it aborts
                // an open transaction, which must be rolled back before Liquibase can use it
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
            }

            Database database = DatabaseFactory.getInstance()
                    .findCorrectDatabaseImplementation(new JdbcConnection(connection));

            Liquibase liquibase = new Liquibase(changeLogFile, accessor, database);
            action.accept(liquibase);
            connection.commit();
        } catch (SQLException | LiquibaseException e) {
            // SQL and Liquibase failures both become DatabaseException, so callers catch one type.
            throw new DatabaseException(e);
        }
    }

    public static void setResourceAccessor(ResourceAccessor accessor) {
        // Not synchronized; the new accessor affects all later exec calls in every thread.
        DatabaseChangeManager.accessor = accessor;
    }
}
