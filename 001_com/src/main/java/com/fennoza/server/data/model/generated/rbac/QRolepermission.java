/*
 * Maps the RBAC.ROLEPERMISSION table for Querydsl SQL. It pairs a role UUID with a permission
 * string and records who added it and when; all four columns are required, and no primary key is
 * declared. Constructors bind the alias and table, field initializers create the paths, and each
 * constructor body then calls addMetadata.
 */
package com.fennoza.server.data.model.generated.rbac;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QRolepermission is a Querydsl query type for QRolepermission
 */
public class QRolepermission extends RelationalPathBase<QRolepermission> {

    private static final long serialVersionUID = 1406649328;

    public static final QRolepermission rolepermission = new QRolepermission("ROLEPERMISSION");

    public final SimplePath<java.util.UUID> addedby = createSimple("ADDEDBY", java.util.UUID.class);

    public final DateTimePath<java.sql.Timestamp> addedon = createDateTime("ADDEDON", java.sql.Timestamp.class);

    /**
     * Plain string path. Its column allows at most 30 characters, as registered in addMetadata,
     * far fewer than the 255 of the name columns.
     */
    public final StringPath permission = createString("PERMISSION");

    public final SimplePath<java.util.UUID> sysrole = createSimple("SYSROLE", java.util.UUID.class);

    public QRolepermission(String variable) {
        super(QRolepermission.class, PathMetadataFactory.forVariable(variable), "RBAC", "ROLEPERMISSION");
        addMetadata();
    }

    public QRolepermission(String variable, String schema, String table) {
        super(QRolepermission.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    /**
     * Reuses another path's type and metadata, keeping its alias, while the schema and table are
     * fixed to RBAC.ROLEPERMISSION.
     */
    public QRolepermission(Path<? extends QRolepermission> path) {
        super(path.getType(), path.getMetadata(), "RBAC", "ROLEPERMISSION");
        addMetadata();
    }

    public QRolepermission(PathMetadata metadata) {
        super(QRolepermission.class, metadata, "RBAC", "ROLEPERMISSION");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(addedby, ColumnMetadata.named("ADDEDBY").withIndex(3).ofType(Types.CHAR).withSize(36).notNull());
        // Size 29 with 9 fraction digits fits yyyy-mm-dd hh:mm:ss.fffffffff, since 10 + 1 + 8 + 1
        // + 9 = 29.
        addMetadata(addedon, ColumnMetadata.named("ADDEDON").withIndex(4).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(permission, ColumnMetadata.named("PERMISSION").withIndex(2).ofType(Types.VARCHAR).withSize(30).notNull());
        addMetadata(sysrole, ColumnMetadata.named("SYSROLE").withIndex(1).ofType(Types.CHAR).withSize(36).notNull());
    }

}
