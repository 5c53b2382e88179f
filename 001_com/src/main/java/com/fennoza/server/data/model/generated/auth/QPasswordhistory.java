/*
 * Describes EV_AUTHDB.PASSWORDHISTORY to Querydsl SQL. Its columns are a UUID id, a timestamp, a
 * password, a username and a hash version. Constructors pass variable or path metadata, schema and
 * table to RelationalPathBase, then call addMetadata to bind the paths to their columns. Only ID
 * is marked not null, and no primary key path is declared.
 */
package com.fennoza.server.data.model.generated.auth;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

/**
 * QPasswordhistory is a Querydsl query type for QPasswordhistory
 */
public class QPasswordhistory extends RelationalPathBase<QPasswordhistory> {

    private static final long serialVersionUID = 808544568L;

    /**
     * Shared instance aliased by the table name in rendered SQL.
     */
    public static final QPasswordhistory passwordhistory = new QPasswordhistory("PASSWORDHISTORY");

    /**
     * A DateTimePath gives ordering operators such as before and after, so rows can be sorted or
     * filtered by time.
     */
    public final DateTimePath<Timestamp> datetime = createDateTime("datetime", Timestamp.class);

    public final SimplePath<UUID> id = createSimple("id", UUID.class);

    public final StringPath password = createString("password");

    public final StringPath username = createString("username");

    /**
     * Integer path, so filters on the hash version compare numerically.
     */
    public final NumberPath<Integer> hash_version = createNumber("hash_version", Integer.class);

    public QPasswordhistory(String variable) {
        super(QPasswordhistory.class, PathMetadataFactory.forVariable(variable), "EV_AUTHDB", "PASSWORDHISTORY");
        addMetadata();
    }

    public QPasswordhistory(String variable, String schema, String table) {
        super(QPasswordhistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QPasswordhistory(Path<? extends QPasswordhistory> path) {
        super(path.getType(), path.getMetadata(), "EV_AUTHDB", "PASSWORDHISTORY");
        addMetadata();
    }

    public QPasswordhistory(PathMetadata metadata) {
        super(QPasswordhistory.class, metadata, "EV_AUTHDB", "PASSWORDHISTORY");
        addMetadata();
    }

    public void addMetadata() {
        // DATETIME is registered first but sits at position 2; withIndex sets the position, not
        // the order of these calls. Size 29 is 19 characters of date and time + 1 dot + 9 fraction
        // digits.
        addMetadata(datetime, ColumnMetadata.named("DATETIME").withIndex(2).ofType(Types.TIMESTAMP).withSize(29).withDigits(9));
        // Typed as UUID in queries but declared as a JAVA_OBJECT column of size 36.
        addMetadata(id, ColumnMetadata.named("ID").withIndex(1).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(password, ColumnMetadata.named("PASSWORD").withIndex(3).ofType(Types.VARCHAR).withSize(255));
        addMetadata(username, ColumnMetadata.named("USERNAME").withIndex(4).ofType(Types.VARCHAR).withSize(255));
        addMetadata(hash_version, ColumnMetadata.named("HASH_VERSION").withIndex(5).ofType(Types.INTEGER));
    }

}
