/*
 * Maps the ACTIVEPOLICY table, in schema EV_APP by default, to Querydsl paths for a text type and
 * two UUID columns, scope and policy. addMetadata binds each path to its column and runs in every
 * constructor, and the static activepolicy instance is the default handle for queries.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.util.UUID;

/**
 * QActivePolicy is a Querydsl query type for QActivePolicy
 */
public class QActivePolicy extends RelationalPathBase<QActivePolicy> {

    private static final long serialVersionUID = -346299428;

    public static final QActivePolicy activepolicy = new QActivePolicy("ACTIVEPOLICY");

    public final StringPath type = createString("type");

    /**
     * Typed as UUID in Java while the column is declared CHAR of length 36, the length of a UUID's
     * text form.
     */
    public final SimplePath<UUID> scope = createSimple("scope", UUID.class);

    public final SimplePath<UUID> policy = createSimple("policy", UUID.class);

    public QActivePolicy(String variable) {
        super(QActivePolicy.class, PathMetadataFactory.forVariable(variable), "EV_APP", "ACTIVEPOLICY");
        addMetadata();
    }

    public QActivePolicy(String variable, String schema, String table) {
        super(QActivePolicy.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QActivePolicy(Path<? extends QActivePolicy> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "ACTIVEPOLICY");
        addMetadata();
    }

    public QActivePolicy(PathMetadata metadata) {
        super(QActivePolicy.class, metadata, "EV_APP", "ACTIVEPOLICY");
        addMetadata();
    }

    /**
     * No primary key is declared for this table; column indexes 1 to 3 follow the field order.
     */
    public void addMetadata() {
        addMetadata(type, ColumnMetadata.named("TYPE").withIndex(1).ofType(Types.VARCHAR).withSize(255));
        addMetadata(scope, ColumnMetadata.named("SCOPE").withIndex(2).ofType(Types.CHAR).withSize(36));
        addMetadata(policy, ColumnMetadata.named("POLICY").withIndex(3).ofType(Types.CHAR).withSize(36));
    }

}
