/*
 * Querydsl relational path for the RBAC.SYSTEMROLE table, exposing its four non-null columns as
 * typed query paths. The UUID columns (ADDEDBY, PRINCIPAL, SYSROLE) are stored as CHAR(36) and
 * ADDEDON as a timestamp. Every constructor registers the column metadata through addMetadata(),
 * so any instance, including the shared static one, can be used directly in SQL queries.
 */
package com.fennoza.server.data.model.generated.rbac;

import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QSystemrole is a Querydsl query type for QSystemrole
 */
@SuppressWarnings("all")
public class QSystemrole extends com.querydsl.sql.RelationalPathBase<QSystemrole> {

    private static final long serialVersionUID = 1124772304L;

    /**
     * Shared default instance whose query alias is "SYSTEMROLE", bound to schema RBAC and table
     * SYSTEMROLE.
     */
    public static final QSystemrole systemrole = new QSystemrole("SYSTEMROLE");

    public final com.querydsl.core.types.dsl.SimplePath<java.util.UUID> addedby = createSimple("ADDEDBY", java.util.UUID.class);

    public final com.querydsl.core.types.dsl.DateTimePath<java.sql.Timestamp> addedon = createDateTime("ADDEDON", java.sql.Timestamp.class);

    public final com.querydsl.core.types.dsl.SimplePath<java.util.UUID> principal = createSimple("PRINCIPAL", java.util.UUID.class);

    public final com.querydsl.core.types.dsl.SimplePath<java.util.UUID> sysrole = createSimple("SYSROLE", java.util.UUID.class);

    public QSystemrole(String variable) {
        super(QSystemrole.class, PathMetadataFactory.forVariable(variable), "RBAC", "SYSTEMROLE");
        addMetadata();
    }

    /**
     * Lets the same column layout be queried under a different schema or table name.
     */
    public QSystemrole(String variable, String schema, String table) {
        super(QSystemrole.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QSystemrole(com.querydsl.core.types.Path<? extends QSystemrole> path) {
        super(path.getType(), path.getMetadata(), "RBAC", "SYSTEMROLE");
        addMetadata();
    }

    public QSystemrole(PathMetadata metadata) {
        super(QSystemrole.class, metadata, "RBAC", "SYSTEMROLE");
        addMetadata();
    }

    /**
     * The index values give each column's position in the table: PRINCIPAL 1, SYSROLE 2, ADDEDBY
     * 3, ADDEDON 4. This order differs from the alphabetical field order above.
     */
    public void addMetadata() {
        addMetadata(addedby, ColumnMetadata.named("ADDEDBY").withIndex(3).ofType(Types.CHAR).withSize(36).notNull());
        // Size 29 with 9 fraction digits means the timestamp keeps nanosecond precision.
        addMetadata(addedon, ColumnMetadata.named("ADDEDON").withIndex(4).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(principal, ColumnMetadata.named("PRINCIPAL").withIndex(1).ofType(Types.CHAR).withSize(36).notNull());
        addMetadata(sysrole, ColumnMetadata.named("SYSROLE").withIndex(2).ofType(Types.CHAR).withSize(36).notNull());
    }

}
