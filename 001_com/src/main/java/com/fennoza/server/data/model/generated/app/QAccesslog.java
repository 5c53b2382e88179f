/*
 * Maps the ACCESSLOG table, in schema EV_APP by default, to typed Querydsl paths for its eight
 * columns. Every constructor calls addMetadata so each path carries its column name, position and
 * SQL type before use; the other constructors give aliases or point the same columns at another
 * schema and table.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;
import java.sql.Types;

/**
 * QAccesslog is a Querydsl query type for QAccesslog
 */
public class QAccesslog extends RelationalPathBase<QAccesslog> {

    private static final long serialVersionUID = -1803218286;

    /**
     * Shared instance with variable name ACCESSLOG, used as the default alias in queries.
     */
    public static final QAccesslog accesslog = new QAccesslog("ACCESSLOG");

    public final StringPath action = createString("action");

    public final StringPath actiondest = createString("actiondest");

    public final StringPath actionobject = createString("actionobject");

    public final DateTimePath<Timestamp> datetime = createDateTime("datetime", Timestamp.class);

    public final StringPath userapp = createString("userapp");

    public final StringPath username = createString("username");

    public final StringPath usersource = createString("usersource");

    public final StringPath metadata = createString("metadata");

    public QAccesslog(String variable) {
        super(QAccesslog.class, PathMetadataFactory.forVariable(variable), "EV_APP", "ACCESSLOG");
        addMetadata();
    }

    public QAccesslog(String variable, String schema, String table) {
        // Takes schema and table from the caller instead of EV_APP and ACCESSLOG; the column
        // metadata stays the same.
        super(QAccesslog.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QAccesslog(Path<? extends QAccesslog> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "ACCESSLOG");
        addMetadata();
    }

    public QAccesslog(PathMetadata metadata) {
        super(QAccesslog.class, metadata, "EV_APP", "ACCESSLOG");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(action, ColumnMetadata.named("ACTION").withIndex(5).ofType(Types.VARCHAR).withSize(255));
        addMetadata(actiondest, ColumnMetadata.named("ACTIONDEST").withIndex(7).ofType(Types.VARCHAR).withSize(255));
        addMetadata(actionobject, ColumnMetadata.named("ACTIONOBJECT").withIndex(6).ofType(Types.VARCHAR).withSize(255));
        // Column positions follow the table, not field order: DATETIME is column 1 though its
        // field is declared fourth. Nine fractional digits allow nanosecond timestamps.
        addMetadata(datetime, ColumnMetadata.named("DATETIME").withIndex(1).ofType(Types.TIMESTAMP).withSize(29).withDigits(9));
        addMetadata(userapp, ColumnMetadata.named("USERAPP").withIndex(4).ofType(Types.VARCHAR).withSize(255));
        addMetadata(username, ColumnMetadata.named("USERNAME").withIndex(2).ofType(Types.VARCHAR).withSize(255));
        addMetadata(usersource, ColumnMetadata.named("USERSOURCE").withIndex(3).ofType(Types.VARCHAR).withSize(255));
        // METADATA is a CLOB of up to 2000000 characters, unlike the 255-character VARCHAR columns
        // above; no column here is marked not null.
        addMetadata(metadata, ColumnMetadata.named("METADATA").withIndex(8).ofType(Types.CLOB).withSize(2000000));
    }

}
