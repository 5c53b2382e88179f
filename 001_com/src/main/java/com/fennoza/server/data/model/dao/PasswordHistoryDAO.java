/*
 * Keeps a per-user history of salted password hashes in the auth schema so a new password can be
 * checked against recent ones. Each entry holds a user id, timestamp, hash, salt and hash version.
 * Version 0 entries hold a password that decryptPassword can recover; upgrade and
 * insertPasswordHistory turn them into version 1 hashes with a fresh salt. Adding an entry also
 * prunes that user's entries older than the retention window in days. isPasswordInHistory rehashes
 * the candidate with each recent entry's salt to compare.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.bean.PasswordHistory;
import com.fennoza.server.data.model.generated.auth.QPasswordhistory;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.auth.PasswordUtils;
import com.querydsl.core.types.ConstructorExpression;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import java.sql.SQLException;

public class PasswordHistoryDAO extends QueryDSLDB {
    /**
     * hash_version values: 0 marks a recoverable stored password, 1 a salted hash.
     */
    private static final int VERSION_BASIC = 0;
    private static final int VERSION_HASH = 1;
    protected QPasswordhistory passwordHistory = QPasswordhistory.passwordhistory;
    private ServerSettingDAO serverSettingDAO;

    public PasswordHistoryDAO(ServerSettingDAO serverSettingDAO, int poolId, Metrics metrics) {
        super(poolId, metrics);
        this.serverSettingDAO = serverSettingDAO;
        setSchema(SCHEMA_EVAUTHDB);
    }

    /**
     * Converts every version-0 row to version 1. Each row is updated in its own transaction,
     * matched by id and datetime, so rows finished before a failure keep their new hash.
     */
    public void upgrade() throws SQLException {
        List<PasswordHistory> passwordHistories = doTransactionChecked(p -> p.select(passwordHistoryConstructor())
                .from(passwordHistory)
                .where(passwordHistory.hash_version.eq(VERSION_BASIC))
                .fetch());

        for (PasswordHistory history : passwordHistories) {
            upgradeHistory(history);
            // populate writes the bean's fields back, including the new salt and version.
            doTransactionChecked(p -> p.update(passwordHistory)
                    .populate(history)
                    .where(passwordHistory.id.eq(history.getId())
                            .and(passwordHistory.datetime.eq(history.getDatetime())))
                    .execute());
        }
    }

    /**
     * Mutates history in place and leaves version-1 entries untouched. The plain password must be
     * recovered with the old salt before the new random salt replaces it.
     */
    private static void upgradeHistory(PasswordHistory history) {
        if (history.getVersion() == VERSION_BASIC) {
            byte[] salt = PasswordUtils.generateSalt();

            String password =
                    PasswordUtils.decryptPassword(history.getSalt(), history.getPassword());
            history.setPassword(PasswordUtils.hashPassword(
                    password,
                    salt));
            history.setSalt(Base64.encodeBase64String(salt));
            history.setVersion(VERSION_HASH);
        }
    }

    /**
     * Returns true if any entry newer than the cutoff matches p hashed with that entry's salt.
     * Example: days 90 puts the cutoff 7,776,000,000 ms before now.
     */
    public boolean isPasswordInHistory(UUID u, String p, long days) {
        long now = System.currentTimeMillis();

        Timestamp oldestTime = new Timestamp(getOldestPasswordTime(now, days));

        List<PasswordHistory> history =
                doTransaction(factory -> factory.select(passwordHistoryConstructor())
                        .from(passwordHistory)
                        .where(passwordHistory.id.eq(u)
                                .and(passwordHistory.datetime.gt(oldestTime)))
                        .fetch());

        // Salts differ per entry, so p is rehashed for each row rather than hashed once.
        boolean reused = history.stream().anyMatch(
                x -> x.getPassword().equals(PasswordUtils.hashPassword(p, Base64.decodeBase64(x.getSalt()))));

        return reused;
    }

    @NotNull
    private ConstructorExpression<PasswordHistory> passwordHistoryConstructor() {
        // Aliases must match the PasswordHistory constructor; the salt value is read from the
        // username column.
        return Projections.constructor(
                PasswordHistory.class,
                passwordHistory.id.as("id"),
                passwordHistory.datetime.as("datetime"),
                passwordHistory.password.as("password"),
                passwordHistory.username.as("salt"),
                passwordHistory.hash_version.as("hashVersion"));
    }

    /**
     * Opens its own transaction for both the insert and the pruning.
     */
    public void addPasswordToHistory(UUID userGuid, long time, String pass, long days) {
        doTransactionVoid(p -> addPasswordToHistory(userGuid, time, pass, p, days));
    }

    /**
     * Adds the work to tdao as a factory callback.
     */
    public void addPasswordToHistory(UUID userGuid, long time, String pass, TransactionDAO tdao, long days) {
        tdao.add(factory -> addPasswordToHistory(userGuid, time, pass, factory, days));
    }

    /**
     * Inserts a version-1 entry with a fresh salt, then on the same factory deletes the user's
     * entries older than time minus days. The cutoff follows the given time, not the clock.
     */
    public void addPasswordToHistory(UUID userGuid, long time, String pass, SQLQueryFactory p, long days) {

        byte[] salt = PasswordUtils.generateSalt();

        String hashedPassword =
                PasswordUtils.hashPassword(pass, salt);

        p.insert(passwordHistory)
                .set(passwordHistory.id, userGuid)
                .set(passwordHistory.username, Base64.encodeBase64String(salt)) //the username column holds the password salt
                .set(passwordHistory.datetime, new Timestamp(time))
                .set(passwordHistory.password, hashedPassword)
                .set(passwordHistory.hash_version, VERSION_HASH)
                .execute();
        long oldestTime = getOldestPasswordTime(time, days);
        removeOldPasswordsFromHistory(userGuid, oldestTime, p);
    }

    /**
     * Upgrades a version-0 bean before inserting so new rows are stored as hashes. This mutates
     * the passed bean.
     */
    public void insertPasswordHistory(PasswordHistory history, SQLQueryFactory factory) {
        upgradeHistory(history);
        factory.insert(passwordHistory).populate(history).execute();
    }

    /**
     * lt is strict, so an entry exactly at the cutoff survives.
     */
    private void removeOldPasswordsFromHistory(UUID u, long time, SQLQueryFactory p) {
        p.delete(passwordHistory)
                .where(passwordHistory.id.eq(u)
                        .and(passwordHistory.datetime.lt(new Timestamp(time))))
                .execute();
    }

    /**
     * Example: time 1,000,000,000,000 and days 1 give 999,913,600,000.
     */
    private long getOldestPasswordTime(long time, long days) {
        final long MILLIS_IN_A_DAY = 24L * 60 * 60 * 1000L;
        final long daysMillis = MILLIS_IN_A_DAY * days;

        return time - daysMillis;
    }

    /**
     * Deletes every history entry for the user in its own transaction.
     */
    public void removeHistory(UUID u) {
        doTransactionVoid(p -> removeHistory(u, p));
    }

    public void removeHistory(UUID u, SQLQueryFactory p) {
        p.delete(passwordHistory)
                .where(passwordHistory.id.eq(u))
                .execute();
    }
}
