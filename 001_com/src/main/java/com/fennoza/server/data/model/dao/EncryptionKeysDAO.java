/*
 * Stores named key values in the app schema with soft deletion, so a key name can have deleted
 * history rows plus a live row flagged "N". Writes go through a transaction on the writable pool
 * and reads through the read-only pool. add() marks any current live row deleted before inserting
 * the new value. retrieve() returns the single live value. initialiseServerSettings() seeds
 * missing keys from configuration at startup.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.model.generated.app.QEncryptionKey;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.database.DBDialect;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.querydsl.core.types.dsl.BooleanTemplate;
import com.querydsl.core.types.dsl.CaseBuilder;
import com.querydsl.core.types.dsl.Expressions;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import java.sql.SQLException;

public class EncryptionKeysDAO extends QueryDSLDB {

	private final QEncryptionKey ek = QEncryptionKey.encryptionKey;


	public EncryptionKeysDAO(DatabaseConnectionPool pool, DBDialect dbDialect, Metrics metrics) {
		// The same pool serves as both writable and read-only, so reads here see committed writes
		// from that pool.
		this(pool, pool, dbDialect, metrics);
	}

	public EncryptionKeysDAO(DatabaseConnectionPool pool, DatabaseConnectionPool readOnlyPool, DBDialect dbDialect, Metrics metrics) {
		super(pool, readOnlyPool, dbDialect, metrics);
		setSchema(SCHEMA_APP);
	}

	public void add(String principal, EVKeyName keyName, String keyValue) {
		// The lookup, soft delete and insert share one transaction, so the old row is retired only
		// together with the new row being written. If two live rows exist, fetchOne throws and the
		// add does not complete.
		doTransaction( f-> {
			// soft delete any previously existing entries
			Long id = f.select(ek.id).from(ek)
				.where(ek.keyName.eq(keyName.toString()).and(ek.deletedFlag.eq("N")))
				.fetchOne();

			if (id != null) {
				long rows = f.update(ek).set(ek.deletedBy, principal)
					.set(ek.deletedOn, System.currentTimeMillis())
					.set(ek.deletedFlag, "Y")
					.where(ek.id.eq(id))
					.execute();

				Slf4jLoggerManager.getSystemLogger().trace("{} rows marked deleted", rows);
			}

			f.insert(ek).set(ek.keyName, keyName.toString()).set(ek.keyValue, keyValue)
				.set(ek.createdBy, principal)
				.set(ek.createdOn, System.currentTimeMillis())
				.set(ek.deletedFlag, "N")
				.execute();

			return null;
		});
	}

	public String retrieve(EVKeyName keyName) throws SQLException {
		// selectDistinct collapses live rows holding equal values. Two live rows both holding
		// "abc" return "abc", while "abc" and "def" reach the exception below with a count of 2.
		List<String> keys = doReadOnlyTransactionChecked(f -> f.selectDistinct(ek.keyValue).from(ek)
			.where(ek.keyName.eq(keyName.toString()).and(ek.deletedFlag.eq("N")))
			.fetch()
		);

		// No live row for the key gives null rather than an exception.
		if (keys == null || keys.isEmpty()) {
			return null;
		}

		if (keys.size() == 1) {
			return keys.get(0);
		}

		throw new IllegalStateException(String.format("Too many results found for key: %s, expected 1 but got: %d", keyName, keys.size()));
	}

	/**
	 * Initializes the static keys required for this server instance
	 */
	public void initialiseServerSettings() throws SQLException {
		// Only keys with no live row are seeded, so a stored value is never replaced by
		// configuration once present. Null or empty properties are skipped. Failures reading or
		// adding one key are printed and the loop moves on, but an SQLException from contains()
		// propagates.
		for (EVKeyName key : EVKeyName.values()) {
			if (!contains(key)) {
				try {
					String value = Configuration.getProperty(key.toString());
					if (!StringUtils.isEmpty(value)) {
						add(RBACPrincipal.SYSTEM.getName(), key, value);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Check for existence of an entry in the DB
	 *
	 * @param keyName key name
	 * @return returns true if found
	 */
	private boolean contains(EVKeyName keyName) throws SQLException {
		// Builds CASE WHEN EXISTS(live row for key) THEN true ELSE false and returns that single
		// Boolean from fetchOne.
		return doReadOnlyTransactionChecked( f-> {
			CaseBuilder cb = new CaseBuilder();
			BooleanTemplate bt = Expressions.booleanTemplate("true");
			BooleanTemplate bf = Expressions.booleanTemplate("false");
			return f.select(
					cb.when(
						f.from(ek).where(ek.keyName.eq(keyName.toString()).and(ek.deletedFlag.eq("N"))).exists()
					)
					.then((com.querydsl.core.types.Predicate) bt)
					.otherwise(bf)
				).fetchOne();
		});
	}
}
