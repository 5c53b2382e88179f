/*
 * Stores and reads login passwords in the auth schema's password table, keyed by login name. Most
 * lookups run in read-only transactions. Writes either open their own transaction, are added to a
 * TransactionDAO, or run on a caller-supplied SQLQueryFactory so they can join a larger unit of
 * work. All three password-update overloads funnel into the factory version, which performs an
 * upsert.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.generated.auth.QPassword;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.SQLQueryFactory;

import java.util.List;
import java.util.Map;
import java.sql.SQLException;

public class PasswordDAO extends QueryDSLDB {
    QPassword passwordtbl = QPassword.password1;

    /**
     * A single pool id serves both reads and writes; every query is then pointed at the auth
     * schema.
     */
    public PasswordDAO(int pool, Metrics metrics) {
        super(pool, metrics);
        setSchema(SCHEMA_EVAUTHDB);
    }

    /**
     * Separate pool ids let lookups and writes use different pools.
     */
    public PasswordDAO(int readPool, int writePool, Metrics metrics) {
        super(readPool, writePool, metrics);
        setSchema(SCHEMA_EVAUTHDB);
    }

    /**
     * fetchOne yields null when no row has this name, and QueryDSL throws if more than one row
     * matches.
     */
    public String getPassword(String login) throws SQLException {
        return doReadOnlyTransactionChecked(factory -> factory.select(passwordtbl.password)
                .from(passwordtbl)
                .where(passwordtbl.name.eq(login))
                .fetchOne());
    }

    /**
     * Runs the upsert in its own transaction and discards the returned password.
     */
    public void updatePasswordByUsername(String u, String p) {
        doTransactionVoid(factory -> updatePasswordByUsername(u, p, factory));
    }

    /**
     * Adds the upsert to tdao as a factory callback, so when it runs depends on that
     * TransactionDAO.
     */
    public void updatePasswordByUsername(String u, String p, TransactionDAO tdao) {
        tdao.add((factory -> updatePasswordByUsername(u, p, factory)));
    }

    /**
     * Upsert by login. A select decides between update and insert, so an unknown login gets a new
     * row. Returns p unchanged.
     */
    public String updatePasswordByUsername(String u, String p, SQLQueryFactory factory) {

            // The selected columns are never read; only whether a row came back matters.
            Map<Expression<?>, ?> resultSet = factory.select(Projections.map(
                    passwordtbl.name,
                    passwordtbl.password)).from(passwordtbl)
                    .where(passwordtbl.name.eq(u))
                    .fetchOne();
            if (resultSet != null) {
                factory.update(passwordtbl)
                        .set(passwordtbl.password, p)
                        .where(passwordtbl.name.eq(u))
                        .execute();
            } else {
                factory.insert(passwordtbl)
                        .set(passwordtbl.password, p)
                        .set(passwordtbl.name, u)
                        .execute();
            }


        return p;
    }

    public long count() throws SQLException {
        // Counts name values through a read-write transaction, unlike the other lookups here.
        return doTransactionChecked(factory -> factory.select(passwordtbl.name.count())
                .from(passwordtbl)
                .fetchOne());
    }

    public List<String> getLogins() throws SQLException {
        return doReadOnlyTransactionChecked(factory -> factory.select(passwordtbl.name)
                .from(passwordtbl)
                .fetch());
    }

    public void removePassword(String login) {
        doTransactionVoid(factory ->  factory.delete(passwordtbl)
                .where(passwordtbl.name.eq(login))
                .execute());
    }

    public boolean hasLogin(String login) throws SQLException {
        // fetchCount counts every matching row, so duplicate names still give true.
        long count = doReadOnlyTransactionChecked(factory ->  factory.select(passwordtbl.name)
                .from(passwordtbl)
                .where(passwordtbl.name.eq(login))
                .fetchCount());

        return (count > 0);
    }
}
