/*
 * Describes EV_APP.USERSETTINGS to Querydsl SQL as three typed column paths: a user id, a setting
 * name and its data. Every constructor sets path metadata, schema and table on RelationalPathBase
 * and then calls addMetadata. That method maps each path to its column name, position, JDBC type
 * and size.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.util.UUID;

/**
 * QUsersettings is a Querydsl query type for QUsersettings
 */
public class QUsersettings extends RelationalPathBase<QUsersettings> {

    private static final long serialVersionUID = -346212228L;

    /**
     * Default instance; its variable USERSETTINGS is the table alias used in rendered SQL.
     */
    public static final QUsersettings usersettings = new QUsersettings("USERSETTINGS");

    public final StringPath data = createString("data");

    public final StringPath name = createString("name");

    /**
     * Typed as UUID in queries while the column is CHAR(36), the length of a UUID's hyphenated
     * text.
     */
    public final SimplePath<UUID> userId = createSimple("userId", UUID.class);

    public QUsersettings(String variable) {
        super(QUsersettings.class, PathMetadataFactory.forVariable(variable), "EV_APP", "USERSETTINGS");
        addMetadata();
    }

    public QUsersettings(String variable, String schema, String table) {
        super(QUsersettings.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    /**
     * Copies type and metadata from an existing path, but the schema and table are always
     * EV_APP.USERSETTINGS.
     */
    public QUsersettings(Path<? extends QUsersettings> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "USERSETTINGS");
        addMetadata();
    }

    public QUsersettings(PathMetadata metadata) {
        super(QUsersettings.class, metadata, "EV_APP", "USERSETTINGS");
        addMetadata();
    }

    public void addMetadata() {
        // None of the three columns is marked notNull, so each may hold null; withIndex, not the
        // order of these calls, gives DATA position 3.
        addMetadata(data, ColumnMetadata.named("DATA").withIndex(3).ofType(Types.VARCHAR).withSize(32672));
        addMetadata(name, ColumnMetadata.named("NAME").withIndex(2).ofType(Types.VARCHAR).withSize(255));
        addMetadata(userId, ColumnMetadata.named("USER_ID").withIndex(1).ofType(Types.CHAR).withSize(36));
    }

}
