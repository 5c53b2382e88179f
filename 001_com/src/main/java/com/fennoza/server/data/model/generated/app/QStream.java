/*
 * Maps EV_APP.STREAM for QueryDSL SQL, where each row links a stream UUID to an encoder UUID and
 * adds a position INDEX, a name and an enabled flag. The constructors set the alias, schema and
 * table, then call addMetadata to bind the five paths to their columns.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.io.Serializable;
import java.sql.Types;
import java.util.UUID;

@SuppressWarnings("all")
public class QStream extends RelationalPathBase<QStream> implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = -3869654922308334755L;

    public static final QStream stream = new QStream("STREAM");
    /**
     * Property names are the upper-case column names themselves, and INDEX is the only nullable
     * column.
     */
    public final NumberPath<Integer> index = createNumber("INDEX", Integer.class);
    public final SimplePath<UUID> streamId = createSimple("STREAM_ID", UUID.class);
    public final SimplePath<UUID> encoderId = createSimple("ENCODER_ID", UUID.class);
    public final StringPath name = createString("NAME");
    public final BooleanPath enabled = createBoolean("ENABLED");

    public QStream(String variable) {
        super(QStream.class, PathMetadataFactory.forVariable(variable), "EV_APP", "STREAM");
        addMetadata();
    }

    public QStream(String variable, String schema, String table) {
        super(QStream.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QStream(Path<? extends QStream> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "STREAM");
        addMetadata();
    }

    public QStream(PathMetadata metadata) {
        super(QStream.class, metadata, "EV_APP", "STREAM");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(index, ColumnMetadata.named("INDEX").withIndex(1).ofType(Types.INTEGER).withSize(10));
        // Both UUID columns are JAVA_OBJECT of size 36, the canonical UUID text length of 32 hex
        // digits and 4 hyphens.
        addMetadata(streamId, ColumnMetadata.named("STREAM_ID").withIndex(2).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(encoderId, ColumnMetadata.named("ENCODER_ID").withIndex(3).ofType(Types.JAVA_OBJECT).withSize(36).notNull());
        addMetadata(name, ColumnMetadata.named("NAME").withIndex(4).ofType(Types.VARCHAR).withSize(255).notNull());
        // BOOLEAN is the only column here declared without a size.
        addMetadata(enabled, ColumnMetadata.named("ENABLED").withIndex(5).ofType(Types.BOOLEAN).notNull());
    }
}
