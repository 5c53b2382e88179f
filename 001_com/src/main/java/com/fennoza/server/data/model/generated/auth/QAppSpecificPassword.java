/*
 * Describes EV_AUTHDB.APP_SPECIFIC_PASSWORD to Querydsl SQL. Its columns are a UUID id, server and
 * client keys, a salt, an iteration count, a password id, a description, and the last login as
 * both text and timestamp. The single constructor fixes the schema and table, then calls the
 * private addMetadata to bind each path to its column. Property names are snake_case, such as
 * server_key, while the column names are upper case.
 */
package com.fennoza.server.data.model.generated.auth;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

/**
 * QAppSpecificPassword is a Querydsl query type for QAppSpecificPassword
 */
public class QAppSpecificPassword extends RelationalPathBase<QAppSpecificPassword> {

    /**
     * Shared instance; its variable, the table name, is the alias in rendered SQL.
     */
    public static final QAppSpecificPassword appSpecificPassword = new QAppSpecificPassword("APP_SPECIFIC_PASSWORD");

    /**
     * Typed as UUID in queries; the column is declared JAVA_OBJECT of size 36 here, not CHAR as in
     * EV_APP.
     */
    public final SimplePath<UUID> id = createSimple("id", UUID.class);

    public final StringPath serverKey = createString("server_key");

    public final StringPath clientKey = createString("client_key");

    public final StringPath salt = createString("salt");

    public final NumberPath<Integer> iterations = createNumber("iterations", Integer.class);

    public final StringPath passwordId = createString("password_id");

    public final StringPath description = createString("description");

    public final StringPath lastLogin = createString("last_login");

    /**
     * A separate timestamp column, nullable, unlike the text lastLogin above.
     */
    public final DateTimePath<Timestamp> lastLoginTs = createDateTime("last_login_ts", Timestamp.class);

    public QAppSpecificPassword(String variable) {
        super(QAppSpecificPassword.class, PathMetadataFactory.forVariable(variable), "EV_AUTHDB", "APP_SPECIFIC_PASSWORD");
        addMetadata();
    }

    /**
     * Private and called only from the constructor, after the field initializers have created
     * every path it maps.
     */
    private void addMetadata() {
        addMetadata(id, ColumnMetadata.named("ID").withIndex(1).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(serverKey, ColumnMetadata.named("SERVER_KEY").withIndex(2).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(clientKey, ColumnMetadata.named("CLIENT_KEY").withIndex(3).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(salt, ColumnMetadata.named("SALT").withIndex(4).ofType(Types.VARCHAR).withSize(255).notNull());
        // ITERATIONS is the only numeric column and is nullable, while ID, SERVER_KEY, CLIENT_KEY
        // and SALT are not.
        addMetadata(iterations, ColumnMetadata.named("ITERATIONS").withIndex(5).ofType(Types.INTEGER));
        addMetadata(passwordId, ColumnMetadata.named("PASSWORD_ID").withIndex(6).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(description, ColumnMetadata.named("DESCRIPTION").withIndex(7).ofType(Types.VARCHAR).withSize(255));
        addMetadata(lastLogin, ColumnMetadata.named("LAST_LOGIN").withIndex(8).ofType(Types.VARCHAR).withSize(255).notNull());
        // Size 29 with 9 digits is 19 characters for date and time, a dot, and 9 fraction digits
        // for nanoseconds: 19 + 1 + 9 = 29.
        addMetadata(lastLoginTs, ColumnMetadata.named("LAST_LOGIN_TS").withIndex(9).ofType(Types.TIMESTAMP).withSize(29).withDigits(9));
    }

}
