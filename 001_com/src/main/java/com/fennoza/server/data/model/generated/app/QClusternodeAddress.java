/*
 * Maps the CLUSTERNODE_ADDRESS table in EV_APP for Querydsl SQL. It holds typed paths for a node
 * id UUID, an address, a port, a port type, a protocol and an external-address flag. Field
 * initializers build the paths before each constructor calls addMetadata, which ties them to
 * column names, positions, JDBC types and sizes. No primary key is declared here.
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

import java.sql.Types;

public class QClusternodeAddress
		extends RelationalPathBase<QClusternodeAddress> {

	private static final long serialVersionUID = 1777735270;

	public static final QClusternodeAddress clusternodeAddress =
			new QClusternodeAddress("CLUSTERNODE_ADDRESS");

	public final StringPath nodeAddress = createString("nodeAddress");

	public final SimplePath<java.util.UUID> nodeId =
			createSimple("nodeId", java.util.UUID.class);

	public final NumberPath<Integer> nodePort =
			createNumber("nodePort", Integer.class);

	public final StringPath nodePortType = createString("nodePortType");

	public final StringPath nodeProtocol = createString("nodeProtocol");

	public final BooleanPath externalAddress =
			createBoolean("externalAddress");

	public QClusternodeAddress(String variable) {
		super(QClusternodeAddress.class, PathMetadataFactory.forVariable(variable), "EV_APP",
				"CLUSTERNODE_ADDRESS");
		addMetadata();
	}

	public QClusternodeAddress(String variable, String schema, String table) {
		super(QClusternodeAddress.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	/**
	 * Takes the type and metadata of an existing path, so the new instance reuses that path's
	 * alias, while schema and table are always EV_APP and CLUSTERNODE_ADDRESS.
	 */
	public QClusternodeAddress(Path<? extends QClusternodeAddress> path) {
		super(path.getType(), path.getMetadata(), "EV_APP",
				"CLUSTERNODE_ADDRESS");
		addMetadata();
	}

	public QClusternodeAddress(PathMetadata metadata) {
		super(QClusternodeAddress.class, metadata, "EV_APP",
				"CLUSTERNODE_ADDRESS");
		addMetadata();
	}

	public void addMetadata() {
		addMetadata(nodeAddress, ColumnMetadata.named("NODE_ADDRESS")
				.withIndex(2).ofType(Types.VARCHAR).withSize(45));
		addMetadata(nodeId,
				ColumnMetadata.named("NODE_ID").withIndex(1).ofType(Types.JAVA_OBJECT)
						.withSize(36).notNull());
		// NODE_PORT is INTEGER with size 10, the digit count of Integer.MAX_VALUE (2147483647).
		// Port, port type, protocol and node id are notNull, while NODE_ADDRESS and
		// EXTERNAL_ADDRESS are nullable.
		addMetadata(nodePort, ColumnMetadata.named("NODE_PORT").withIndex(3)
				.ofType(Types.INTEGER).withSize(10).notNull());
		addMetadata(nodePortType, ColumnMetadata.named("NODE_PORT_TYPE")
				.withIndex(4).ofType(Types.VARCHAR).withSize(32).notNull());
		addMetadata(nodeProtocol, ColumnMetadata.named("NODE_PROTOCOL")
				.withIndex(5).ofType(Types.VARCHAR).withSize(32).notNull());
		addMetadata(externalAddress,
				ColumnMetadata.named("EXTERNAL_ADDRESS").withIndex(6)
						.ofType(Types.BOOLEAN));
	}

}
