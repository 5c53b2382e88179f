/*
 * Maps the RBAC.PRINCIPAL table for Querydsl SQL. Its eleven columns are keyed by uuid and hold a
 * name, an integer type, an optional domain, comment and email, audit UUIDs and timestamps, and a
 * nullable deleted UUID. Field initializers build the column paths once RelationalPathBase has
 * bound the alias and table. Each constructor then calls addMetadata, which needs those fields to
 * be non-null.
 */
package com.fennoza.server.data.model.generated.rbac;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QPrincipal is a Querydsl query type for QPrincipal
 */
public class QPrincipal extends RelationalPathBase<QPrincipal> {

    private static final long serialVersionUID = 4589603;

    /**
     * Default shared instance with alias PRINCIPAL; build another with a different variable to
     * join the table to itself.
     */
    public static final QPrincipal principal = new QPrincipal("PRINCIPAL");

    public final StringPath comment = createString("COMMENT");

    public final SimplePath<java.util.UUID> createdby = createSimple("CREATEDBY", java.util.UUID.class);

    public final DateTimePath<java.sql.Timestamp> createdon = createDateTime("CREATEDON", java.sql.Timestamp.class);

    public final SimplePath<java.util.UUID> deleted = createSimple("DELETED", java.util.UUID.class);

    public final SimplePath<java.util.UUID> modifiedby = createSimple("MODIFIEDBY", java.util.UUID.class);

    public final DateTimePath<java.sql.Timestamp> modifiedon = createDateTime("MODIFIEDON", java.sql.Timestamp.class);

    public final StringPath name = createString("NAME");

    public final SimplePath<java.util.UUID> sysdomain = createSimple("SYSDOMAIN", java.util.UUID.class);

    public final NumberPath<Integer> type = createNumber("TYPE", Integer.class);

    public final SimplePath<java.util.UUID> uuid = createSimple("UUID", java.util.UUID.class);

    public final StringPath email = createString("EMAIL");

    /**
     * Must follow uuid, since initializers run top to bottom and createPrimaryKey reads the
     * field's current value.
     */
    public final PrimaryKey<QPrincipal> principalPk = createPrimaryKey(uuid);

    public QPrincipal(String variable) {
        super(QPrincipal.class, PathMetadataFactory.forVariable(variable), "RBAC", "PRINCIPAL");
        addMetadata();
    }

    public QPrincipal(String variable, String schema, String table) {
        super(QPrincipal.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QPrincipal(Path<? extends QPrincipal> path) {
        super(path.getType(), path.getMetadata(), "RBAC", "PRINCIPAL");
        addMetadata();
    }

    public QPrincipal(PathMetadata metadata) {
        super(QPrincipal.class, metadata, "RBAC", "PRINCIPAL");
        addMetadata();
    }

    /**
     * The columns registered without notNull are the nullable ones: COMMENT, DELETED, SYSDOMAIN
     * and EMAIL. EMAIL is position 11, after DELETED at 10, although it is declared last among the
     * fields.
     */
    public void addMetadata() {
        addMetadata(comment, ColumnMetadata.named("COMMENT").withIndex(5).ofType(Types.VARCHAR).withSize(255));
        addMetadata(createdby, ColumnMetadata.named("CREATEDBY").withIndex(6).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        // Size 29 with 9 digits matches yyyy-mm-dd hh:mm:ss plus a nine-digit fraction: 10 + 1 + 8
        // + 1 + 9 = 29.
        addMetadata(createdon, ColumnMetadata.named("CREATEDON").withIndex(7).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        // DELETED is a nullable UUID column, so queries can filter on it with isNull or isNotNull.
        addMetadata(deleted, ColumnMetadata.named("DELETED").withIndex(10).ofType(Types.JAVA_OBJECT).withSize(36));
        addMetadata(modifiedby, ColumnMetadata.named("MODIFIEDBY").withIndex(8).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(modifiedon, ColumnMetadata.named("MODIFIEDON").withIndex(9).ofType(Types.TIMESTAMP).withSize(29).withDigits(9).notNull());
        addMetadata(name, ColumnMetadata.named("NAME").withIndex(2).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(sysdomain, ColumnMetadata.named("SYSDOMAIN").withIndex(4).ofType(Types.JAVA_OBJECT).withSize(36));
        // Size 10 is the digit count of the largest int, 2147483647, which matches the Integer
        // type of this path.
        addMetadata(type, ColumnMetadata.named("TYPE").withIndex(3).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(uuid, ColumnMetadata.named("UUID").withIndex(1).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(email, ColumnMetadata.named("EMAIL").withIndex(11).ofType(Types.VARCHAR).withSize(255));
    }

}
