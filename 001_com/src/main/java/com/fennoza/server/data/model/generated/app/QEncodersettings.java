/*
 * Maps ENCODERSETTINGS in EV_APP for Querydsl SQL, with rows holding an encoder id UUID, a setting
 * name and its data string. Field initializers create the three paths. Each constructor then runs
 * addMetadata to bind them to columns by name, position, JDBC type and size. No primary key is
 * declared.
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

public class QEncodersettings extends RelationalPathBase<QEncodersettings> {

	private static final long serialVersionUID = -2020505871;

	public static final QEncodersettings encodersettings =
			new QEncodersettings("ENCODERSETTINGS");

	public final StringPath data = createString("data");

	public final SimplePath<java.util.UUID> encoderId =
			createSimple("encoderId", java.util.UUID.class);

	public final StringPath name = createString("name");

	public QEncodersettings(String variable) {
		super(QEncodersettings.class, PathMetadataFactory.forVariable(variable), "EV_APP",
				"ENCODERSETTINGS");
		addMetadata();
	}

	public QEncodersettings(String variable, String schema, String table) {
		super(QEncodersettings.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QEncodersettings(Path<? extends QEncodersettings> path) {
		super(path.getType(), path.getMetadata(), "EV_APP", "ENCODERSETTINGS");
		addMetadata();
	}

	public QEncodersettings(PathMetadata metadata) {
		super(QEncodersettings.class, metadata, "EV_APP", "ENCODERSETTINGS");
		addMetadata();
	}

	public void addMetadata() {
		// Positions follow withIndex: ENCODER_ID is 1, NAME is 2 and DATA is 3, although DATA is
		// declared first. ENCODER_ID is CHAR with size 36, the text length of a UUID. None of the
		// columns is notNull.
		addMetadata(data, ColumnMetadata.named("DATA").withIndex(3)
				.ofType(Types.VARCHAR).withSize(32672));
		addMetadata(encoderId, ColumnMetadata.named("ENCODER_ID").withIndex(1)
				.ofType(Types.CHAR).withSize(36));
		addMetadata(name, ColumnMetadata.named("NAME").withIndex(2)
				.ofType(Types.VARCHAR).withSize(255));
	}

}
