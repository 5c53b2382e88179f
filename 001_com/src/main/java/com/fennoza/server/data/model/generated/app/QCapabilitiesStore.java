/*
 * Maps the CAPABILITIES_STORE table, in schema EV_APP by default, to Querydsl paths for two
 * required columns: a hash that is the primary key and a conf CLOB. addMetadata binds both paths
 * and runs in every constructor; the static capabilitiesStore instance is the default handle.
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

/**
 * QCapabilitiesStore is a Querydsl query type for QCapabilitiesStore
 */
public class QCapabilitiesStore extends RelationalPathBase<QCapabilitiesStore> {

    private static final long serialVersionUID = 1921701885;

    public static final QCapabilitiesStore capabilitiesStore = new QCapabilitiesStore("CAPABILITIES_STORE");

    public final StringPath conf = createString("conf");

    public final StringPath hash = createString("hash");

    /**
     * Keyed by hash, so each hash value names at most one row.
     */
    public final PrimaryKey<QCapabilitiesStore> capabilitiesStorePk = createPrimaryKey(hash);

    public QCapabilitiesStore(String variable) {
        super(QCapabilitiesStore.class, PathMetadataFactory.forVariable(variable), "EV_APP", "CAPABILITIES_STORE");
        addMetadata();
    }

    public QCapabilitiesStore(String variable, String schema, String table) {
        super(QCapabilitiesStore.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QCapabilitiesStore(Path<? extends QCapabilitiesStore> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "CAPABILITIES_STORE");
        addMetadata();
    }

    public QCapabilitiesStore(PathMetadata metadata) {
        super(QCapabilitiesStore.class, metadata, "EV_APP", "CAPABILITIES_STORE");
        addMetadata();
    }

    public void addMetadata() {
        // Size Integer.MAX_VALUE sets no practical length cap on CONF in the metadata; both
        // columns are not null, so an insert must set each.
        addMetadata(conf, ColumnMetadata.named("CONF").withIndex(2).ofType(Types.CLOB).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(hash, ColumnMetadata.named("HASH").withIndex(1).ofType(Types.VARCHAR).withSize(255).notNull());
    }

}
