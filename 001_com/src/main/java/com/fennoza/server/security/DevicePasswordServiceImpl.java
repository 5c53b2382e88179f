/*
 * Issues, stores, looks up and deletes per-user device passwords through DevicePasswordDAO, keyed
 * by user UUID, a numeric password id and a client id. createPassword first picks an id not yet
 * used for that user and client, then generates a random password, stores it and calls
 * removeOldest with MAX_DEVICE_ENTRIES. getScramPassword turns stored details into a
 * ScramPassword, and setLastLogin records logins without ever throwing. SQL failures mostly become
 * DevicePasswordServiceDatabaseException, while crypto or encoding failures become
 * DevicePasswordServiceException.
 */
package com.fennoza.server.security;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.data.model.beans.DevicePasswordDetails;
import com.fennoza.server.data.model.dao.DevicePasswordDAO;
import com.fennoza.server.data.model.dao.TransactionDAO;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.security.auth.DevicePasswordServiceDatabaseException;
import com.fennoza.server.security.auth.DevicePasswordServiceException;
import com.fennoza.server.security.auth.RandomPasswordGenerator;
import com.fennoza.server.webservices.rest.model.user.DevicePassword;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.UUID;

import lombok.SneakyThrows;

import org.slf4j.Logger;

public class DevicePasswordServiceImpl implements DevicePasswordService {

	/**
	 * Passed to removeOldest after every creation, together with the user and client id.
	 */
	public static final int MAX_DEVICE_ENTRIES = 50;

	/**
	 * With six digits there are 1,000,000 possible ids, so 1000 failed tries means the ids are
	 * crowded or every lookup keeps failing.
	 */
	private static final int MAX_GEN_RETRIES = 1000;

	private static final int DEVICE_PASSWORD_ID_LENGTH = 6;

	/**
	 * 48 and 57 are the ASCII codes of '0' and '9', so ids are strings of decimal digits.
	 */
	private static final int ASCII_NUM_LOWER = 48;

	private static final int ASCII_NUM_UPPER = 57;

	private final DevicePasswordDAO devicePasswordDAO;

	private Logger log = Slf4jLoggerManager.getSystemLogger();

	public DevicePasswordServiceImpl(DevicePasswordDAO devicePasswordDAO) {

		this.devicePasswordDAO = devicePasswordDAO;
	}

	@Override
	@SneakyThrows
	public DevicePassword createPassword(RBACPrincipal principal, String clientId, String description) throws DevicePasswordServiceException, DevicePasswordServiceDatabaseException {

		// The id is picked before anything is stored, so if no free id is found the method throws
		// and nothing is written.
		String id = generatePasswordIdForUser(principal.getUuid(), clientId);
		String password = RandomPasswordGenerator.generate();

		try {

			devicePasswordDAO.setPassword(principal.getUuid(), password, id, clientId, description);
			// Runs after the insert, so the new entry is counted when older ones are removed.
			doPasswordMaintenance(principal, clientId);

		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			log.warn("Failed to create device password", e);
			throw new DevicePasswordServiceException();
		} catch (SQLException e) {
			log.warn("Failed to create device password", e);
			throw new DevicePasswordServiceDatabaseException();
		}

		// The password is returned in clear to the caller, together with its id.
		return new DevicePassword(principal.getUuid(), id, clientId, password, description);
	}

	private void doPasswordMaintenance(RBACPrincipal principal, String clientId) throws SQLException {
		devicePasswordDAO.removeOldest(principal.getUuid(), clientId, MAX_DEVICE_ENTRIES);
	}

	@Override
	@SneakyThrows
	public void deletePasswords(RBACPrincipal principal) throws DevicePasswordServiceDatabaseException {

		try {
			devicePasswordDAO.deleteAll(principal.getUuid());
		} catch (SQLException e) {
			log.warn("Failed to delete device passwords", e);
			throw new DevicePasswordServiceDatabaseException();
		}

	}

	/**
	 * No SQLException is caught here; the delete goes through the caller's TransactionDAO.
	 */
	@Override
	public void deletePasswords(RBACPrincipal principal, TransactionDAO txnDAO) {
		devicePasswordDAO.deleteAll(principal.getUuid(), txnDAO);
	}

	@Override
	@SneakyThrows
	public ScramPassword getScramPassword(RBACPrincipal principal, String passwordId, String clientId) throws DevicePasswordServiceDatabaseException {

		// Stays null when no entry matches, so an unknown id gives null rather than an exception.
		ScramPassword scramPassword = null;

		try {

			DevicePasswordDetails password;
			if ((password = devicePasswordDAO.getDevicePassword(principal.getUuid(), passwordId, clientId)) != null) {
				scramPassword = new ScramPassword(password.getId(), password.getServerKey(), password.getClientKey(), password.getSalt(),
						password.getIterations());
			}

		} catch (SQLException e) {
			log.warn("Failed to retrieve device password", e);
			throw new DevicePasswordServiceDatabaseException();
		}

		return scramPassword;
	}

	@Override
	public void setLastLogin(UUID uuid, String passwordId, String clientId, LoginMetaData loginMetaData) {

		try {
			devicePasswordDAO.setLastLogin(uuid, passwordId, clientId, loginMetaData);
		} catch (SQLException e) {
			// The error is logged without its stack trace and not rethrown, so the caller carries
			// on.
			log.warn("Failed to record last login for {}", uuid);
		}
	}

	private String generatePasswordIdForUser(UUID uuid, String clientId) throws DevicePasswordServiceException {

		for (int i = 0; i < MAX_GEN_RETRIES; i++) {

			String id = generateRandomPasswordId();

			if (!idExistsForUser(uuid, id, clientId)) {
				return id;
			}
		}

		throw new DevicePasswordServiceException();
	}

	private String generateRandomPasswordId() {

		SecureRandom random = new SecureRandom();
		byte[] result = new byte[DEVICE_PASSWORD_ID_LENGTH];

		for (int i = 0; i < DEVICE_PASSWORD_ID_LENGTH; i++) {
			// nextInt(10) gives 0 to 9, and adding 48 gives the digit's code, e.g. 7 becomes 55,
			// which is '7'.
			result[i] = (byte) (random.nextInt(ASCII_NUM_UPPER - ASCII_NUM_LOWER + 1) + ASCII_NUM_LOWER);
		}

		return new String(result);

	}

	private boolean idExistsForUser(UUID uuid, String id, String clientId) {

		try {
			return devicePasswordDAO.getDevicePassword(uuid, id, clientId) != null;
		} catch (SQLException e) {
			// A failed lookup counts as taken, so the loop tries another id; if lookups keep
			// failing, all 1000 tries are spent and createPassword throws.
			return true;
		}

	}

}
