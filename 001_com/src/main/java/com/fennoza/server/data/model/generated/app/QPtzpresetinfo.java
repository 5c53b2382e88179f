/*
 * Maps EV_APP.PTZPRESETINFO for QueryDSL SQL, where each row names one preset number of one camera
 * on one encoder. The constructors set the alias, schema and table, then addMetadata binds the
 * four paths to their columns.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.util.UUID;

@SuppressWarnings("all")
public class QPtzpresetinfo extends RelationalPathBase<QPtzpresetinfo> {
    private static final long serialVersionUID = 1265737141L;

    public static final QPtzpresetinfo ptzpresetinfo = new QPtzpresetinfo("PTZPRESETINFO");
    public final NumberPath<Integer> cameraId = createNumber("cameraId", Integer.class);
    /**
     * Typed as UUID on the Java side, while the column is declared CHAR(36); 36 is the length of a
     * UUID in canonical text form.
     */
    public final SimplePath<UUID> encoderId = createSimple("encoderId", UUID.class);
    public final StringPath name = createString("name");
    public final NumberPath<Integer> preset = createNumber("preset", Integer.class);
    /**
     * Composite key of camera, encoder and preset, so a preset number can appear once per camera
     * of each encoder. The key lists CAMERA_ID first, although ENCODER_ID is at table position 1.
     */
    public final PrimaryKey<QPtzpresetinfo> sql160801154933940 = createPrimaryKey(cameraId, encoderId, preset);

    public QPtzpresetinfo(String variable) {
        super(QPtzpresetinfo.class, PathMetadataFactory.forVariable(variable), "EV_APP", "PTZPRESETINFO");
        addMetadata();
    }

    public QPtzpresetinfo(String variable, String schema, String table) {
        super(QPtzpresetinfo.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QPtzpresetinfo(Path<? extends QPtzpresetinfo> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "PTZPRESETINFO");
        addMetadata();
    }

    public QPtzpresetinfo(PathMetadata metadata) {
        super(QPtzpresetinfo.class, metadata, "EV_APP", "PTZPRESETINFO");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(cameraId, ColumnMetadata.named("CAMERA_ID").withIndex(2).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(encoderId, ColumnMetadata.named("ENCODER_ID").withIndex(1).ofType(Types.CHAR).withSize(36).notNull());
        // NAME is the only nullable column, and all three key columns are NOT NULL.
        addMetadata(name, ColumnMetadata.named("NAME").withIndex(4).ofType(Types.VARCHAR).withSize(100));
        addMetadata(preset, ColumnMetadata.named("PRESET").withIndex(3).ofType(Types.INTEGER).withSize(10).notNull());
    }
}
