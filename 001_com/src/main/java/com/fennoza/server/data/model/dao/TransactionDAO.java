/*
 * Queues database actions from other DAOs, such as a ScramPasswordDAO password change, and runs
 * them in order inside a single transaction on commit.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.sql.SQLQueryFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.sql.SQLException;

/**
 * DAO providing the ability to treat a series of transactions across multiple DAOs as a single
 * transaction.
 */
public class TransactionDAO extends QueryDSLDB {

    private List<Consumer<SQLQueryFactory>> actions;

    public TransactionDAO(int sessionPoolSize, Metrics metrics) {
        super(sessionPoolSize, metrics);
        begin();
    }

    public void begin() {
        actions = new ArrayList<>();
    }

    public void add(Consumer<SQLQueryFactory> action) {
        actions.add(action);
    }

    /**
     * The queue is cleared only after every action has run. If one throws, the clear is skipped
     * and the queued actions remain.
     */
    public void commit() throws SQLException {
        doTransactionVoidChecked(con -> {
            actions.forEach(action -> action.accept(con));
            actions.clear();
        });
    }
}
