/*
 * Maps the ENCODEREVENTS table in EV_APP for Querydsl SQL. Each row carries a long id primary key,
 * a timestamp, a numeric and a textual type, a source UUID and a camssend number. Field
 * initializers build the paths and the key, then each constructor calls addMetadata to attach
 * column names, positions, JDBC types and sizes.
 */
package com.fennoza.server.data.model.generated.app;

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

public class QEncoderevents extends RelationalPathBase<QEncoderevents> {

	private static final long serialVersionUID = 944179047;

	public static final QEncoderevents encoderevents =
			new QEncoderevents("ENCODEREVENTS");

	public final NumberPath<Integer> camssend =
			createNumber("camssend", Integer.class);

	/**
	 * Timestamp path, mapped to TIMESTAMP with size 29 and 9 digits. The text yyyy-mm-dd hh:mm:ss
	 * takes 19 characters, plus one point and nine fractional digits for nanoseconds, which makes
	 * 29.
	 */
	public final DateTimePath<java.sql.Timestamp> datetime =
			createDateTime("datetime", java.sql.Timestamp.class);

	public final NumberPath<Long> id = createNumber("id", Long.class);

	public final SimplePath<java.util.UUID> source =
			createSimple("source", java.util.UUID.class);

	public final NumberPath<Integer> type = createNumber("type", Integer.class);

	public final StringPath typestring = createString("typestring");

	/**
	 * Uses id, so it must remain below the id field; otherwise createPrimaryKey would receive a
	 * null path during initialization.
	 */
	public final PrimaryKey<QEncoderevents> encodereventsPk =
			createPrimaryKey(id);

	public QEncoderevents(String variable) {
		super(QEncoderevents.class, PathMetadataFactory.forVariable(variable), "EV_APP",
				"ENCODEREVENTS");
		addMetadata();
	}

	public QEncoderevents(String variable, String schema, String table) {
		super(QEncoderevents.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QEncoderevents(Path<? extends QEncoderevents> path) {
		super(path.getType(), path.getMetadata(), "EV_APP", "ENCODEREVENTS");
		addMetadata();
	}

	public QEncoderevents(PathMetadata metadata) {
		super(QEncoderevents.class, metadata, "EV_APP", "ENCODEREVENTS");
		addMetadata();
	}

	public void addMetadata() {
		// ID is the only notNull column, and its BIGINT size 19 matches the digit count of
		// Long.MAX_VALUE. The other five columns are nullable.
		addMetadata(id, ColumnMetadata.named("ID").withIndex(1)
				.ofType(Types.BIGINT).withSize(19).notNull());
		addMetadata(datetime,
				ColumnMetadata.named("DATETIME").withIndex(2).ofType(Types.TIMESTAMP)
						.withSize(29).withDigits(9));
		addMetadata(type, ColumnMetadata.named("TYPE").withIndex(3)
				.ofType(Types.INTEGER).withSize(10));
		addMetadata(source, ColumnMetadata.named("SOURCE").withIndex(4)
				.ofType(Types.VARCHAR).withSize(36));
		addMetadata(camssend, ColumnMetadata.named("CAMSSEND").withIndex(5)
				.ofType(Types.INTEGER).withSize(10));
		addMetadata(typestring, ColumnMetadata.named("TYPESTRING").withIndex(6)
				.ofType(Types.VARCHAR).withSize(255));
	}

}
