/*
 * Describes EV_AUTHDB.PASSWORD to Querydsl SQL as a name and a password, with name as the primary
 * key. The four constructors differ only in how the variable or metadata, schema and table reach
 * RelationalPathBase. Each then calls addMetadata to bind both paths to their columns.
 */
package com.fennoza.server.data.model.generated.auth;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QPassword is a Querydsl query type for QPassword
 */
public class QPassword extends RelationalPathBase<QPassword> {

    private static final long serialVersionUID = -297096228L;

    /**
     * Java forbids two fields named password in one class, and the instance path below already
     * uses that name.
     */
    public static final QPassword password1 = new QPassword("PASSWORD");

    public final StringPath name = createString("name");

    public final StringPath password = createString("password");

    /**
     * Built from name, so that field must stay declared above this line for its initializer to see
     * it.
     */
    public final PrimaryKey<QPassword> passwordNameU = createPrimaryKey(name);

    public QPassword(String variable) {
        super(QPassword.class, PathMetadataFactory.forVariable(variable), "EV_AUTHDB", "PASSWORD");
        addMetadata();
    }

    /**
     * Points the two columns at another schema and table.
     */
    public QPassword(String variable, String schema, String table) {
        super(QPassword.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QPassword(Path<? extends QPassword> path) {
        super(path.getType(), path.getMetadata(), "EV_AUTHDB", "PASSWORD");
        addMetadata();
    }

    public QPassword(PathMetadata metadata) {
        super(QPassword.class, metadata, "EV_AUTHDB", "PASSWORD");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(name, ColumnMetadata.named("NAME").withIndex(1).ofType(Types.VARCHAR).withSize(255).notNull());
        // PASSWORD may be null, while NAME, the key, may not.
        addMetadata(password, ColumnMetadata.named("PASSWORD").withIndex(2).ofType(Types.VARCHAR).withSize(255));
    }

}
