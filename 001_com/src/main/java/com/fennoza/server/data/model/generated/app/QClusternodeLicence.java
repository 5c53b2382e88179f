/*
 * Maps CLUSTERNODE_LICENCE in EV_APP for Querydsl SQL with two string paths, licence and
 * licenceFile. Each constructor sets the alias, schema and table, then calls addMetadata to bind
 * both paths to their columns. No primary key is declared.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

public class QClusternodeLicence
		extends RelationalPathBase<QClusternodeLicence> {

	private static final long serialVersionUID = -1202783037;

	public static final QClusternodeLicence clusternodeLicence =
			new QClusternodeLicence("CLUSTERNODE_LICENCE");

	public final StringPath licence = createString("licence");

	public final StringPath licenceFile = createString("licenceFile");

	public QClusternodeLicence(String variable) {
		super(QClusternodeLicence.class, PathMetadataFactory.forVariable(variable), "EV_APP",
				"CLUSTERNODE_LICENCE");
		addMetadata();
	}

	public QClusternodeLicence(String variable, String schema, String table) {
		super(QClusternodeLicence.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QClusternodeLicence(Path<? extends QClusternodeLicence> path) {
		super(path.getType(), path.getMetadata(), "EV_APP",
				"CLUSTERNODE_LICENCE");
		addMetadata();
	}

	public QClusternodeLicence(PathMetadata metadata) {
		super(QClusternodeLicence.class, metadata, "EV_APP", "CLUSTERNODE_LICENCE");
		addMetadata();
	}

	public void addMetadata() {
		// LICENCE is a CLOB with size Integer.MAX_VALUE (2147483647) at index 2. LICENCE_FILE is
		// column 1 even though it is declared second. Both columns are notNull.
		addMetadata(licence, ColumnMetadata.named("LICENCE").withIndex(2)
				.ofType(Types.CLOB).withSize(2147483647).notNull());
		addMetadata(licenceFile, ColumnMetadata.named("LICENCE_FILE")
				.withIndex(1).ofType(Types.VARCHAR).withSize(255).notNull());
	}

}
