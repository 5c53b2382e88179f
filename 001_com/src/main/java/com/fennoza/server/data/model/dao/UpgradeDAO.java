package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.generated.app.QUpgrade;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;

import java.util.UUID;

/**
 * DAO recording which upgrades have been applied.
 */
public class UpgradeDAO extends QueryDSLDB {

    private final QUpgrade upgrade = QUpgrade.upgrade;

    public UpgradeDAO(int poolSizeMax, Metrics metrics) {
        super(poolSizeMax, metrics);
        setSchema(QueryDSLDB.SCHEMA_APP);
    }

    /**
     * set service object to value that one can tell that this upgrade is successful.
     * @param upgradeId upgrade id
     */
    public void set(UUID upgradeId) {
        // Inserts without checking for an existing row; isSet is the way to test first.
        doTransactionUncheckedVoid(queryFactory -> queryFactory
            .insert(upgrade)
            .set(upgrade.change, upgradeId)
            .execute());
    }

    /**
     * check that upgrade is already set.
     * @param upgradeId id to check for
     * @return true if there is an entry with upgrade id, false else
     */
    public boolean isSet(UUID upgradeId) {
        // True when at least one row with this id exists.
        return doTransactionUnchecked(queryFactory -> queryFactory
            .select(upgrade.change)
            .from(upgrade)
            .where(upgrade.change.eq(upgradeId))
            .fetchCount() > 0L);
    }
}
