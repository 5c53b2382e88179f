/*
 * Maps EV_APP.TMS_STATUS for QueryDSL SQL as three paths: a TMS UUID, a timestamp and a status
 * text. Each constructor sets the alias, schema and table, then calls addMetadata. Because
 * addMetadata is private, the column bindings are made only during construction.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

public class QTmsStatus extends RelationalPathBase<QTmsStatus> {

    public final static QTmsStatus tmsStatus = new QTmsStatus("TMS_STATUS");

    /**
     * Property names are the upper-case column names themselves, and all three columns are NOT
     * NULL.
     */
    public final SimplePath<UUID> tms = createSimple("TMS", UUID.class);
    public final DateTimePath<Timestamp> timestamp = createDateTime("TIMESTAMP", Timestamp.class);
    public final StringPath status = createString("STATUS");

    public QTmsStatus(String variable) {
        super(QTmsStatus.class, PathMetadataFactory.forVariable(variable), "EV_APP", "TMS_STATUS");
        addMetadata();
    }
    public QTmsStatus(String variable, String schema, String table) {
        super(QTmsStatus.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }
    public QTmsStatus(Path<? extends QTmsStatus> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "TMS_STATUS");
        addMetadata();
    }
    public QTmsStatus(PathMetadata metadata) {
        super(QTmsStatus.class, metadata, "EV_APP", "TMS_STATUS");
        addMetadata();
    }

    private void addMetadata() {
        // STATUS is a CLOB with its size set to Integer.MAX_VALUE, so the metadata puts no
        // practical limit on the length of the text.
        addMetadata(status, ColumnMetadata.named("STATUS").withIndex(3).ofType(Types.CLOB).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(timestamp, ColumnMetadata.named("TIMESTAMP").withIndex(2).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(tms, ColumnMetadata.named("TMS").withIndex(1).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
    }
}
