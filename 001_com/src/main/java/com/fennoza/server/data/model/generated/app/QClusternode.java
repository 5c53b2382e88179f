/*
 * Describes the CLUSTERNODE table in the EV_APP schema as a Querydsl SQL relational path, so
 * queries can name its columns with typed paths. Field initializers create one path per column.
 * Every constructor then calls addMetadata, which binds each path to its SQL column name,
 * position, JDBC type, size and nullability. The static clusternode instance is the default alias,
 * and the constructors let callers choose a different alias, schema and table, or path metadata.
 */
package com.fennoza.server.data.model.generated.app;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

public class QClusternode extends RelationalPathBase<QClusternode> {

	private static final long serialVersionUID = -2141192786;

	/**
	 * Shared default instance whose alias variable is CLUSTERNODE. A self-join needs a second
	 * instance built with another variable.
	 */
	public static final QClusternode clusternode = new QClusternode("CLUSTERNODE");

	public final StringPath dbAddress = createString("dbAddress");

	public final StringPath friendlyName = createString("friendlyName");

	public final BooleanPath licensed = createBoolean("licensed");

	public final StringPath hostId = createString("hostId");

	public final SimplePath<java.util.UUID> nodeId =
			createSimple("nodeId", java.util.UUID.class);

	/**
	 * Built from nodeId, so it must stay declared after nodeId: field initializers run in textual
	 * order, and moving it higher would pass createPrimaryKey a null path.
	 */
	public final PrimaryKey<QClusternode> ignitenodePk =
			createPrimaryKey(nodeId);

	public final StringPath version = createString("version");

	public final BooleanPath incompatibleVersion =
			createBoolean("incompatibleVersion");

	public final BooleanPath fipsSupported = createBoolean("fipsSupported");

	public final BooleanPath aes256Supported = createBoolean("aes256Supported");

	public final StringPath nodeRoles = createString("nodeRoles");

	public QClusternode(String variable) {
		super(QClusternode.class, PathMetadataFactory.forVariable(variable), "EV_APP",
				"CLUSTERNODE");
		addMetadata();
	}

	/**
	 * This is the only constructor that takes schema and table from the caller; the others fix
	 * them to EV_APP and CLUSTERNODE.
	 */
	public QClusternode(String variable, String schema, String table) {
		super(QClusternode.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QClusternode(Path<? extends QClusternode> path) {
		super(path.getType(), path.getMetadata(), "EV_APP", "CLUSTERNODE");
		addMetadata();
	}

	public QClusternode(PathMetadata metadata) {
		super(QClusternode.class, metadata, "EV_APP", "CLUSTERNODE");
		addMetadata();
	}

	/**
	 * Column positions come from withIndex, not from field order: nodeId is declared fifth but
	 * sits at index 1, and hostId is at index 3. Columns without notNull, such as licensed and
	 * version, are marked nullable.
	 */
	public void addMetadata() {
		addMetadata(dbAddress, ColumnMetadata.named("DB_ADDRESS").withIndex(2)
				.ofType(Types.VARCHAR).withSize(45));
		addMetadata(friendlyName,
				ColumnMetadata.named("FRIENDLY_NAME").withIndex(4)
						.ofType(Types.VARCHAR).withSize(255));
		addMetadata(licensed, ColumnMetadata.named("LICENSED").withIndex(5)
				.ofType(Types.BOOLEAN));
		addMetadata(hostId, ColumnMetadata.named("HOST_ID").withIndex(3)
				.ofType(Types.VARCHAR).withSize(255).notNull());
		// NODE_ID is JAVA_OBJECT with size 36, the length of a UUID in its usual text form: 32 hex
		// digits plus 4 hyphens.
		addMetadata(nodeId, ColumnMetadata.named("NODE_ID").withIndex(1)
				.ofType(Types.JAVA_OBJECT).withSize(36).notNull());
		addMetadata(version, ColumnMetadata.named("VERSION").withIndex(6)
				.ofType(Types.VARCHAR).withSize(10));
		addMetadata(incompatibleVersion,
				ColumnMetadata.named("INCOMPATIBLE_VERSION").withIndex(7)
						.ofType(Types.BOOLEAN));
		addMetadata(fipsSupported, ColumnMetadata.named("FIPS_SUPPORTED")
				.withIndex(8).ofType(Types.BOOLEAN));
		addMetadata(aes256Supported,
				ColumnMetadata.named("AES_256_SUPPORTED").withIndex(9)
						.ofType(Types.BOOLEAN));
		addMetadata(nodeRoles,
				ColumnMetadata.named("NODE_ROLES").withIndex(2).withIndex(10)
						.ofType(Types.VARCHAR).withSize(60));
	}

}
