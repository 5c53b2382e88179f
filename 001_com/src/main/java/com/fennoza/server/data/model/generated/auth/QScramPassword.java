/*
 * Describes EV_AUTHDB.SCRAM_PASSWORD to Querydsl SQL. Its columns are a UUID id, server and client
 * keys, a salt and an iteration count. The single constructor fixes schema and table and then runs
 * the private addMetadata, after the field initializers have created each path.
 */
package com.fennoza.server.data.model.generated.auth;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.util.UUID;

/**
 * QScramPassword is a Querydsl query type for QScramPassword
 */
public class QScramPassword extends RelationalPathBase<QScramPassword> {

    /**
     * Shared instance aliased by the table name; it can be named password because no column path
     * here uses that name.
     */
    public static final QScramPassword password = new QScramPassword("SCRAM_PASSWORD");

    public final SimplePath<UUID> id = createSimple("id", UUID.class);

    public final StringPath serverKey = createString("server_key");

    public final StringPath clientKey = createString("client_key");

    public final StringPath salt = createString("salt");

    public final NumberPath<Integer> iterations = createNumber("iterations", Integer.class);

    public QScramPassword(String variable) {
        super(QScramPassword.class, PathMetadataFactory.forVariable(variable), "EV_AUTHDB", "SCRAM_PASSWORD");
        addMetadata();
    }

    /**
     * Private, so column metadata is set only during construction.
     */
    private void addMetadata() {
        addMetadata(id, ColumnMetadata.named("ID").withIndex(1).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(serverKey, ColumnMetadata.named("SERVER_KEY").withIndex(2).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(clientKey, ColumnMetadata.named("CLIENT_KEY").withIndex(3).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(salt, ColumnMetadata.named("SALT").withIndex(4).ofType(Types.VARCHAR).withSize(255).notNull());
        // ITERATIONS is the one nullable column; the other four are marked notNull.
        addMetadata(iterations, ColumnMetadata.named("ITERATIONS").withIndex(5).ofType(Types.INTEGER));
    }

}
