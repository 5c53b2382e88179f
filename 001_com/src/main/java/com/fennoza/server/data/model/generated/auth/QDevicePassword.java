/*
 * Describes EV_AUTHDB.DEVICE_PASSWORD to Querydsl SQL. It has the same columns as the app-specific
 * password table, plus HOST_ID at position 7. That insertion shifts DESCRIPTION, LAST_LOGIN and
 * LAST_LOGIN_TS to positions 8 to 10. The only constructor fixes schema and table, then runs the
 * private addMetadata after the field initializers have built every path.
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
 * QDevicePassword is a Querydsl query type for QDevicePassword
 */
public class QDevicePassword extends RelationalPathBase<QDevicePassword> {

    /**
     * Shared instance aliased by the table name in rendered SQL.
     */
    public static final QDevicePassword devicePassword = new QDevicePassword("DEVICE_PASSWORD");

    /**
     * Typed as UUID but declared as a JAVA_OBJECT column of size 36.
     */
    public final SimplePath<UUID> id = createSimple("id", UUID.class);

    public final StringPath serverKey = createString("server_key");

    public final StringPath clientKey = createString("client_key");

    public final StringPath salt = createString("salt");

    public final NumberPath<Integer> iterations = createNumber("iterations", Integer.class);

    public final StringPath passwordId = createString("password_id");

    /**
     * HOST_ID is VARCHAR(255) and not null, so every row must name a host.
     */
    public final StringPath hostId = createString("host_id");

    public final StringPath description = createString("description");

    public final StringPath lastLogin = createString("last_login");

    public final DateTimePath<Timestamp> lastLoginTs = createDateTime("last_login_ts", Timestamp.class);

    public QDevicePassword(String variable) {
        super(QDevicePassword.class, PathMetadataFactory.forVariable(variable), "EV_AUTHDB", "DEVICE_PASSWORD");
        addMetadata();
    }

    /**
     * Column positions come from withIndex, so the order of calls here does not set them.
     */
    private void addMetadata() {
        addMetadata(id, ColumnMetadata.named("ID").withIndex(1).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(serverKey, ColumnMetadata.named("SERVER_KEY").withIndex(2).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(clientKey, ColumnMetadata.named("CLIENT_KEY").withIndex(3).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(salt, ColumnMetadata.named("SALT").withIndex(4).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(iterations, ColumnMetadata.named("ITERATIONS").withIndex(5).ofType(Types.INTEGER));
        addMetadata(passwordId, ColumnMetadata.named("PASSWORD_ID").withIndex(6).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(hostId, ColumnMetadata.named("HOST_ID").withIndex(7).ofType(Types.VARCHAR).withSize(255).notNull());
        // DESCRIPTION is nullable, while LAST_LOGIN beside it is not.
        addMetadata(description, ColumnMetadata.named("DESCRIPTION").withIndex(8).ofType(Types.VARCHAR).withSize(255));
        addMetadata(lastLogin, ColumnMetadata.named("LAST_LOGIN").withIndex(9).ofType(Types.VARCHAR).withSize(255).notNull());
        // Nullable timestamp with 9 fraction digits; 29 = 19 characters of date and time + 1 dot +
        // 9 digits.
        addMetadata(lastLoginTs, ColumnMetadata.named("LAST_LOGIN_TS").withIndex(10).ofType(Types.TIMESTAMP).withSize(29).withDigits(9));
    }

}
