/*
 * Stores one JSON settings string per user id in the app schema's settings blob table. It returns
 * "{}" when a user has none and writes by updating an existing row or inserting a new one.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.generated.app.QUserSettingsBlob;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.database.DBDialect;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.querydsl.core.types.dsl.Wildcard;

import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

public class UserPreferenceBlobDAO extends QueryDSLDB {

    public static final QUserSettingsBlob BLOB = QUserSettingsBlob.userSettingsBlob;
    public static final String EMPTY_JSON = "{}";

    public UserPreferenceBlobDAO(final DatabaseConnectionPool connectionPool,
                                 final DBDialect dialect,
                                 final Metrics metrics) {
        super(connectionPool, dialect, metrics);
        setSchema(SCHEMA_APP);
    }
    /**
     * Same as the first constructor, but also passes a secondary pool through to QueryDSLDB.
     */
    public UserPreferenceBlobDAO(final DatabaseConnectionPool connectionPool,
                                 final DatabaseConnectionPool secondaryConnectionPool,
                                 final DBDialect dialect,
                                 final Metrics metrics) {
        super(connectionPool, secondaryConnectionPool, dialect, metrics);
        setSchema(SCHEMA_APP);
    }

    /**
     * Returns the stored conf text for the user. When there is no row, or the conf is null,
     * fetchFirst gives null and the result falls back to EMPTY_JSON, "{}".
     */
    public String get(UUID userId) {
        return Optional.ofNullable(doReadOnlyTransaction(con -> con.select(BLOB.conf)
                .from(BLOB)
                .where(BLOB.uuid.eq(userId))
                .fetchFirst()))
                .orElse(EMPTY_JSON);
    }

    /**
     * Counts the user's rows, then inserts when the count is zero and updates otherwise, all in
     * the same transaction as the count. If the user has two rows, the update rewrites both.
     */
    public void put(UUID userId, JSONObject configJsonObj) {
        doTransactionVoid(con -> {
            final long rowCount = con.select(Wildcard.count)
                    .from(BLOB)
                    .where(BLOB.uuid.eq(userId))
                    .fetchOne();
            if (rowCount == 0) {
                con.insert(BLOB)
                        .set(BLOB.uuid, userId)
                        .set(BLOB.conf, configJsonObj.toString())
                        .execute();
            } else {
                con.update(BLOB)
                        .set(BLOB.conf, configJsonObj.toString())
                        .where(BLOB.uuid.eq(userId))
                        .execute();
            }
        });
    }
}
