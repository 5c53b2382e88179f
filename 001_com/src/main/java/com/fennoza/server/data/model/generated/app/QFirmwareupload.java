/*
 * Maps the EV_APP.FIRMWAREUPLOAD table for QueryDSL SQL with one typed path per column. The
 * columns cover creation and update timestamps, the encoder and firmware names, the previous and
 * current state, the last requested block, the maximum upload rate and an error text. Each
 * constructor fixes the alias, schema and table through the superclass and then calls addMetadata,
 * which binds every path to its column name, position and JDBC type. Queries use the
 * firmwareupload instance, or a new instance when they need a second alias.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;
import java.sql.Types;

@SuppressWarnings("all")
public class QFirmwareupload extends RelationalPathBase<QFirmwareupload> {
    private static final long serialVersionUID = 583970698L;

    public static final QFirmwareupload firmwareupload = new QFirmwareupload("FIRMWAREUPLOAD");
    public final DateTimePath<Timestamp> createDatetime = createDateTime("createDatetime", java.sql.Timestamp.class);
    public final StringPath currentState = createString("currentState");
    public final StringPath encoderName = createString("encoderName");
    public final StringPath firmwareName = createString("firmwareName");
    public final NumberPath<Long> id = createNumber("id", Long.class);
    /**
     * Both integer paths map INTEGER columns of size 10, the digit count of Integer.MAX_VALUE
     * (2147483647), and both may be null.
     */
    public final NumberPath<Integer> lastBlockRequested = createNumber("lastBlockRequested", Integer.class);
    public final NumberPath<Integer> maxUploadRate = createNumber("maxUploadRate", Integer.class);
    public final StringPath previousState = createString("previousState");
    public StringPath error = createString("error");
    public final DateTimePath<Timestamp> updateDatetime = createDateTime("updateDatetime", java.sql.Timestamp.class);
    /**
     * Each upload is identified by ID alone, and ID is the only NOT NULL column in this table.
     */
    public final PrimaryKey<QFirmwareupload> firmwareUploadPk = createPrimaryKey(id);

    public QFirmwareupload(String variable) {
        super(QFirmwareupload.class, PathMetadataFactory.forVariable(variable), "EV_APP", "FIRMWAREUPLOAD");
        addMetadata();
    }

    public QFirmwareupload(String variable, String schema, String table) {
        super(QFirmwareupload.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QFirmwareupload(Path<? extends QFirmwareupload> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "FIRMWAREUPLOAD");
        addMetadata();
    }

    public QFirmwareupload(PathMetadata metadata) {
        super(QFirmwareupload.class, metadata, "EV_APP", "FIRMWAREUPLOAD");
        addMetadata();
    }

    /**
     * Column positions differ from the order of the fields: ID is 1, the two timestamps are 2 and
     * 3, the names are 4 and 5, the states are 6 and 7, and the block, rate and ERROR columns are
     * 8 to 10.
     */
    public void addMetadata() {
        addMetadata(createDatetime, ColumnMetadata.named("CREATE_DATETIME").withIndex(2).ofType(Types.TIMESTAMP).withSize(29).withDigits(9));
        addMetadata(currentState, ColumnMetadata.named("CURRENT_STATE").withIndex(7).ofType(Types.VARCHAR).withSize(30));
        addMetadata(encoderName, ColumnMetadata.named("ENCODER_NAME").withIndex(4).ofType(Types.VARCHAR).withSize(255));
        addMetadata(firmwareName, ColumnMetadata.named("FIRMWARE_NAME").withIndex(5).ofType(Types.VARCHAR).withSize(255));
        addMetadata(id, ColumnMetadata.named("ID").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(lastBlockRequested, ColumnMetadata.named("LAST_BLOCK_REQUESTED").withIndex(8).ofType(Types.INTEGER).withSize(10));
        addMetadata(maxUploadRate, ColumnMetadata.named("MAX_UPLOAD_RATE").withIndex(9).ofType(Types.INTEGER).withSize(10));
        addMetadata(previousState, ColumnMetadata.named("PREVIOUS_STATE").withIndex(6).ofType(Types.VARCHAR).withSize(30));
        // ERROR holds at most 30 characters, the same size as the two state columns.
        addMetadata(error, ColumnMetadata.named("ERROR").withIndex(10).ofType(Types.VARCHAR).withSize(30));
        addMetadata(updateDatetime, ColumnMetadata.named("UPDATE_DATETIME").withIndex(3).ofType(Types.TIMESTAMP).withSize(29).withDigits(9));
    }
}
