/*
 * Describes the EV_APP.USER_SETTINGS_BLOB table to Querydsl SQL as two typed column paths, a UUID
 * key and a text conf value. Each constructor hands a variable or path metadata, plus a schema and
 * table, to RelationalPathBase. It then calls addMetadata, which binds each path to its column
 * name, position, JDBC type, size and nullability.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.util.UUID;

/**
 * QUserSettingsBlob is a Querydsl query type for QUserSettingsBlob
 */
public class QUserSettingsBlob extends RelationalPathBase<QUserSettingsBlob> {

    private static final long serialVersionUID = 448762457L;

    /**
     * Shared instance whose variable, the table name, becomes the table alias in rendered SQL.
     */
    public static final QUserSettingsBlob userSettingsBlob = new QUserSettingsBlob("USER_SETTINGS_BLOB");

    public final StringPath conf = createString("conf");

    public final SimplePath<UUID> uuid = createSimple("uuid", UUID.class);

    /**
     * Built from uuid, which must stay declared above this line: field initializers run in textual
     * order, so moving this up would pass null.
     */
    public final PrimaryKey<QUserSettingsBlob> userSettingsBlobPk = createPrimaryKey(uuid);

    public QUserSettingsBlob(String variable) {
        super(QUserSettingsBlob.class, PathMetadataFactory.forVariable(variable), "EV_APP", "USER_SETTINGS_BLOB");
        // Runs after every field initializer, so conf and uuid already exist when their column
        // metadata is attached.
        addMetadata();
    }

    /**
     * Maps the same two columns onto any other schema and table with this layout.
     */
    public QUserSettingsBlob(String variable, String schema, String table) {
        super(QUserSettingsBlob.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUserSettingsBlob(Path<? extends QUserSettingsBlob> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "USER_SETTINGS_BLOB");
        addMetadata();
    }

    public QUserSettingsBlob(PathMetadata metadata) {
        super(QUserSettingsBlob.class, metadata, "EV_APP", "USER_SETTINGS_BLOB");
        addMetadata();
    }

    public void addMetadata() {
        // The size 2147483647 equals Integer.MAX_VALUE, the widest a CLOB length can be stated.
        addMetadata(conf, ColumnMetadata.named("CONF").withIndex(2).ofType(Types.CLOB).withSize(2147483647).notNull());
        // CHAR(36) fits a UUID's canonical text: 32 hex digits plus 4 hyphens.
        addMetadata(uuid, ColumnMetadata.named("UUID").withIndex(1).ofType(Types.CHAR).withSize(36).notNull());
    }

}
