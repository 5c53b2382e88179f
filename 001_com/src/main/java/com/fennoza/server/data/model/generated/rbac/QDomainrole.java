/*
 * Maps the RBAC.DOMAINROLE table for Querydsl SQL with four required columns: three UUID columns
 * and an added-on timestamp. It declares no primary key. Each constructor binds the alias and
 * table, the field initializers build the column paths, and the constructor body then registers
 * their metadata.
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
 * QDomainrole is a Querydsl query type for QDomainrole
 */
public class QDomainrole extends RelationalPathBase<QDomainrole> {

    private static final long serialVersionUID = -762005019;

    /**
     * Shared default instance whose alias is DOMAINROLE; build a new QDomainrole with another
     * variable when one query needs the table twice.
     */
    public static final QDomainrole domainrole = new QDomainrole("DOMAINROLE");

    public final SimplePath<java.util.UUID> addedby = createSimple("ADDEDBY", java.util.UUID.class);

    public final DateTimePath<java.sql.Timestamp> addedon = createDateTime("ADDEDON", java.sql.Timestamp.class);

    public final SimplePath<java.util.UUID> principal = createSimple("PRINCIPAL", java.util.UUID.class);

    public final SimplePath<java.util.UUID> sysrole = createSimple("SYSROLE", java.util.UUID.class);

    public QDomainrole(String variable) {
        super(QDomainrole.class, PathMetadataFactory.forVariable(variable), "RBAC", "DOMAINROLE");
        addMetadata();
    }

    /**
     * The only constructor that lets the caller choose the schema and table; the other three fix
     * them to RBAC and DOMAINROLE.
     */
    public QDomainrole(String variable, String schema, String table) {
        super(QDomainrole.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QDomainrole(Path<? extends QDomainrole> path) {
        super(path.getType(), path.getMetadata(), "RBAC", "DOMAINROLE");
        addMetadata();
    }

    public QDomainrole(PathMetadata metadata) {
        super(QDomainrole.class, metadata, "RBAC", "DOMAINROLE");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(addedby, ColumnMetadata.named("ADDEDBY").withIndex(3).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        // Size 29 with 9 fraction digits fits yyyy-mm-dd hh:mm:ss.fffffffff: 10 + 1 + 8 + 1 + 9 =
        // 29 characters, which keeps nanosecond precision.
        addMetadata(addedon, ColumnMetadata.named("ADDEDON").withIndex(4).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(principal, ColumnMetadata.named("PRINCIPAL").withIndex(1).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(sysrole, ColumnMetadata.named("SYSROLE").withIndex(2).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
    }

}
