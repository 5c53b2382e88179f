/*
 * Tracks pending firmware updates keyed by encoder id in the app schema, mapping rows to
 * PendingFirmwareUpdate beans through one shared constructor projection. updateOrInsert keeps one
 * row per encoder by updating an existing row rather than adding another. needsScheduling picks
 * rows that were never scheduled or were scheduled more than fifteen minutes ago. A scheduled row
 * that is not removed with delete therefore becomes eligible again after that time.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.bean.PendingFirmwareUpdate;
import com.fennoza.server.data.model.generated.app.QPendingFirmwareUpdates;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.core.types.ConstructorExpression;
import com.querydsl.core.types.Projections;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class PendingFirmwareUpdatesDAO extends QueryDSLDB {
    /**
     * 900 seconds: the age after which a scheduled row is offered again by needsScheduling.
     */
    public static final long FIFTEEN_MINS_IN_SECS = TimeUnit.MINUTES.toSeconds(15);
    QPendingFirmwareUpdates pendingFirmwareUpdates = QPendingFirmwareUpdates.pendingFirmwareUpdates;

    public PendingFirmwareUpdatesDAO(int readPool, int writePool, Metrics metrics) {
        super(readPool, writePool, metrics);
        setSchema(SCHEMA_APP);
    }

    /**
     * Example: at 12:00 the cutoff is 11:45, so a row scheduled at 11:50 is skipped, while one at
     * 11:40 or with no schedule is returned. lt is strict, so a row at exactly 11:45 is skipped.
     */
    public List<PendingFirmwareUpdate> needsScheduling() {
        Timestamp fifteenMinsAgo = Timestamp.from(Instant.now().minusSeconds(FIFTEEN_MINS_IN_SECS));
        return doReadOnlyTransaction(f -> f.select(pendingEncoderUpdateConstructor())
                                               .from(pendingFirmwareUpdates)
                                               .where(pendingFirmwareUpdates.scheduled.isNull()
                                                              .or(pendingFirmwareUpdates.scheduled.lt(fifteenMinsAgo)))
                                               .fetch());
    }

    public void updateOrInsert(PendingFirmwareUpdate pfu) {
        // The count and the insert or update run in one transaction callback.
        doTransactionVoid(f -> {
            // fetchCount ignores the projection; only the number of rows for this encoder matters.
            long count = f.select(pendingEncoderUpdateConstructor())
                                       .from(pendingFirmwareUpdates)
                                       .where(pendingFirmwareUpdates.encoderId
                                                      .eq(pfu.getEncoderId()))
                                       .fetchCount();
            // The bean's version is stored in the firmwareName column.
            if (count == 0) {
                f.insert(pendingFirmwareUpdates)
                        .set(pendingFirmwareUpdates.encoderId, pfu.getEncoderId())
                        .set(pendingFirmwareUpdates.firmwareName, pfu.getVersion())
                        .set(pendingFirmwareUpdates.scheduled, pfu.getScheduled())
                        .execute();
            } else {
                // Only the firmware name and schedule change; the encoder id stays the key.
                f.update(pendingFirmwareUpdates)
                        .set(pendingFirmwareUpdates.firmwareName, pfu.getVersion())
                        .set(pendingFirmwareUpdates.scheduled, pfu.getScheduled())
                        .where(pendingFirmwareUpdates.encoderId.eq(pfu.getEncoderId()))
                        .execute();
            }
        });
    }

    public void delete(PendingFirmwareUpdate pfu) {
        delete(pfu.getEncoderId());
    }

    public void delete(UUID encoderId) {
        doTransactionVoid(f -> f.delete(pendingFirmwareUpdates)
                                       .where(pendingFirmwareUpdates.encoderId.eq(encoderId))
                                       .execute());
    }

    public boolean present(PendingFirmwareUpdate pfu) {
        return present(pfu.getEncoderId());
    }

    /**
     * True only when exactly one row matches, so zero or duplicate rows both give false.
     */
    public boolean present(UUID encoderId) {
        return 1 == doReadOnlyTransaction(f -> f.select(pendingEncoderUpdateConstructor())
                                                           .from(pendingFirmwareUpdates)
                                                           .where(pendingFirmwareUpdates.encoderId.eq(encoderId))
                                                           .fetchCount());
    }

    /**
     * Empty when no row matches; fetchOne throws if more than one does.
     */
    public Optional<PendingFirmwareUpdate> getFor(UUID encoderId) {
        return Optional.ofNullable(doReadOnlyTransaction(f -> f.select(pendingEncoderUpdateConstructor())
                                                                          .from(pendingFirmwareUpdates)
                                                                          .where(pendingFirmwareUpdates.encoderId.eq(
                                                                                  encoderId))
                                                                          .fetchOne()));
    }

    @NotNull
    private ConstructorExpression<PendingFirmwareUpdate> pendingEncoderUpdateConstructor() {
        // Aliases map the firmwareName column to the bean's version argument.
        return Projections.constructor(PendingFirmwareUpdate.class,
                                       pendingFirmwareUpdates.encoderId.as("encoderId"),
                                       pendingFirmwareUpdates.firmwareName.as("version"),
                                       pendingFirmwareUpdates.scheduled.as("scheduled"));
    }
}
