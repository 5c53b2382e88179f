/*
 * Maps CLUSTERNODE_TAGS in EV_APP for Querydsl SQL, where each row pairs one node id UUID with one
 * tag string. The constructors fix or accept the alias, schema and table, then call addMetadata to
 * bind the two paths. No primary key is declared, so this mapping alone does not stop one node
 * from carrying several tags.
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

public class QClusternodeTags
		extends RelationalPathBase<QClusternodeTags> {

	private static final long serialVersionUID = 1954759698;

	public static final QClusternodeTags clusternodeTags =
			new QClusternodeTags("CLUSTERNODE_TAGS");

	public final StringPath nodeTag = createString("nodeTag");

	public final SimplePath<java.util.UUID> nodeId =
			createSimple("nodeId", java.util.UUID.class);

	public QClusternodeTags(String variable) {
		super(QClusternodeTags.class, PathMetadataFactory.forVariable(variable), "EV_APP",
				"CLUSTERNODE_TAGS");
		addMetadata();
	}

	public QClusternodeTags(String variable, String schema, String table) {
		super(QClusternodeTags.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QClusternodeTags(Path<? extends QClusternodeTags> path) {
		super(path.getType(), path.getMetadata(), "EV_APP", "CLUSTERNODE_TAGS");
		addMetadata();
	}

	public QClusternodeTags(PathMetadata metadata) {
		super(QClusternodeTags.class, metadata, "EV_APP", "CLUSTERNODE_TAGS");
		addMetadata();
	}

	public void addMetadata() {
		// The field is nodeTag but the column is TAG, a notNull VARCHAR of size 32 at index 2
		// after NODE_ID. A tag longer than 32 characters exceeds the declared size.
		addMetadata(nodeTag, ColumnMetadata.named("TAG").withIndex(2)
				.ofType(Types.VARCHAR).withSize(32).notNull());
		addMetadata(nodeId,
				ColumnMetadata.named("NODE_ID").withIndex(1).ofType(Types.JAVA_OBJECT)
						.withSize(36).notNull());
	}

}
