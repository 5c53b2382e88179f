/*
 * Stores and maintains SCRAM-style device password records keyed by user id, password id and host
 * id, in the auth schema through QueryDSL. Writes hash the plain password with
 * ScramPasswordFactory, wrap it and the other fields in a DevicePasswordDetails, and insert that
 * as one row. Reads go the other way, projecting the columns into a map and rebuilding a
 * DevicePasswordDetails. The last-login metadata lives twice in each row: as JSON text via the
 * shared ObjectMapper, and as a timestamp that removeOldest uses for ordering.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.beans.DevicePasswordDetails;
import com.fennoza.server.data.model.factory.ScramPasswordFactory;
import com.fennoza.server.data.model.generated.auth.QDevicePassword;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QMap;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.io.UnsupportedEncodingException;

public class DevicePasswordDAO extends QueryDSLDB {

	private Logger log = Slf4jLoggerManager.getSystemLogger();

	/**
	 * QueryDSL path for the device password table, used by every query and by the projection in
	 * columns().
	 */
	private QDevicePassword qDevicePassword = QDevicePassword.devicePassword;
	/**
	 * Shared by serialiseLastLogin and deserialiseLastLogin, so the JSON written to the lastLogin
	 * column is read back with the same mapper.
	 */
	private ObjectMapper mapper = new ObjectMapper();

	public DevicePasswordDAO(int connectionLimit, int queryTimeout, Metrics metrics) {
		super(connectionLimit, queryTimeout, metrics);
		// Every query from this DAO runs against the auth database schema rather than the
		// application schema.
		setSchema(SCHEMA_EVAUTHDB);
	}

	public void setPassword(UUID id, String password, String passwordId, String hostId, String description) throws GeneralSecurityException, UnsupportedEncodingException, SQLException {
		// Hashing happens before any transaction is opened, so a GeneralSecurityException leaves
		// the table untouched.
		DevicePasswordDetails devicePasswordDetails = new DevicePasswordDetails(
				ScramPasswordFactory.hash(id, password),
				passwordId, hostId, description, null);
		// lastLogin is null here, so the JSON column is stored as null and lastLoginTs as epoch 0;
		// a freshly set password therefore ranks as least recently used in removeOldest.
		doTransactionVoidChecked(queryFactory -> queryFactory.insert(qDevicePassword)
				.set(qDevicePassword.id, devicePasswordDetails.getId())
				.set(qDevicePassword.serverKey, devicePasswordDetails.getServerKey())
				.set(qDevicePassword.clientKey, devicePasswordDetails.getClientKey())
				.set(qDevicePassword.salt, devicePasswordDetails.getSalt())
				.set(qDevicePassword.iterations, devicePasswordDetails.getIterations())
				.set(qDevicePassword.passwordId, devicePasswordDetails.getPasswordId())
				.set(qDevicePassword.hostId, devicePasswordDetails.getHostId())
				.set(qDevicePassword.description, devicePasswordDetails.getDescription())
				.set(qDevicePassword.lastLogin, serialiseLastLogin(devicePasswordDetails.getLastLogin()))
				.set(qDevicePassword.lastLoginTs, new Timestamp(0))
				.execute());
	}

	public void updatePassword(UUID id, String password, String passwordId, String hostId, String description, LoginMetaData lastLogin) throws GeneralSecurityException, UnsupportedEncodingException, SQLException {
		DevicePasswordDetails devicePasswordDetails = new DevicePasswordDetails(
				ScramPasswordFactory.hash(id, password),
				passwordId, hostId, description, lastLogin);
		// Delete and insert run in the same transaction callback, replacing the row for this id,
		// passwordId and hostId with a fresh hash while keeping the supplied lastLogin.
		doTransactionVoidChecked(queryFactory -> {
			queryFactory.delete(qDevicePassword).where(
					qDevicePassword.id.eq(id)
							.and(qDevicePassword.passwordId.eq(passwordId))
							.and(qDevicePassword.hostId.eq(hostId))).execute();
			// When lastLogin is null the timestamp falls back to epoch 0, the same value
			// setPassword uses.
			queryFactory.insert(qDevicePassword)
					.set(qDevicePassword.id, devicePasswordDetails.getId())
					.set(qDevicePassword.serverKey, devicePasswordDetails.getServerKey())
					.set(qDevicePassword.clientKey, devicePasswordDetails.getClientKey())
					.set(qDevicePassword.salt, devicePasswordDetails.getSalt())
					.set(qDevicePassword.iterations, devicePasswordDetails.getIterations())
					.set(qDevicePassword.passwordId, devicePasswordDetails.getPasswordId())
					.set(qDevicePassword.hostId, devicePasswordDetails.getHostId())
					.set(qDevicePassword.description, devicePasswordDetails.getDescription())
					.set(qDevicePassword.lastLogin, serialiseLastLogin(devicePasswordDetails.getLastLogin()))
					.set(qDevicePassword.lastLoginTs, lastLogin == null ? new Timestamp(0) : new Timestamp(lastLogin.getTimeStamp()))
					.execute();
		});
	}

	public void removeOldest(UUID id, String hostId, int idCount) throws SQLException {
		// Keeps only the idCount passwords for this id and host with the newest lastLoginTs and
		// deletes the rest. The subquery is fetched into a list before the delete runs. For
		// example, with idCount 3 and five rows whose timestamps are 50, 40, 30, 0 and 0, the rows
		// at 50, 40 and 30 stay and both epoch-0 rows are removed.
		doTransactionVoidChecked(queryFactory -> queryFactory.delete(qDevicePassword).where(
				qDevicePassword.passwordId.notIn(
						queryFactory.select(qDevicePassword.passwordId)
								.from(qDevicePassword)
								.where(qDevicePassword.id.eq(id)
										.and(qDevicePassword.hostId.eq(hostId)))
								.orderBy(qDevicePassword.lastLoginTs.desc())
								.limit(idCount)
								.fetch()
				)
						.and(qDevicePassword.id.eq(id))
						.and(qDevicePassword.hostId.eq(hostId))).execute());
	}

	public void updatePasswordDescription(UUID id, String passwordId, String hostId, String description) throws SQLException {
		// The affected row count is ignored, so an unknown id, passwordId or hostId is not an
		// error.
		doTransactionVoidChecked(queryFactory -> queryFactory.update(qDevicePassword)
				.set(qDevicePassword.description, description)
				.where(qDevicePassword.id.eq(id)
								.and(qDevicePassword.passwordId.eq(passwordId))
								.and(qDevicePassword.hostId.eq(hostId))
						)
				.execute());
	}

	public void setLastLogin(UUID id, String passwordId, String hostId, LoginMetaData lastLogin) throws SQLException {
		// lastLogin is dereferenced for its timestamp, so it must be non-null here, unlike in
		// updatePassword.
		doTransactionVoidChecked(queryFactory -> queryFactory.update(qDevicePassword)
				.set(qDevicePassword.lastLogin, serialiseLastLogin(lastLogin))
				.set(qDevicePassword.lastLoginTs, new Timestamp(lastLogin.getTimeStamp()))
				.where(qDevicePassword.id.eq(id)
						.and(qDevicePassword.passwordId.eq(passwordId))
						.and(qDevicePassword.hostId.eq(hostId))
				)
				.execute());

	}

	public DevicePasswordDetails getDevicePassword(UUID id, String passwordId, String hostId) throws SQLException {
		// fetchOne returns null when no row matches and throws if more than one does, so the three
		// keys are expected to identify at most one row.
		Map<Expression<?>, ?> result = doReadOnlyTransactionChecked(queryFactory -> queryFactory.select(columns())
				.from(qDevicePassword)
				.where(qDevicePassword.id.eq(id)
										 .and(qDevicePassword.passwordId.eq(passwordId))
										 .and(qDevicePassword.hostId.eq(hostId))
						)
				.fetchOne());

		if (result == null) {
			return null;
		} else {
			return buildDevicePasswordDetails(result);
		}
	}

	private DevicePasswordDetails buildDevicePasswordDetails(Map<Expression<?>, ?> result) {
		// Each value is looked up with the same path used in columns(); lastLoginTs is not
		// projected, so only the JSON form of the last login comes back.
		return new DevicePasswordDetails(
				(UUID) result.get(qDevicePassword.id),
				(String) result.get(qDevicePassword.serverKey),
				(String) result.get(qDevicePassword.clientKey),
				(String) result.get(qDevicePassword.salt),
				(int) result.get(qDevicePassword.iterations),
				(String) result.get(qDevicePassword.passwordId),
				(String) result.get(qDevicePassword.hostId),
				(String) result.get(qDevicePassword.description),
				deserialiseLastLogin((String) result.get(qDevicePassword.lastLogin))
		);
	}

	private QMap columns() {
		return Projections.map(qDevicePassword.id, qDevicePassword.serverKey, qDevicePassword.clientKey,
				qDevicePassword.salt, qDevicePassword.iterations, qDevicePassword.passwordId,
				qDevicePassword.hostId, qDevicePassword.description, qDevicePassword.lastLogin);
	}

	public void deleteAll(UUID id) throws SQLException {
		// Removes every password for the id across all hosts, in its own transaction.
		doTransactionChecked(
				queryFactory -> queryFactory.delete(qDevicePassword).where(qDevicePassword.id.eq(id)).execute());
	}

	public void deleteAll(UUID id, TransactionDAO transactionDAO) {
		// Unlike the overload above, no transaction is opened here; the same delete is handed to
		// transactionDAO as a function of the query factory.
		transactionDAO.add(queryFactory -> queryFactory.delete(qDevicePassword).where(qDevicePassword.id.eq(id)).execute());
	}

	private String serialiseLastLogin(LoginMetaData lastLogin) {
		// A null login is stored as a null column rather than as JSON text.
		if (lastLogin == null) {
			return null;
		}

		try {
			// If serialisation fails, the warning is logged and null is returned, so the write
			// still goes ahead with an empty lastLogin column instead of failing.
			return mapper.writeValueAsString(lastLogin);
		} catch (JsonProcessingException e) {
			log.warn("AppSpecificPasswordDAO: failed to serialise LoginMetaData");
			return null;
		}
	}

	private LoginMetaData deserialiseLastLogin(String lastLoginString) {
		// A null or unparseable column yields a null LoginMetaData, so getDevicePassword can
		// return details without a last login.
		if (lastLoginString == null) {
			return null;
		}

		try {
			return mapper.readValue(lastLoginString, LoginMetaData.class);
		} catch (IOException e) {
			log.warn("AppSpecificPasswordDAO: failed to de-serialise LoginMetaData");
			return null;
		}
	}
}
