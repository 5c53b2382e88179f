/*
 * Keeps capability configuration JSON in the app schema, keyed by a hash string. Callers can look
 * a configuration up, store it with an insert-or-update, or check whether it exists. put counts
 * the existing rows and then inserts or updates inside a single transaction.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.generated.app.QCapabilitiesStore;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.database.DBDialect;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.querydsl.core.types.dsl.Wildcard;

import java.util.Optional;

import org.json.JSONObject;

public class CapabilitiesStoreDAO extends QueryDSLDB {

    public static final QCapabilitiesStore STORE = QCapabilitiesStore.capabilitiesStore;

    public CapabilitiesStoreDAO(DatabaseConnectionPool databaseConnectionPool, DBDialect dbDialect, Metrics metrics) {
        super(databaseConnectionPool, dbDialect, metrics);
        setSchema(SCHEMA_APP);
    }

    /**
     * fetchFirst gives the first matching conf, or null, which becomes an empty Optional.
     */
    public Optional<String> get(final String hash) {

        String c;
        c = doTransactionUnchecked(queryFactory ->
                queryFactory.select(STORE.conf).from(STORE).where(STORE.hash.eq(hash))
                .fetchFirst()
        );

        return Optional.ofNullable(c);
    }

    /**
     * The JSON is stored as its toString text.
     */
    public void put(final String hash, final JSONObject conf) {

        doTransactionVoid(queryFactory -> {
            Long count = queryFactory.select(Wildcard.count).from(STORE).where(STORE.hash.eq(hash)).fetchOne();
            // A count of 0 means no row has this hash, so one is inserted. Otherwise every row
            // with the hash has its conf overwritten.
            if(count==0) {
                queryFactory.insert(STORE)
                        .set(STORE.hash, hash)
                        .set(STORE.conf, conf.toString())
                        .execute();
            } else {
                queryFactory.update(STORE)
                        .set(STORE.conf, conf.toString())
                        .where(STORE.hash.eq(hash))
                        .execute();
            }
        });
    }

    /**
     * True when at least one row has the hash.
     */
    public boolean has(final String hash) {

        if(doTransaction(queryFactory ->
                queryFactory.select(Wildcard.count).from(STORE).where(STORE.hash.eq(hash)).fetchOne()) > 0 ) {
            return true;
        }
        return false;
    }
}
