/*
 * Describes the EV_APP.ENCRYPTION_KEY table to QueryDSL SQL so that queries can select, filter and
 * update its columns through typed paths instead of raw column strings. Each constructor lets the
 * superclass record the alias, schema and table, then calls addMetadata to bind every path field
 * to its SQL column. The encryptionKey instance is the default alias, and the other constructors
 * allow another alias, schema or table, or wrap an existing path.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

@SuppressWarnings("all")
public class QEncryptionKey extends RelationalPathBase<QEncryptionKey> {
    /**
     * Fixed so that serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = 632171022L;

    public static final QEncryptionKey encryptionKey = new QEncryptionKey("ENCRYPTION_KEY");
    public final StringPath createdBy = createString("createdBy");
    public final NumberPath<Long> createdOn = createNumber("createdOn", Long.class);
    public final StringPath deletedBy = createString("deletedBy");
    public final StringPath deletedFlag = createString("deletedFlag");
    public final NumberPath<Long> deletedOn = createNumber("deletedOn", Long.class);
    public final NumberPath<Long> id = createNumber("id", Long.class);
    public final StringPath keyName = createString("keyName");
    public final StringPath keyValue = createString("keyValue");
    /**
     * ID alone is the primary key, so each row is identified by its ID.
     */
    public final PrimaryKey<QEncryptionKey> encryptionKeyPk = createPrimaryKey(id);

    public QEncryptionKey(String variable) {
        super(QEncryptionKey.class, PathMetadataFactory.forVariable(variable), "EV_APP", "ENCRYPTION_KEY");
        addMetadata();
    }

    /**
     * Keeps the same column bindings but lets the caller name the schema and table.
     */
    public QEncryptionKey(String variable, String schema, String table) {
        super(QEncryptionKey.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QEncryptionKey(Path<? extends QEncryptionKey> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "ENCRYPTION_KEY");
        addMetadata();
    }

    public QEncryptionKey(PathMetadata metadata) {
        super(QEncryptionKey.class, metadata, "EV_APP", "ENCRYPTION_KEY");
        addMetadata();
    }

    /**
     * Runs in each constructor body after the field initializers, so the path fields it binds are
     * already set. BIGINT columns get size 19, the digit count of Long.MAX_VALUE
     * (9223372036854775807).
     */
    public void addMetadata() {
        addMetadata(createdBy, ColumnMetadata.named("CREATED_BY").withIndex(6).ofType(Types.VARCHAR).withSize(64).notNull());
        addMetadata(createdOn, ColumnMetadata.named("CREATED_ON").withIndex(5).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(deletedBy, ColumnMetadata.named("DELETED_BY").withIndex(8).ofType(Types.VARCHAR).withSize(64));
        // DELETED_FLAG, DELETED_ON and DELETED_BY are nullable, while both CREATED_ columns are
        // NOT NULL.
        addMetadata(deletedFlag, ColumnMetadata.named("DELETED_FLAG").withIndex(4).ofType(Types.CHAR).withSize(1));
        addMetadata(deletedOn, ColumnMetadata.named("DELETED_ON").withIndex(7).ofType(Types.BIGINT).withSize(19));
        addMetadata(id, ColumnMetadata.named("ID").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(keyName, ColumnMetadata.named("KEY_NAME").withIndex(2).ofType(Types.VARCHAR).withSize(255).notNull());
        // KEY_VALUE holds up to 4096 characters and may be null, while KEY_NAME is NOT NULL.
        addMetadata(keyValue, ColumnMetadata.named("KEY_VALUE").withIndex(3).ofType(Types.VARCHAR).withSize(4096));
    }
}
