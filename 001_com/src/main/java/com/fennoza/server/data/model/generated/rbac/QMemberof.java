/*
 * Maps the RBAC.MEMBEROF table for Querydsl SQL. Each row links a principal UUID to a group UUID
 * under its own UUID key and records who added the link and when. Column paths come from field
 * initializers that run right after the RelationalPathBase constructor. Each constructor body then
 * calls addMetadata, so every path carries its column details.
 */
package com.fennoza.server.data.model.generated.rbac;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QMemberof is a Querydsl query type for QMemberof
 */
public class QMemberof extends RelationalPathBase<QMemberof> {

    private static final long serialVersionUID = 1348824924;

    public static final QMemberof memberof = new QMemberof("MEMBEROF");

    public final SimplePath<java.util.UUID> addedby = createSimple("ADDEDBY", java.util.UUID.class);

    public final DateTimePath<java.sql.Timestamp> addedon = createDateTime("ADDEDON", java.sql.Timestamp.class);

    /**
     * The column name GROUP is also a SQL reserved word, which matters to any SQL written by hand
     * against this table.
     */
    public final SimplePath<java.util.UUID> group = createSimple("GROUP", java.util.UUID.class);

    public final SimplePath<java.util.UUID> principal = createSimple("PRINCIPAL", java.util.UUID.class);

    public final SimplePath<java.util.UUID> uuid = createSimple("UUID", java.util.UUID.class);

    /**
     * Keyed by uuid alone; uuid must stay declared above this field because initializers run top
     * to bottom.
     */
    public final PrimaryKey<QMemberof> memberofPk = createPrimaryKey(uuid);

    public QMemberof(String variable) {
        super(QMemberof.class, PathMetadataFactory.forVariable(variable), "RBAC", "MEMBEROF");
        addMetadata();
    }

    public QMemberof(String variable, String schema, String table) {
        super(QMemberof.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QMemberof(Path<? extends QMemberof> path) {
        super(path.getType(), path.getMetadata(), "RBAC", "MEMBEROF");
        addMetadata();
    }

    public QMemberof(PathMetadata metadata) {
        super(QMemberof.class, metadata, "RBAC", "MEMBEROF");
        addMetadata();
    }

    /**
     * Positions run UUID, PRINCIPAL, GROUP, ADDEDBY, ADDEDON as 1 to 5, whatever the call order.
     * Each UUID column is CHAR of size 36, enough for 32 hex digits and 4 hyphens, and all five
     * columns are notNull.
     */
    public void addMetadata() {
        addMetadata(addedby, ColumnMetadata.named("ADDEDBY").withIndex(4).ofType(Types.CHAR).withSize(36).notNull());
        addMetadata(addedon, ColumnMetadata.named("ADDEDON").withIndex(5).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(group, ColumnMetadata.named("GROUP").withIndex(3).ofType(Types.CHAR).withSize(36).notNull());
        addMetadata(principal, ColumnMetadata.named("PRINCIPAL").withIndex(2).ofType(Types.CHAR).withSize(36).notNull());
        addMetadata(uuid, ColumnMetadata.named("UUID").withIndex(1).ofType(Types.CHAR).withSize(36).notNull());
    }

}
