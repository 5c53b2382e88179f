/*
 * Stores each user's app-specific passwords as hashed credential rows (server key, client key,
 * salt, iterations) keyed by the user UUID plus a password id. Write paths hash the plaintext
 * through ScramPasswordFactory, wrap the result in AppSpecificPasswordDetails and insert it inside
 * a transaction. Read paths project a fixed set of columns into a map and rebuild
 * AppSpecificPasswordDetails from it. Login metadata is kept twice per row: as a JSON string in
 * lastLogin, converted by the one shared ObjectMapper, and as a timestamp in lastLoginTs, which is
 * the ordering removeOldest relies on.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.beans.AppSpecificPasswordDetails;
import com.fennoza.server.data.model.factory.ScramPasswordFactory;
import com.fennoza.server.data.model.generated.auth.QAppSpecificPassword;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QMap;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.io.UnsupportedEncodingException;

public class AppSpecificPasswordDAO extends QueryDSLDB {
    private Logger log = Slf4jLoggerManager.getSystemLogger();

    /**
     * Shared query path used by every statement below, so all of them target the same table.
     */
    private QAppSpecificPassword qAppSpecificPassword = QAppSpecificPassword.appSpecificPassword;
    /**
     * Created once in the constructor and reused by both serialiseLastLogin and
     * deserialiseLastLogin.
     */
    private ObjectMapper mapper;

    /**
     * Passes pool sizing and metrics to QueryDSLDB, then sets SCHEMA_EVAUTHDB as the schema before
     * any query from this DAO runs.
     */
    public AppSpecificPasswordDAO(int connections, int maxConnections, Metrics metrics) {
        super(connections, maxConnections, metrics);
        this.mapper = new ObjectMapper();
        setSchema(SCHEMA_EVAUTHDB);
    }

    /**
     * Only inserts; replacing an existing password goes through updatePassword, which deletes
     * first. The details carry no login metadata, so lastLogin is written as null.
     */
    public void setPassword(UUID user, String password, String passwordId, String passwordName) throws GeneralSecurityException, UnsupportedEncodingException, SQLException {
        AppSpecificPasswordDetails appSpecificPasswordDetails =
                new AppSpecificPasswordDetails(ScramPasswordFactory.hash(user, password), passwordId, passwordName, null);

        doTransactionVoidChecked(sqlQueryFactory ->
                sqlQueryFactory.insert(qAppSpecificPassword)
                        .set(qAppSpecificPassword.id, appSpecificPasswordDetails.getId())
                        .set(qAppSpecificPassword.serverKey, appSpecificPasswordDetails.getServerKey())
                        .set(qAppSpecificPassword.clientKey, appSpecificPasswordDetails.getClientKey())
                        .set(qAppSpecificPassword.salt, appSpecificPasswordDetails.getSalt())
                        .set(qAppSpecificPassword.iterations, appSpecificPasswordDetails.getIterations())
                        .set(qAppSpecificPassword.passwordId, appSpecificPasswordDetails.getPasswordId())
                        .set(qAppSpecificPassword.description, appSpecificPasswordDetails.getDescription())
                        .set(qAppSpecificPassword.lastLogin, serialiseLastLogin(appSpecificPasswordDetails.getLastLogin()))
                        .set(qAppSpecificPassword.lastLoginTs, new Timestamp(0))
                        .execute()
        );
    }

    /**
     * Replaces a password by deleting the old row and inserting a fresh hash in the same
     * transaction, so a failed insert rolls back the delete too. The supplied loginMetaData is
     * stored as JSON in lastLogin.
     */
    public void updatePassword(UUID user, String password, String passwordId, String passwordDescription, LoginMetaData loginMetaData) throws GeneralSecurityException, UnsupportedEncodingException, SQLException {
        AppSpecificPasswordDetails appSpecificPasswordDetails =
                new AppSpecificPasswordDetails(ScramPasswordFactory.hash(user, password), passwordId, passwordDescription, loginMetaData);

        doTransactionVoidChecked(sqlQueryFactory -> {
            // Scoped to both user and passwordId, so the user's other app passwords are left in
            // place.
            sqlQueryFactory.delete(qAppSpecificPassword).where(qAppSpecificPassword.id.eq(user).and(qAppSpecificPassword.passwordId.eq(passwordId))).execute();
            sqlQueryFactory.insert(qAppSpecificPassword)
                    .set(qAppSpecificPassword.id, appSpecificPasswordDetails.getId())
                    .set(qAppSpecificPassword.serverKey, appSpecificPasswordDetails.getServerKey())
                    .set(qAppSpecificPassword.clientKey, appSpecificPasswordDetails.getClientKey())
                    .set(qAppSpecificPassword.salt, appSpecificPasswordDetails.getSalt())
                    .set(qAppSpecificPassword.iterations, appSpecificPasswordDetails.getIterations())
                    .set(qAppSpecificPassword.passwordId, appSpecificPasswordDetails.getPasswordId())
                    .set(qAppSpecificPassword.description, appSpecificPasswordDetails.getDescription())
                    .set(qAppSpecificPassword.lastLogin, serialiseLastLogin(appSpecificPasswordDetails.getLastLogin()))
                    .execute();
        });
    }

    /**
     * The inner select fetches up to numToKeep passwordIds for this user, newest lastLoginTs
     * first, and the outer delete removes the user's rows whose passwordId is not in that list.
     * Example: five passwords with numToKeep 3 leaves the three most recently used and deletes the
     * other two. The id check on the outer delete keeps other users' rows out of reach even when
     * they share a passwordId.
     */
    public void removeOldest(UUID user, int numToKeep) throws SQLException {
        doTransactionVoidChecked(sqlQueryFactory -> sqlQueryFactory.delete(qAppSpecificPassword)
            .where(qAppSpecificPassword.passwordId.notIn(
                    sqlQueryFactory.select(qAppSpecificPassword.passwordId).from(qAppSpecificPassword).where(qAppSpecificPassword.id.eq(user)).orderBy(qAppSpecificPassword.lastLoginTs.desc()).limit(numToKeep).fetch())
                    .and(qAppSpecificPassword.id.eq(user))).execute()
        );
    }

    /**
     * Changes only the description column; when no row matches user and passwordId, nothing is
     * updated and no error is raised.
     */
    public void updatePasswordDescription(UUID id, String passwordId, String descriptionToSet) throws SQLException {
        doTransactionVoidChecked(sqlQueryFactory ->
                sqlQueryFactory.update(qAppSpecificPassword)
                        .set(qAppSpecificPassword.description, descriptionToSet)
                        .where(qAppSpecificPassword.id.eq(id).and(qAppSpecificPassword.passwordId.eq(passwordId))).execute()
        );
    }

    /**
     * Writes the JSON copy and the timestamp together so removeOldest ranks by the latest login.
     * loginMetaData must be non-null, because getTimeStamp is called on it directly.
     */
    public void setLastLogin(UUID id, String passwordId, LoginMetaData loginMetaData) throws SQLException {
        doTransactionVoidChecked(sqlQueryFactory ->
                sqlQueryFactory.update(qAppSpecificPassword)
                        .set(qAppSpecificPassword.lastLogin, serialiseLastLogin(loginMetaData))
                        .set(qAppSpecificPassword.lastLoginTs, new Timestamp(loginMetaData.getTimeStamp()))
                        .where(qAppSpecificPassword.id.eq(id)
                                .and(qAppSpecificPassword.passwordId.eq(passwordId))
                        ).execute()
        );
    }

    /**
     * fetchOne expects at most one row for the user and passwordId pair; null is returned when
     * there is none.
     */
    public AppSpecificPasswordDetails getAppPassword(UUID id, String passwordId) throws SQLException {
        Map<Expression<?>, ?> appSpecificPasswordData;
        if((appSpecificPasswordData = doReadOnlyTransactionChecked(sqlQueryFactory ->
                sqlQueryFactory.select(columns()).from(qAppSpecificPassword).where(qAppSpecificPassword.id.eq(id)
                        .and(qAppSpecificPassword.passwordId.eq(passwordId))).fetchOne()))== null) {
            return null;
        }
        return buildAppSpecificPasswordDetails(appSpecificPasswordData);
    }

    /**
     * fetch returns an empty list when the user has no app passwords, so the result is an empty
     * list rather than null.
     */
    public List<AppSpecificPasswordDetails> getAppPasswords(UUID id) throws SQLException {
        List<Map<Expression<?>, ?>> appSpecificPasswordsData;
        appSpecificPasswordsData = doReadOnlyTransactionChecked(sqlQueryFactory ->
                sqlQueryFactory.select(columns()).from(qAppSpecificPassword).where(qAppSpecificPassword.id.eq(id)).fetch());
        return appSpecificPasswordsData.stream().map(this::buildAppSpecificPasswordDetails).collect(Collectors.toList());
    }

    /**
     * Reads each projected column by its path and casts it. iterations is unboxed, so a null in
     * that column would throw. lastLogin comes back as null when it is absent or cannot be parsed.
     */
    private AppSpecificPasswordDetails buildAppSpecificPasswordDetails(Map<Expression<?>, ?> appPasswordData) {
        return new AppSpecificPasswordDetails(
                (UUID) appPasswordData.get(qAppSpecificPassword.id),
                (String) appPasswordData.get(qAppSpecificPassword.serverKey),
                (String) appPasswordData.get(qAppSpecificPassword.clientKey),
                (String) appPasswordData.get(qAppSpecificPassword.salt),
                ((Integer) appPasswordData.get(qAppSpecificPassword.iterations)).intValue(),
                (String) appPasswordData.get(qAppSpecificPassword.passwordId),
                (String) appPasswordData.get(qAppSpecificPassword.description),
                deserialiseLastLogin((String) appPasswordData.get(qAppSpecificPassword.lastLogin))
        );
    }

    /**
     * Must list every key that buildAppSpecificPasswordDetails reads; lastLoginTs is deliberately
     * left out, so loaded details carry only the JSON login metadata.
     */
    private QMap columns() {
        return Projections.map(
                qAppSpecificPassword.id,
                qAppSpecificPassword.serverKey,
                qAppSpecificPassword.clientKey,
                qAppSpecificPassword.salt,
                qAppSpecificPassword.iterations,
                qAppSpecificPassword.passwordId,
                qAppSpecificPassword.description,
                qAppSpecificPassword.lastLogin);
    }

    public void deleteAppPassword(UUID id, String passwordId) throws SQLException {
        doTransactionChecked(sqlQueryFactory ->
                sqlQueryFactory.delete(qAppSpecificPassword)
                        .where(qAppSpecificPassword.id.eq(id).and(qAppSpecificPassword.passwordId.eq(passwordId))).execute()
        );
    }

    public void deleteAll(UUID id) throws SQLException {
        doTransactionChecked(sqlQueryFactory ->
                sqlQueryFactory.delete(qAppSpecificPassword)
                        .where(qAppSpecificPassword.id.eq(id)).execute()
        );
    }

    /**
     * Adds the delete to the caller's TransactionDAO instead of opening a transaction here, so it
     * runs together with the other work queued on that transaction.
     */
    public void deleteAll(UUID id, TransactionDAO transaction) {
        transaction.add(sqlQueryFactory ->
                sqlQueryFactory.delete(qAppSpecificPassword)
                        .where(qAppSpecificPassword.id.eq(id)).execute()
        );
    }

    /**
     * Null metadata maps to a null column. A Jackson failure is logged and also yields null, so
     * the row is still written, just without login details.
     */
    private String serialiseLastLogin(LoginMetaData lastLoginMetaData) {
        if (lastLoginMetaData == null) {
            return null;
        }
        try {
            return mapper.writeValueAsString(lastLoginMetaData);
        } catch (JsonProcessingException e) {
            log.warn("AppSpecificPasswordDAO: failed to serialise LoginMetaData");
            return null;
        }
    }

    /**
     * Mirror of serialiseLastLogin; malformed JSON is logged and treated as no last login rather
     * than failing the read.
     */
    private LoginMetaData deserialiseLastLogin(String lastLogin) {
        if (lastLogin == null) {
            return null;
        }
        try {
            return mapper.readValue(lastLogin, LoginMetaData.class);
        } catch (IOException e) {
            log.warn("AppSpecificPasswordDAO: failed to de-serialise LoginMetaData");
            return null;
        }
    }
}
