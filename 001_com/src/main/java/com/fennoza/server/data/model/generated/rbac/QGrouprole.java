/*
 * Maps the RBAC.GROUPROLE table for Querydsl SQL: four required columns that pair a membership
 * UUID with a role UUID and record who added the pairing and when. Constructors bind the alias and
 * table, field initializers create the column paths, and each constructor body then calls
 * addMetadata to attach the column details.
 */
package com.fennoza.server.data.model.generated.rbac;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QGrouprole is a Querydsl query type for QGrouprole
 */
public class QGrouprole extends RelationalPathBase<QGrouprole> {

    private static final long serialVersionUID = 334542698;

    /**
     * Default alias GROUPROLE; new instances with another variable let one query refer to the
     * table more than once.
     */
    public static final QGrouprole grouprole = new QGrouprole("GROUPROLE");

    public final SimplePath<java.util.UUID> addedby = createSimple("ADDEDBY", java.util.UUID.class);

    public final DateTimePath<java.sql.Timestamp> addedon = createDateTime("ADDEDON", java.sql.Timestamp.class);

    public final SimplePath<java.util.UUID> membership = createSimple("MEMBERSHIP", java.util.UUID.class);

    public final SimplePath<java.util.UUID> sysrole = createSimple("SYSROLE", java.util.UUID.class);

    public QGrouprole(String variable) {
        super(QGrouprole.class, PathMetadataFactory.forVariable(variable), "RBAC", "GROUPROLE");
        addMetadata();
    }

    public QGrouprole(String variable, String schema, String table) {
        super(QGrouprole.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    /**
     * Copies the type and metadata of an existing path, so the new instance keeps that path's
     * alias while the schema and table stay RBAC.GROUPROLE.
     */
    public QGrouprole(Path<? extends QGrouprole> path) {
        super(path.getType(), path.getMetadata(), "RBAC", "GROUPROLE");
        addMetadata();
    }

    public QGrouprole(PathMetadata metadata) {
        super(QGrouprole.class, metadata, "RBAC", "GROUPROLE");
        addMetadata();
    }

    /**
     * Calls may come in any order, because withIndex sets each column's position: MEMBERSHIP is
     * position 1 though it is registered third, and SYSROLE is position 2.
     */
    public void addMetadata() {
        addMetadata(addedby, ColumnMetadata.named("ADDEDBY").withIndex(3).ofType(Types.CHAR).withSize(36).notNull());
        addMetadata(addedon, ColumnMetadata.named("ADDEDON").withIndex(4).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(membership, ColumnMetadata.named("MEMBERSHIP").withIndex(1).ofType(Types.CHAR).withSize(36).notNull());
        addMetadata(sysrole, ColumnMetadata.named("SYSROLE").withIndex(2).ofType(Types.CHAR).withSize(36).notNull());
    }

}
