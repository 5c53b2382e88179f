/*
 * Maps the RBAC.PRINCIPALROLE table for Querydsl SQL. Each row ties a principal UUID and a target
 * UUID to a role UUID and records who added it and when; all five columns are required. It
 * declares no primary key path. Constructors let RelationalPathBase bind the alias and table,
 * field initializers create the paths, and the constructor body then registers the column
 * metadata.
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
 * QPrincipalrole is a Querydsl query type for QPrincipalrole
 */
public class QPrincipalrole extends RelationalPathBase<QPrincipalrole> {

    private static final long serialVersionUID = -534462695;

    /**
     * Default instance aliased PRINCIPALROLE; a query that needs two copies of the table builds a
     * second instance with a new variable.
     */
    public static final QPrincipalrole principalrole = new QPrincipalrole("PRINCIPALROLE");

    public final SimplePath<java.util.UUID> addedby = createSimple("ADDEDBY", java.util.UUID.class);

    public final DateTimePath<java.sql.Timestamp> addedon = createDateTime("ADDEDON", java.sql.Timestamp.class);

    public final SimplePath<java.util.UUID> principal = createSimple("PRINCIPAL", java.util.UUID.class);

    public final SimplePath<java.util.UUID> sysrole = createSimple("SYSROLE", java.util.UUID.class);

    public final SimplePath<java.util.UUID> target = createSimple("TARGET", java.util.UUID.class);

    public QPrincipalrole(String variable) {
        super(QPrincipalrole.class, PathMetadataFactory.forVariable(variable), "RBAC", "PRINCIPALROLE");
        addMetadata();
    }

    /**
     * Lets callers apply the same column layout to another schema or table name; addMetadata still
     * attaches the column details below.
     */
    public QPrincipalrole(String variable, String schema, String table) {
        super(QPrincipalrole.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QPrincipalrole(Path<? extends QPrincipalrole> path) {
        super(path.getType(), path.getMetadata(), "RBAC", "PRINCIPALROLE");
        addMetadata();
    }

    public QPrincipalrole(PathMetadata metadata) {
        super(QPrincipalrole.class, metadata, "RBAC", "PRINCIPALROLE");
        addMetadata();
    }

    /**
     * Positions are PRINCIPAL 1, TARGET 2, SYSROLE 3, ADDEDBY 4 and ADDEDON 5, set by withIndex
     * regardless of call order. Each UUID column is CHAR of size 36, the length of a UUID's
     * hyphenated text.
     */
    public void addMetadata() {
        addMetadata(addedby, ColumnMetadata.named("ADDEDBY").withIndex(4).ofType(Types.CHAR).withSize(36).notNull());
        addMetadata(addedon, ColumnMetadata.named("ADDEDON").withIndex(5).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(principal, ColumnMetadata.named("PRINCIPAL").withIndex(1).ofType(Types.CHAR).withSize(36).notNull());
        addMetadata(sysrole, ColumnMetadata.named("SYSROLE").withIndex(3).ofType(Types.CHAR).withSize(36).notNull());
        addMetadata(target, ColumnMetadata.named("TARGET").withIndex(2).ofType(Types.CHAR).withSize(36).notNull());
    }

}
