/*
 * Maps the RBAC.SYSROLE table for Querydsl SQL. Its eight columns are keyed by uuid and hold a
 * required name, an optional comment, audit UUIDs and timestamps, and a deleted UUID. Field
 * initializers run after RelationalPathBase binds the alias and table, so every constructor can
 * call addMetadata next and find each column path set.
 */
package com.fennoza.server.data.model.generated.rbac;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QSysrole is a Querydsl query type for QSysrole
 */
public class QSysrole extends RelationalPathBase<QSysrole> {

    private static final long serialVersionUID = 1513628152;

    /**
     * Default instance aliased SYSROLE; a new instance with another variable is needed to join the
     * table to itself.
     */
    public static final QSysrole sysrole = new QSysrole("SYSROLE");

    public final StringPath comment = createString("COMMENT");

    public final SimplePath<java.util.UUID> createdby = createSimple("CREATEDBY", java.util.UUID.class);

    public final DateTimePath<java.sql.Timestamp> createdon = createDateTime("CREATEDON", java.sql.Timestamp.class);

    public final SimplePath<java.util.UUID> deleted = createSimple("DELETED", java.util.UUID.class);

    public final SimplePath<java.util.UUID> modifiedby = createSimple("MODIFIEDBY", java.util.UUID.class);

    public final DateTimePath<java.sql.Timestamp> modifiedon = createDateTime("MODIFIEDON", java.sql.Timestamp.class);

    public final StringPath name = createString("NAME");

    public final SimplePath<java.util.UUID> uuid = createSimple("UUID", java.util.UUID.class);

    /**
     * Built from uuid, which is declared above; moving uuid below would pass null, because
     * initializers run in order.
     */
    public final PrimaryKey<QSysrole> sysrolePk = createPrimaryKey(uuid);

    public QSysrole(String variable) {
        super(QSysrole.class, PathMetadataFactory.forVariable(variable), "RBAC", "SYSROLE");
        addMetadata();
    }

    public QSysrole(String variable, String schema, String table) {
        super(QSysrole.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QSysrole(Path<? extends QSysrole> path) {
        super(path.getType(), path.getMetadata(), "RBAC", "SYSROLE");
        addMetadata();
    }

    public QSysrole(PathMetadata metadata) {
        super(QSysrole.class, metadata, "RBAC", "SYSROLE");
        addMetadata();
    }

    /**
     * COMMENT is the only column registered without notNull, so it is the one nullable column.
     * NAME and COMMENT both allow 255 characters.
     */
    public void addMetadata() {
        addMetadata(comment, ColumnMetadata.named("COMMENT").withIndex(3).ofType(Types.VARCHAR).withSize(255));
        addMetadata(createdby, ColumnMetadata.named("CREATEDBY").withIndex(4).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        // Size 29 with 9 digits fits a timestamp with a nanosecond fraction: 10 date + 1 space + 8
        // time + 1 dot + 9 digits = 29.
        addMetadata(createdon, ColumnMetadata.named("CREATEDON").withIndex(5).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(deleted, ColumnMetadata.named("DELETED").withIndex(8).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(modifiedby, ColumnMetadata.named("MODIFIEDBY").withIndex(6).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(modifiedon, ColumnMetadata.named("MODIFIEDON").withIndex(7).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(name, ColumnMetadata.named("NAME").withIndex(2).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(uuid, ColumnMetadata.named("UUID").withIndex(1).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
    }

}
