/*
 * Maps the CLUSTERNODE_HARDWARE table in EV_APP for Querydsl SQL, with one row per node id UUID
 * describing the operating system, Java runtime, memory and processor. Field initializers create
 * the typed paths and then the primary key on nodeId. Each constructor then runs addMetadata to
 * bind every path to its column. Callers use the static clusternodeHardware alias or build their
 * own with a variable, a schema and table, an existing path, or path metadata.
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

public class QClusternodeHardware
		extends RelationalPathBase<QClusternodeHardware> {

	private static final long serialVersionUID = -2142292786;

	public static final QClusternodeHardware clusternodeHardware =
			new QClusternodeHardware("CLUSTERNODE_HARDWARE");

	public final SimplePath<java.util.UUID> nodeId =
			createSimple("nodeId", java.util.UUID.class);

	public final StringPath osVendor = createString("osVendor");

	public final StringPath osFamily = createString("osFamily");

	public final StringPath osVersion = createString("osVersion");

	public final StringPath jreArchitecture = createString("jreArchitecture");

	public final StringPath jreVendor = createString("jreVendor");

	public final StringPath jreVersion = createString("jreVersion");

	/**
	 * Long path, mapped to BIGINT size 19, which is the digit count of Long.MAX_VALUE
	 * (9223372036854775807).
	 */
	public final NumberPath<Long> memory = createNumber("memory", Long.class);

	public final StringPath processorName = createString("processorName");

	public final StringPath processorIdentifier =
			createString("processorIdentifier");

	public final NumberPath<Integer> processorPhysicalCount =
			createNumber("processorPhysicalCount", Integer.class);

	public final NumberPath<Integer> processorLogicalCount =
			createNumber("processorLogicalCount", Integer.class);

	/**
	 * Declared after nodeId on purpose, because field initializers run top to bottom and nodeId
	 * must already exist when createPrimaryKey reads it.
	 */
	public final PrimaryKey<QClusternodeHardware> ignitenodePk =
			createPrimaryKey(nodeId);

	public QClusternodeHardware(String variable) {
		super(QClusternodeHardware.class, PathMetadataFactory.forVariable(variable), "EV_APP",
				"CLUSTERNODE_HARDWARE");
		addMetadata();
	}

	/**
	 * Only this constructor lets the caller choose schema and table; the other three use EV_APP
	 * and CLUSTERNODE_HARDWARE.
	 */
	public QClusternodeHardware(String variable, String schema, String table) {
		super(QClusternodeHardware.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QClusternodeHardware(Path<? extends QClusternodeHardware> path) {
		super(path.getType(), path.getMetadata(), "EV_APP",
				"CLUSTERNODE_HARDWARE");
		addMetadata();
	}

	public QClusternodeHardware(PathMetadata metadata) {
		super(QClusternodeHardware.class, metadata, "EV_APP",
				"CLUSTERNODE_HARDWARE");
		addMetadata();
	}

	/**
	 * All twelve columns are marked notNull. Every string column has size 128, and the two
	 * processor counts are INTEGER with size 10.
	 */
	public void addMetadata() {
		addMetadata(nodeId,
				ColumnMetadata.named("NODE_ID").withIndex(1).ofType(Types.JAVA_OBJECT)
						.withSize(36).notNull());
		addMetadata(osVendor, ColumnMetadata.named("OS_VENDOR").withIndex(2)
				.ofType(Types.VARCHAR).withSize(128).notNull());
		addMetadata(osFamily, ColumnMetadata.named("OS_FAMILY").withIndex(3)
				.ofType(Types.VARCHAR).withSize(128).notNull());
		addMetadata(osVersion, ColumnMetadata.named("OS_VERSION").withIndex(4)
				.ofType(Types.VARCHAR).withSize(128).notNull());
		// Column names differ from field names here: jreArchitecture maps to JRE_ARCH,
		// processorIdentifier to PROCESSOR_ID, and the counts to PROCESSOR_P_COUNT and
		// PROCESSOR_L_COUNT. Java queries use the field name, and the generated SQL uses the
		// column name.
		addMetadata(jreArchitecture, ColumnMetadata.named("JRE_ARCH")
				.withIndex(5).ofType(Types.VARCHAR).withSize(128).notNull());
		addMetadata(jreVendor, ColumnMetadata.named("JRE_VENDOR").withIndex(6)
				.ofType(Types.VARCHAR).withSize(128).notNull());
		addMetadata(jreVersion, ColumnMetadata.named("JRE_VERSION").withIndex(7)
				.ofType(Types.VARCHAR).withSize(128).notNull());
		addMetadata(memory,
				ColumnMetadata.named("MEMORY").withIndex(8).ofType(Types.BIGINT)
						.withSize(19).notNull());
		addMetadata(processorName,
				ColumnMetadata.named("PROCESSOR_NAME").withIndex(9)
						.ofType(Types.VARCHAR).withSize(128).notNull());
		addMetadata(processorIdentifier,
				ColumnMetadata.named("PROCESSOR_ID").withIndex(10)
						.ofType(Types.VARCHAR).withSize(128).notNull());
		addMetadata(processorPhysicalCount,
				ColumnMetadata.named("PROCESSOR_P_COUNT").withIndex(11)
						.ofType(Types.INTEGER).withSize(10).notNull());
		addMetadata(processorLogicalCount,
				ColumnMetadata.named("PROCESSOR_L_COUNT").withIndex(12)
						.ofType(Types.INTEGER).withSize(10).notNull());
	}

}
