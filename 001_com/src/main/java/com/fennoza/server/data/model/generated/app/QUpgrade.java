/*
 * Maps the single-column EV_APP.UPGRADE table for QueryDSL SQL and exposes CHANGE as a UUID path.
 * The constructors set the alias, schema and table, then call addMetadata to bind that path to its
 * column.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.util.UUID;

@SuppressWarnings("all")
public class QUpgrade extends RelationalPathBase<QUpgrade> {
    private static final long serialVersionUID = -346299654L;

    public static final QUpgrade upgrade = new QUpgrade("UPGRADE");
    /**
     * UUID on the Java side, while the column is a nullable CHAR(36); 36 is the length of a UUID
     * in canonical text form.
     */
    public final SimplePath<UUID> change = createSimple("change", UUID.class);

    public QUpgrade(String variable) {
        super(QUpgrade.class, PathMetadataFactory.forVariable(variable), "EV_APP", "UPGRADE");
        addMetadata();
    }

    public QUpgrade(String variable, String schema, String table) {
        super(QUpgrade.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUpgrade(Path<? extends QUpgrade> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "UPGRADE");
        addMetadata();
    }

    public QUpgrade(PathMetadata metadata) {
        super(QUpgrade.class, metadata, "EV_APP", "UPGRADE");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(change, ColumnMetadata.named("CHANGE").withIndex(1).ofType(Types.CHAR).withSize(36));
    }
}
