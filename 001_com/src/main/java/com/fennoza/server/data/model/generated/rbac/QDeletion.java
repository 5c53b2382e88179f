/*
 * Maps the RBAC.DELETION table for Querydsl SQL: each path field names one column, and addMetadata
 * records that column's name, position, JDBC type, size and nullability. Each constructor lets
 * RelationalPathBase bind the alias and table first. Java then runs the field initializers, and
 * only after that does the constructor body call addMetadata, so the column fields are never null
 * when it reads them.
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
 * QDeletion is a Querydsl query type for QDeletion
 */
public class QDeletion extends RelationalPathBase<QDeletion> {

    private static final long serialVersionUID = -1476986567;

    public static final QDeletion deletion = new QDeletion("DELETION");

    public final SimplePath<java.util.UUID> deletedby = createSimple("DELETEDBY", java.util.UUID.class);

    public final DateTimePath<java.sql.Timestamp> deletedon = createDateTime("DELETEDON", java.sql.Timestamp.class);

    public final SimplePath<java.util.UUID> id = createSimple("ID", java.util.UUID.class);

    /**
     * Takes id, so id must stay declared above this line; field initializers run top to bottom,
     * and a later declaration would hand createPrimaryKey a null field.
     */
    public final PrimaryKey<QDeletion> deletionPk = createPrimaryKey(id);

    public QDeletion(String variable) {
        super(QDeletion.class, PathMetadataFactory.forVariable(variable), "RBAC", "DELETION");
        addMetadata();
    }

    public QDeletion(String variable, String schema, String table) {
        super(QDeletion.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QDeletion(Path<? extends QDeletion> path) {
        super(path.getType(), path.getMetadata(), "RBAC", "DELETION");
        addMetadata();
    }

    public QDeletion(PathMetadata metadata) {
        super(QDeletion.class, metadata, "RBAC", "DELETION");
        addMetadata();
    }

    public void addMetadata() {
        // Size 36 fits a UUID's text form of 32 hex digits plus 4 hyphens; withIndex, not call
        // order, gives each column's table position, so ID is first.
        addMetadata(deletedby, ColumnMetadata.named("DELETEDBY").withIndex(2).ofType(Types.CHAR).withSize(36).notNull());
        addMetadata(deletedon, ColumnMetadata.named("DELETEDON").withIndex(3).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(id, ColumnMetadata.named("ID").withIndex(1).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
    }

}
