/*
 * Describes EV_APP.VERSIONED_TCP_DISCOVERY to Querydsl SQL. Each row pairs an address and port
 * with a minimum version, a current version and a string of required features. The address and
 * port together are declared as the primary key. Constructors pass schema, table and path metadata
 * to RelationalPathBase and then call addMetadata, which binds each path to a column and marks all
 * five not null. Field initializers run before the constructor body, so every path exists by the
 * time addMetadata reads it.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QVersionedTcpDiscovery is a Querydsl query type for QVersionedTcpDiscovery
 */
public class QVersionedTcpDiscovery extends RelationalPathBase<QVersionedTcpDiscovery> {

    private static final long serialVersionUID = -2141192786L;

    public static final QVersionedTcpDiscovery versionedTcpDiscovery = new QVersionedTcpDiscovery("VERSIONED_TCP_DISCOVERY");

    public final StringPath address = createString("address");

    /**
     * Integer paths give numeric operators, so filters on port or versions compare as numbers
     * rather than as text.
     */
    public final NumberPath<Integer> port = createNumber("port", Integer.class);

    public final NumberPath<Integer> minimumVersion = createNumber("minimumVersion", Integer.class);

    public final NumberPath<Integer> currentVersion = createNumber("currentVersion", Integer.class);

    public final StringPath requiredFeatures = createString("requiredFeatures");

    /**
     * Key columns follow argument order, ADDRESS then PORT; both fields must be declared above
     * this line or null would be passed.
     */
    public final PrimaryKey<QVersionedTcpDiscovery> ssPk = createPrimaryKey(address, port);

    public QVersionedTcpDiscovery(String variable) {
        super(QVersionedTcpDiscovery.class, PathMetadataFactory.forVariable(variable), "EV_APP", "VERSIONED_TCP_DISCOVERY");
        addMetadata();
    }

    /**
     * Reuses this five-column layout for another schema and table.
     */
    public QVersionedTcpDiscovery(String variable, String schema, String table) {
        super(QVersionedTcpDiscovery.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    /**
     * Takes type and metadata from the given path but keeps the fixed EV_APP schema and table.
     */
    public QVersionedTcpDiscovery(Path<? extends QVersionedTcpDiscovery> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "VERSIONED_TCP_DISCOVERY");
        addMetadata();
    }

    public QVersionedTcpDiscovery(PathMetadata metadata) {
        super(QVersionedTcpDiscovery.class, metadata, "EV_APP", "VERSIONED_TCP_DISCOVERY");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(address, ColumnMetadata.named("ADDRESS").withIndex(1).ofType(Types.VARCHAR).withSize(45).notNull());
        addMetadata(port, ColumnMetadata.named("PORT").withIndex(2).ofType(Types.INTEGER).notNull());
        addMetadata(minimumVersion, ColumnMetadata.named("MINIMUM_VERSION").withIndex(3).ofType(Types.INTEGER).notNull());
        addMetadata(currentVersion, ColumnMetadata.named("CURRENT_VERSION").withIndex(4).ofType(Types.INTEGER).notNull());
        // REQUIRED_FEATURES is a single string of at most 255 characters and is not null, so a row
        // without features still needs a non-null value.
        addMetadata(requiredFeatures, ColumnMetadata.named("REQUIRED_FEATURES").withIndex(5).ofType(Types.VARCHAR).withSize(255).notNull());
    }

}
