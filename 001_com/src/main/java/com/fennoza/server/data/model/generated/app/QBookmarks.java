/*
 * Maps the BOOKMARKS table, in schema EV_APP by default, to Querydsl paths: an integer id, camera
 * and encoder references, a timestamp, a name and a description. Every constructor calls
 * addMetadata so each path is bound to its column name, position and SQL type, and the static
 * bookmarks instance is the default query handle.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

/**
 * QBookmarks is a Querydsl query type for QBookmarks
 */
public class QBookmarks extends RelationalPathBase<QBookmarks> {

    private static final long serialVersionUID = -1945972433;

    public static final QBookmarks bookmarks = new QBookmarks("BOOKMARKS");

    public final NumberPath<Integer> cameraId = createNumber("cameraId", Integer.class);

    public final DateTimePath<Timestamp> datetime = createDateTime("datetime", Timestamp.class);

    public final StringPath description = createString("description");

    public final SimplePath<UUID> encoderId = createSimple("encoderId", UUID.class);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final StringPath name = createString("name");

    /**
     * Declares id as the primary key, named bmPk; ID is also the only column marked not null.
     */
    public final PrimaryKey<QBookmarks> bmPk = createPrimaryKey(id);

    public QBookmarks(String variable) {
        super(QBookmarks.class, PathMetadataFactory.forVariable(variable), "EV_APP", "BOOKMARKS");
        addMetadata();
    }

    public QBookmarks(String variable, String schema, String table) {
        super(QBookmarks.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBookmarks(Path<? extends QBookmarks> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "BOOKMARKS");
        addMetadata();
    }

    public QBookmarks(PathMetadata metadata) {
        super(QBookmarks.class, metadata, "EV_APP", "BOOKMARKS");
        addMetadata();
    }

    public void addMetadata() {
        // Field names are camel case while columns use underscores, so CAMERA_ID here and
        // ENCODER_ID below are reached through cameraId and encoderId.
        addMetadata(cameraId, ColumnMetadata.named("CAMERA_ID").withIndex(3).ofType(Types.INTEGER).withSize(10));
        addMetadata(datetime, ColumnMetadata.named("DATETIME").withIndex(4).ofType(Types.TIMESTAMP).withSize(29).withDigits(9));
        // Description allows up to 32672 characters, while name allows only 100.
        addMetadata(description, ColumnMetadata.named("DESCRIPTION").withIndex(6).ofType(Types.VARCHAR).withSize(32672));
        // A UUID path on a JAVA_OBJECT column of size 36, unlike the CHAR 36 columns used for
        // UUIDs in ACTIVEPOLICY.
        addMetadata(encoderId, ColumnMetadata.named("ENCODER_ID").withIndex(2).ofType(Types.JAVA_OBJECT).withSize(36));
        addMetadata(id, ColumnMetadata.named("ID").withIndex(1).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(name, ColumnMetadata.named("NAME").withIndex(5).ofType(Types.VARCHAR).withSize(100));
    }

}
