/*
 * Maps EV_APP.PENDING_FIRMWARE_UPDATES for QueryDSL SQL with three paths: an encoder UUID, a
 * firmware name and a scheduled timestamp. The one constructor always uses that schema and table,
 * so the caller chooses only the alias. It then binds the paths to their columns in addMetadata.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

@SuppressWarnings("all")
public class QPendingFirmwareUpdates extends RelationalPathBase<QPendingFirmwareUpdates> {
    public static final QPendingFirmwareUpdates pendingFirmwareUpdates = new QPendingFirmwareUpdates("PENDING_FIRMWARE_UPDATES");
    /**
     * Property names here are the upper-case column names themselves.
     */
    public final SimplePath<UUID> encoderId = createSimple("ENCODER_ID", UUID.class);
    public final StringPath firmwareName = createString("FIRMWARE_NAME");
    public final DateTimePath<Timestamp> scheduled = createDateTime("SCHEDULED", java.sql.Timestamp.class);
    /**
     * ENCODER_ID alone is the primary key, so each encoder has at most one pending row.
     */
    public final PrimaryKey<QPendingFirmwareUpdates> pendingFirmwareUpdatesPrimaryKey = createPrimaryKey(encoderId);

    public QPendingFirmwareUpdates(String variable) {
        super(QPendingFirmwareUpdates.class, PathMetadataFactory.forVariable(variable), "EV_APP", "PENDING_FIRMWARE_UPDATES");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(encoderId, ColumnMetadata.named("ENCODER_ID").withIndex(1).ofType(Types.JAVA_OBJECT).withSize(36));
        addMetadata(firmwareName, ColumnMetadata.named("FIRMWARE_NAME").withIndex(2).ofType(Types.VARCHAR).withSize(255));
        addMetadata(scheduled, ColumnMetadata.named("SCHEDULED").withIndex(3).ofType(Types.TIMESTAMP).withSize(29).withDigits(9));
    }
}
