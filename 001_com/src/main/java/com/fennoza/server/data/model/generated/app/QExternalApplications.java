/*
 * Maps the EV_APP.EXTERNAL_APPLICATIONS table for QueryDSL SQL and exposes each column as a typed
 * path: the client and creator ids as UUIDs, CREATED_ON as a timestamp and the rest as strings.
 * The constructors only choose the alias, schema and table. Each then calls addMetadata to bind
 * the paths to column names, positions, JDBC types and sizes. The externalApplications instance is
 * the default alias.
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

@SuppressWarnings("all")
public class QExternalApplications extends RelationalPathBase<QExternalApplications> {
    private static final long serialVersionUID = 1220551196L;

    /**
     * Created during class initialization, with the table name as its alias.
     */
    public static final QExternalApplications externalApplications = new QExternalApplications("EXTERNAL_APPLICATIONS");
    public final SimplePath<UUID> clientId = createSimple("clientId", UUID.class);
    public final StringPath clientSecret = createString("clientSecret");
    public final SimplePath<UUID> createdBy = createSimple("createdBy", UUID.class);
    public final DateTimePath<Timestamp> createdOn = createDateTime("createdOn", java.sql.Timestamp.class);
    public final StringPath description = createString("description");
    public final StringPath name = createString("name");
    public final StringPath type = createString("type");

    public QExternalApplications(String variable) {
        super(QExternalApplications.class, PathMetadataFactory.forVariable(variable), "EV_APP", "EXTERNAL_APPLICATIONS");
        addMetadata();
    }

    public QExternalApplications(String variable, String schema, String table) {
        super(QExternalApplications.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    /**
     * Changes only the schema and keeps the table name EXTERNAL_APPLICATIONS.
     */
    public QExternalApplications(String variable, String schema) {
        super(QExternalApplications.class, PathMetadataFactory.forVariable(variable), schema, "EXTERNAL_APPLICATIONS");
        addMetadata();
    }

    /**
     * Takes the type and metadata of an existing path, so the new object refers to the same alias
     * as that path.
     */
    public QExternalApplications(Path<? extends QExternalApplications> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "EXTERNAL_APPLICATIONS");
        addMetadata();
    }

    public QExternalApplications(PathMetadata metadata) {
        super(QExternalApplications.class, metadata, "EV_APP", "EXTERNAL_APPLICATIONS");
        addMetadata();
    }

    public void addMetadata() {
        // Declared JAVA_OBJECT with size 36, the length of a UUID in canonical text form: 32 hex
        // digits plus 4 hyphens.
        addMetadata(clientId, ColumnMetadata.named("CLIENT_ID").withIndex(2).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(clientSecret, ColumnMetadata.named("CLIENT_SECRET").withIndex(4).ofType(Types.VARCHAR).withSize(32).notNull());
        addMetadata(createdBy, ColumnMetadata.named("CREATED_BY").withIndex(6).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        // A TIMESTAMP of size 29 with 9 fractional digits fits "yyyy-mm-dd hh:mm:ss" (19
        // characters), the decimal point and nine digits of nanoseconds: 19 + 1 + 9 = 29.
        addMetadata(createdOn, ColumnMetadata.named("CREATED_ON").withIndex(7).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(description, ColumnMetadata.named("DESCRIPTION").withIndex(5).ofType(Types.VARCHAR).withSize(255));
        addMetadata(name, ColumnMetadata.named("NAME").withIndex(3).ofType(Types.VARCHAR).withSize(30).notNull());
        addMetadata(type, ColumnMetadata.named("TYPE").withIndex(1).ofType(Types.VARCHAR).withSize(255).notNull());
    }
}
