package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.data.model.factory.ScramPasswordFactory;
import com.fennoza.server.data.model.generated.auth.QScramPassword;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.core.types.ConstructorExpression;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.SQLQueryFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.security.GeneralSecurityException;
import java.io.UnsupportedEncodingException;

/**
 * Provides storage and retrieval of scram password info for scram clients.
 */
public class ScramPasswordDAO extends QueryDSLDB {

    QScramPassword qPassword = QScramPassword.password;

    public static final int DEFAULT_ITERATIONS = 4096;
    /**
     * SCRAM labels for deriving the client and server keys from the salted password. The exact
     * text, including case and the space, is part of the derivation.
     */
    public static final String CLIENT_KEY = "Client Key";
    public static final String SERVER_KEY = "Server Key";

    public ScramPasswordDAO(int connectionPoolMinSize, int connectionPoolMaxSize, Metrics metrics) {
        super(connectionPoolMinSize, connectionPoolMaxSize, metrics);
        setSchema(QueryDSLDB.SCHEMA_EVAUTHDB);
    }

    /**
     * change a login's password.
     * @param id the SCRAM login whose password to change
     * @param password the new password for the login
     * @param transaction the transaction the change is added to
     */
    public ScramPassword set(UUID id, String password, TransactionDAO transaction) throws GeneralSecurityException, UnsupportedEncodingException {
        // The hash is computed now, but nothing is written until the transaction is committed. The
        // returned value is the one that will be stored.
        ScramPassword scramPassword = ScramPasswordFactory.hash(id, password);
        transaction.add(getChangePasswordQuery(scramPassword));
        return scramPassword;
    }

    /**
     * change a login's password.
     * @param id the SCRAM login whose password to change
     * @param password the new password for the login
     */
    public ScramPassword set(UUID id, String password) throws GeneralSecurityException, UnsupportedEncodingException {
        ScramPassword scramPassword = ScramPasswordFactory.hash(id, password);
        // Runs the delete and insert in a transaction of its own rather than queuing them.
        doTransactionVoid(getChangePasswordQuery(scramPassword));
        return scramPassword;
    }

    /**
     * update an existing login to have a new UUID.
     * by replacing the primary key, foreign keys in other databases won't connect to the
     * updated row.
     * @param id the login whose password to update
     * @param newId the new UUID to be applied.
     */
    public void updateUserId(UUID id, UUID newId) {
        // Only the key changes; hash, salt and iterations stay as they are. If no row matches the
        // id, nothing is updated.
        doTransactionVoid(queryFactory -> queryFactory.update(qPassword)
            .where(qPassword.id.eq(id))
            .set(qPassword.id, newId)
            .execute());
    }

    private Consumer<SQLQueryFactory> getChangePasswordQuery(ScramPassword scramPassword) {
        return transactionConnection -> {
            // Deleting first turns the insert into a replace. It works whether or not a row for
            // this id exists, and the insert never collides with the old row. Both statements run
            // inside whatever transaction executes this consumer.
            transactionConnection.delete(qPassword)
                .where(qPassword.id.eq(scramPassword.getId()))
                .execute();
            // populate maps the bean's properties onto the matching columns.
            transactionConnection.insert(qPassword)
                .populate(scramPassword)
                .execute();
        };
    }

    private Consumer<SQLQueryFactory> getChangePasswordQuery(UUID id, String password) throws GeneralSecurityException, UnsupportedEncodingException {
        return getChangePasswordQuery(ScramPasswordFactory.hash(id, password));
    }

    /**
     * remove a set scram login from the database if present.
     * @param id the id to remove
     */
    public void remove(UUID id) {
        doTransactionVoid(
            transactionConnection -> transactionConnection.delete(qPassword)
                .where(qPassword.id.eq(id))
                .execute()
        );
    }

    /**
     * get the scram password information for the provided scram login id.
     * will return null if no such login is found.
     * @param id the scram login id to get information for.
     * @return the salted and hashed password.
     */
    public ScramPassword get(UUID id) {
        // Read failures are swallowed, so null means either no such login or a database error. Use
        // getChecked to tell them apart.
        try {
            return getChecked(id);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * get the scram password information for the provided scram login id.  Will return null if no
     * such login is found.  Differs from {@link ScramPasswordDAO#get(UUID id)} in as much as it can throw
     * a SQLException.
     * @param id the scram login id to get information for.
     * @return the salted and hashed password.
     * @throws SQLException if there was an exception while getting the data
     */
    public ScramPassword getChecked(UUID id) throws SQLException {
        // fetchOne returns null when no row matches and throws if more than one row matches the
        // id.
        return doReadOnlyTransactionChecked(
            transactionConnection -> transactionConnection.select(scramPasswordConstructor())
                .from(qPassword)
                .where(qPassword.id.eq(id))
                .fetchOne()
        );
    }

    private ConstructorExpression<ScramPassword> scramPasswordConstructor() {
        // Columns are matched to a ScramPassword constructor by type and position, so this order
        // must follow that constructor's parameters.
        return Projections.constructor(ScramPassword.class,
                                       qPassword.id.as("id"),
                                       qPassword.serverKey.as("serverKey"),
                                       qPassword.clientKey.as("clientKey"),
                                       qPassword.salt.as("salt"),
                                       qPassword.iterations.as("iterations"));
    }

    /**
     * get the list of scram logins in the store.
     * @return the list of scram clients
     */
    public List<UUID> getLogins() {
        // No ordering is applied, so ids come back in whatever order the database returns.
        return doReadOnlyTransaction(transactionConnection -> transactionConnection.select(qPassword.id)
            .from(qPassword)
            .fetch());
    }
}
