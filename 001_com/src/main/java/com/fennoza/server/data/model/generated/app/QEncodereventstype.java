/*
 * Maps ENCODEREVENTS_TYPE in EV_APP for Querydsl SQL, with an eventId long and an event type
 * string per row. Each constructor calls addMetadata to bind the two paths after the field
 * initializers create them. The constructors take either a class plus a variable or a class plus
 * path metadata, along with schema and table. Only the single-string constructor defaults the
 * schema and table.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

public class QEncodereventstype
		extends RelationalPathBase<QEncodereventstype> {

    public static final QEncodereventstype encodereventstype =
            new QEncodereventstype("ENCODEREVENTS_TYPE");

    public final NumberPath<Long> eventId = createNumber("eventId", Long.class);

    /**
     * The field is named type, but its path property is eventType and its column is EVENT_TYPE, a
     * VARCHAR of size 255.
     */
    public final StringPath type = createString("eventType");

	/**
	 * Here the parameter type is a Class and shadows the type field only inside this body.
	 * addMetadata still reads the field.
	 */
	public QEncodereventstype(Class<? extends QEncodereventstype> type, String variable, 
						  String schema, String table) {
		super(type, variable, schema, table);
		addMetadata();
	}

	public QEncodereventstype(String variable) {
        super(QEncodereventstype.class, PathMetadataFactory.forVariable(variable), "EV_APP",
                "ENCODEREVENTS_TYPE");
        addMetadata();
    }

    public QEncodereventstype(Class<? extends QEncodereventstype> type, PathMetadata metadata,
                           String schema, String table) {
        super(type, metadata, schema, table);
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(eventId, ColumnMetadata.named("EVENT_ID").withIndex(1)
				.ofType(Types.BIGINT).withSize(19));
		addMetadata(type, ColumnMetadata.named("EVENT_TYPE").withIndex(2).ofType(Types.VARCHAR).withSize(255));
	}
}
