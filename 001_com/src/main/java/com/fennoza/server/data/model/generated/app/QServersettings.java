/*
 * Maps the EV_APP.SERVERSETTINGS key-value table for QueryDSL SQL, with one string path for the
 * setting key and one for its value. The constructors set the alias, schema and table, then call
 * addMetadata to bind both paths to their VARCHAR columns.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

@SuppressWarnings("all")
public class QServersettings extends RelationalPathBase<QServersettings> {
    private static final long serialVersionUID = 785700980L;

    public static final QServersettings serversettings = new QServersettings("SERVERSETTINGS");
    public final StringPath settingKey = createString("settingKey");
    public final StringPath settingValue = createString("settingValue");
    /**
     * SETTING_KEY is the primary key, so each key has at most one row and a lookup by key returns
     * zero or one value.
     */
    public final PrimaryKey<QServersettings> ssPk = createPrimaryKey(settingKey);

    public QServersettings(String variable) {
        super(QServersettings.class, PathMetadataFactory.forVariable(variable), "EV_APP", "SERVERSETTINGS");
        addMetadata();
    }

    public QServersettings(String variable, String schema, String table) {
        super(QServersettings.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QServersettings(Path<? extends QServersettings> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "SERVERSETTINGS");
        addMetadata();
    }

    public QServersettings(PathMetadata metadata) {
        super(QServersettings.class, metadata, "EV_APP", "SERVERSETTINGS");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(settingKey, ColumnMetadata.named("SETTING_KEY").withIndex(1).ofType(Types.VARCHAR).withSize(255).notNull());
        // A value holds at most 255 characters and may be null, so a setting row can exist without
        // a value.
        addMetadata(settingValue, ColumnMetadata.named("SETTING_VALUE").withIndex(2).ofType(Types.VARCHAR).withSize(255));
    }
}
