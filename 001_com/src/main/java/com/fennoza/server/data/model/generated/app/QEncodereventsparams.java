/*
 * Maps ENCODEREVENTSPARAMS in EV_APP for Querydsl SQL as rows of eventId, param and value. eventId
 * is a BIGINT, like ENCODEREVENTS.ID, and param and value are strings. The constructors mirror
 * those of the other table classes and all call addMetadata. No primary key is declared.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

public class QEncodereventsparams
		extends RelationalPathBase<QEncodereventsparams> {

	private static final long serialVersionUID = -878675;

	public static final QEncodereventsparams encodereventsparams =
			new QEncodereventsparams("ENCODEREVENTSPARAMS");

	public final NumberPath<Long> eventId = createNumber("eventId", Long.class);

	public final StringPath param = createString("param");

    public final StringPath value = createString("value");

    public QEncodereventsparams(String variable) {
        super(QEncodereventsparams.class, PathMetadataFactory.forVariable(variable), "EV_APP",
                "ENCODEREVENTSPARAMS");
        addMetadata();
    }

    public QEncodereventsparams(String variable, String schema, String table) {
        super(QEncodereventsparams.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QEncodereventsparams(Path<? extends QEncodereventsparams> path) {
        super(path.getType(), path.getMetadata(), "EV_APP", "ENCODEREVENTSPARAMS");
        addMetadata();
    }

    public QEncodereventsparams(PathMetadata metadata) {
        super(QEncodereventsparams.class, metadata, "EV_APP", "ENCODEREVENTSPARAMS");
        addMetadata();
    }

	/**
	 * None of the three columns is notNull, so any of them may be null. PARAM and VALUE are each
	 * VARCHAR 255, and EVENT_ID is BIGINT with size 19.
	 */
	public void addMetadata() {
		addMetadata(eventId, ColumnMetadata.named("EVENT_ID").withIndex(1)
				.ofType(Types.BIGINT).withSize(19));
		addMetadata(param, ColumnMetadata.named("PARAM").withIndex(2)
				.ofType(Types.VARCHAR).withSize(255));
		addMetadata(value, ColumnMetadata.named("VALUE").withIndex(3)
				.ofType(Types.VARCHAR).withSize(255));
	}

}
