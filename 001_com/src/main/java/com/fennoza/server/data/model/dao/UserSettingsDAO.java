/*
 * Stores per-user settings as name/value text rows in the application schema, keyed by user UUID,
 * with typed accessors for account state (disabled, locked, inactive, timestamps, failed-login
 * count) built on generic get, add and delete methods. Reads go through a static cache shared by
 * every instance, which holds a user's whole settings map. Each add or delete invalidates that
 * user's cache entry once its transaction ends, whether or not the database call succeeded, and
 * then may notify the registered listeners. A failed settings query returns a shared empty
 * sentinel map that is never cached. The locked and disabled checks detect that sentinel and
 * report true.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.data.Data;
import com.fennoza.server.data.PrincipalSettingsListener;
import com.fennoza.server.data.model.generated.app.QUsersettings;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.database.DBDialect;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.tuple.Tuple2;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class UserSettingsDAO extends QueryDSLDB {

	/**
	 * Names stored in the settings name column; values are kept as text written by
	 * Boolean.toString, Long.toString or Integer.toString and parsed back by the getters.
	 */
	public static final String USERSETINGS_ACCOUNT_CREATED_TIME = "AccountCreatedTime";
	public static final String USERSETINGS_ACCOUNT_DISABLED = "AccountDisabled";
	public static final String USERSETINGS_ACCOUNT_INACTIVE = "AccountInactive";
	public static final String USERSETINGS_ACCOUNT_LOCKED = "AccountLocked";
	public static final String USERSETINGS_ACCOUNT_LAST_SEEN = "AccountLastSeen";
	public static final String USERSETINGS_PASSWORD_LAST_SET = "PasswordLastSet";
	public static final String USERSETINGS_PASSWORD_RESET_REQUIRED = "PasswordResetRequired";
	public static final String USERSETINGS_FAILED_LOGIN_COUNT = "FailedLoginCount";
	public static final String USERSETINGS_LAST_CONNECT_NON_FIPS_CAPABLE = "LastConnectNonFipsCapable";

	public static final String USERSETINGS_TMS_INTERNAL_ADDRESS = "internalAddress";
	public static final String USERSETINGS_TMS_EXTERNAL_ADDRESS = "externalAddress";
	public static final String USERSETINGS_TMS_PORT = "port";

	/**
	 * The constructor leaves this empty; the notify methods call each listener in list order on
	 * the writing thread.
	 */
	protected List<PrincipalSettingsListener> m_settingListeners;
	protected final PrincipalManagementProvider m_pmp;
	protected final QUsersettings usersettings = QUsersettings.usersettings;
	
	/**
	 * Static, so all instances in the JVM share it: at most 500 users, each entry dropped one
	 * minute after it was put. Writes through any instance invalidate it, but rows changed by
	 * another process can be read stale for up to that minute.
	 */
	private static Cache<UUID, Map<String, String>> usersSettingsCache = CacheBuilder.newBuilder().maximumSize(500).expireAfterWrite(1, TimeUnit.MINUTES).build();

	/**
	 * Compared by identity (==), so it stays distinct from any map a query builds, including an
	 * empty one for a user with no settings.
	 */
	private static final Map<String, String> SETTINGS_QUERY_FAILED = Collections.unmodifiableMap(new HashMap<>());

	public UserSettingsDAO(PrincipalManagementProvider pmp, DatabaseConnectionPool connPool, DBDialect dialect, Metrics metrics) throws SQLException {
		// Uses the same pool for both read-only and read-write transactions.
		this(pmp, connPool, connPool, dialect, metrics);
	}
	
	public UserSettingsDAO(PrincipalManagementProvider pmp, DatabaseConnectionPool connPool, DatabaseConnectionPool readOnlyConnPool, DBDialect dialect, Metrics metrics) throws SQLException {
		super(connPool, readOnlyConnPool, dialect, metrics);
		setSchema(QueryDSLDB.SCHEMA_APP);
		m_pmp = pmp;
		m_settingListeners = new ArrayList<>();
	
	}
	
	/************************************************************************************************************************************************************
	 * USER SETTINGS Preferences
	 ************************************************************************************************************************************************************/

	public boolean isAccountDisabled(UUID uuid) {
		// Calls getAllSetting rather than getSetting so a query failure can be told apart from an
		// absent key; a database error makes the account read as disabled.
		Map<String, String> settings = getAllSetting(uuid);
		if (settings == SETTINGS_QUERY_FAILED) {
			return true;
		}
		String setting = settings.get(USERSETINGS_ACCOUNT_DISABLED);
		// Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
		// counts as not disabled.
		return setting == null ? false : Boolean.valueOf(setting);
	}

	public void setAccountDisabled(UUID uuid, boolean val) {
		addSetting(uuid, USERSETINGS_ACCOUNT_DISABLED, Boolean.toString(val), true);
	}

	public boolean isAccountInactive(UUID uuid) {
		// Unlike the locked and disabled checks, a failed query here reads as not inactive,
		// because getSetting returns null for the empty sentinel.
		String setting = getSetting(uuid, USERSETINGS_ACCOUNT_INACTIVE);
		return setting == null ? false : Boolean.valueOf(setting);
	}

	public void setAccountInactive(UUID uuid, boolean val) {
		addSetting(uuid, USERSETINGS_ACCOUNT_INACTIVE, Boolean.toString(val), true);
	}

	public boolean isAccountLocked(UUID uuid) {
		Map<String, String> settings = getAllSetting(uuid);
		if (settings == SETTINGS_QUERY_FAILED) {
			return true;
		}
		String setting = settings.get(USERSETINGS_ACCOUNT_LOCKED);
		return setting == null ? false : Boolean.valueOf(setting);

	}

	public void setAccountLocked(UUID uuid, boolean val) {
		addSetting(uuid, USERSETINGS_ACCOUNT_LOCKED, Boolean.toString(val), true);
	}

	public long getPasswordLastSet(UUID uuid) {
		String setting = getSetting(uuid, USERSETINGS_PASSWORD_LAST_SET);
		// Returns 0 when the key is absent or the query failed; stored text that is not a number
		// makes Long.parseLong throw NumberFormatException.
		return setting == null ? 0 : Long.parseLong(setting);
	}

	public void setPasswordLastSet(UUID uuid, long val) {
		// Negative values are ignored and leave any stored value unchanged.
		if( val >= 0 ) {
			addSetting(uuid, USERSETINGS_PASSWORD_LAST_SET, Long.toString(val), true);
		}
	}

	public long getLastConnectNonFipsCapable(UUID uuid) {
		String setting = getSetting(uuid, USERSETINGS_LAST_CONNECT_NON_FIPS_CAPABLE);
		return setting == null ? 0 : Long.parseLong(setting);
	}

	public void setLastConnectNonFipsCapable(UUID uuid, long val) {
		if( val >= 0 ) {
			addSetting(uuid, USERSETINGS_LAST_CONNECT_NON_FIPS_CAPABLE, Long.toString(val), true);
		}
	}

	public long getLastSeenTime(UUID uuid) {
		String setting = getSetting(uuid, USERSETINGS_ACCOUNT_LAST_SEEN);
		return setting == null ? 0 : Long.parseLong(setting);
	}

	public void setLastSeenTime(UUID uuid, long lastSeenTime) {
		if( lastSeenTime >= 0 ) {
			addSetting(uuid, USERSETINGS_ACCOUNT_LAST_SEEN, Long.toString(lastSeenTime), true);
		}
	}

	public long getCreationTime(UUID uuid) {
		String setting = getSetting(uuid, USERSETINGS_ACCOUNT_CREATED_TIME);
		return setting == null ? 0 : Long.parseLong(setting);
	}

	public void setCreationTime(UUID uuid, long lastSeenTime) {
		// Stored under the AccountCreatedTime key despite the parameter name.
		if( lastSeenTime >= 0 ) {
			addSetting(uuid, USERSETINGS_ACCOUNT_CREATED_TIME, Long.toString(lastSeenTime), true);
		}
	}
	
	public int getFailedLoginCount(UUID uuid) {
		String setting = getSetting(uuid, USERSETINGS_FAILED_LOGIN_COUNT);
		return setting == null ? 0 : Integer.parseInt(setting);
	}
	
	public void clearFailedLoginCount(UUID uuid) {
		// Passes maxCount 0, so this never locks; it also refreshes the last-seen time and does
		// not unlock an already locked account.
		setFailedLoginCount(uuid, 0, 0);
	}
	
	/**
	 * Writes the count and the current time as last-seen in one addSettings transaction, then
	 * locks the account in a separate write once a positive limit is reached. For example, with
	 * maxCount 5, count 5 locks and count 4 does not; maxCount 0 or less never locks. Locking also
	 * requires the principal provider to find the user.
	 */
	public void setFailedLoginCount(UUID uuid, int count, long maxCount) {
		if (count >= 0) {
			List<Tuple2<String, String>> keyVal = Arrays.asList(
					new Tuple2<String, String>(USERSETINGS_FAILED_LOGIN_COUNT, Integer.toString(count)),
					new Tuple2<String, String>(USERSETINGS_ACCOUNT_LAST_SEEN, Long.toString(System.currentTimeMillis())));
			addSettings(uuid, keyVal, true);

			Optional<RBACPrincipal> principal = m_pmp.getPrincipal(uuid);
			if(principal.isPresent() && maxCount > 0 && count >= maxCount) {
				RBACPrincipal p = principal.get();
				setAccountLocked(uuid, true);
				Slf4jLoggerManager.getSystemLogger().info("Account " + p.getName() + " locked");
			}
		}
	}
	
	public void incrementFailedLoginCount(UUID uuid, long maxCount) {
		// Reads through the cache, which the previous write invalidated. For example, a stored "2"
		// becomes 3, and an absent count becomes 1.
		int loginCount = getFailedLoginCount(uuid);
		loginCount++;
		setFailedLoginCount(uuid, loginCount, maxCount);
	}

	public boolean isPasswordResetRequired(UUID uuid) {
		String setting = getSetting(uuid, USERSETINGS_PASSWORD_RESET_REQUIRED);
		return setting == null ? false : Boolean.valueOf(setting);
	}

	public void setPasswordResetRequired(UUID uuid, boolean val) {
		addSetting(uuid, USERSETINGS_PASSWORD_RESET_REQUIRED, Boolean.toString(val), true);
	}

	/************************************************************************************************************************************************************
	 * USER SETTINGS 
	 ************************************************************************************************************************************************************/

	public String getSetting(UUID uuid, String keyName) {
		// Returns null both for an absent key and when the query failed.
		Map<String, String> settings = getAllSetting(uuid); //Cache
		return settings.get(keyName);
	}
	
	public String getSettingNoCache(UUID uuid, String keyName) {
		// Neither reads nor fills the cache.
		Map<String, String> settings = getAllSettingQuery(uuid); //SQL Select
		return settings.get(keyName);
	}

	public Optional<String> getSettingOpt(UUID uuid, String keyName) {
		return Optional.ofNullable(getSetting(uuid, keyName));
	}

	public Map<String, String> getAllSetting(UUID uuid) {
		// The returned map is the same instance held in the cache, so a caller that changes it
		// changes what later readers get.
		Map<String, String> settings = usersSettingsCache.getIfPresent(uuid);
		if (settings == null) {
			settings = getAllSettingQuery(uuid);
			// Empty results, both a user with no rows and the failure sentinel, are not cached, so
			// each call for such a user queries the database again.
			if (!settings.isEmpty()) {
				usersSettingsCache.put(uuid, settings);
			}
		}
		
		return settings;
	}
	
	private Map<String, String> getAllSettingQuery(UUID uuid) {
		try {
			List<Map<Expression<?>, ?>> result = doReadOnlyTransactionChecked(queryFactory -> {
				return queryFactory
					.select(Projections.map(usersettings.name, usersettings.data))
					.from(usersettings)
					.where(usersettings.userId.eq(uuid))
					.fetch();
			});

			Map<String, String> settings = new HashMap<>();
			for (Map<Expression<?>, ?> row : result) {
				// If several rows share one name, the row read last wins.
				settings.put((String) row.get(usersettings.name), (String) row.get(usersettings.data));
			}
			
			return settings;
		} catch (SQLException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to get user settings from database.", e);
		}
		
		// A database error gives a shared empty, unmodifiable map. Most callers see the same result
		// as a user with no settings; the locked and disabled checks treat it as set.
		return SETTINGS_QUERY_FAILED;
	}

	public long deleteSettings(UUID uuid, String key) {
		return deleteSettings(uuid, key, true);
	}

	/**
	 * Returns the number of rows deleted, or 0 when the database call failed. Listeners hear of a
	 * delete only when notify is set and at least one row was removed.
	 */
	protected long deleteSettings(UUID uuid, String key, boolean notify) {
		long result = 0;
		try {
			result = doTransactionChecked(queryFactory -> {
				SQLDeleteClause delete = queryFactory.delete(usersettings);
				delete.where(
						usersettings.userId.eq(uuid)
						.and(usersettings.name.eq(key)));
				return delete.execute();
			});
		} catch (SQLException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to delete user setting from database.", e);
		}
		// Invalidated after the transaction so the next read loads the committed state.
		usersSettingsCache.invalidate(uuid);
		if (notify && result > 0) {
			notifySettingsDeleted(uuid, key);
		}

		return result;
	}

	private void notifySettingsUpdated(UUID uuid, String key) {
		for (PrincipalSettingsListener l : m_settingListeners) {
			l.settingsUpdated(uuid, key);
		}
	}

	private void notifySettingsDeleted(UUID uuid, String key) {
		for (PrincipalSettingsListener l : m_settingListeners) {
			l.settingsDeleted(uuid, key);
		}
	}

	protected long addSettings(UUID uuid, List<Tuple2<String, String>> settings, boolean updateValue) {
		long result = 0;
		// Pairs whose value is null or empty are dropped here: they are neither written nor
		// deleted, and no listener hears of them.
		List<Tuple2<String, String>> nonEmptySettings = new ArrayList<>();
		for (Tuple2<String, String> settng : settings) {
			Tuple2<String, String> _settng = settng;
			if (_settng.right != null && _settng.right.length() > 0) {
				nonEmptySettings.add(_settng);
			}
		}

		try {
			result = doTransactionChecked(queryFactory -> {
				SQLDeleteClause deleteTuple = queryFactory.delete(usersettings);
				SQLInsertClause insertTuple = queryFactory.insert(usersettings);
				SQLUpdateClause updateTuple = queryFactory.update(usersettings);
				// In update mode, every setting first gets its own UPDATE in one batch.
				if (updateValue) {
					nonEmptySettings.forEach(s -> {
						updateTuple
						.set(usersettings.userId, uuid)
						.set(usersettings.name, s.left)
						.set(usersettings.data, s.right)
						.where(usersettings.userId.eq(uuid)
								.and(usersettings.name.eq(s.left)))
						.addBatch();
					});

					long updateResult = updateTuple.execute();
					// if we updated the entire setting set, no need to do delete and insert
					if (updateResult >= nonEmptySettings.size()) {
						return (long) nonEmptySettings.size();
					}
				}

				nonEmptySettings.forEach(s -> {
					if (updateValue) {
						deleteTuple.where(usersettings.userId.eq(uuid)
								.and(usersettings.name.eq(s.left)))
						.addBatch();
					}

					insertTuple.set(usersettings.userId, uuid)
					.set(usersettings.name, s.left)
					.set(usersettings.data, s.right)
					.addBatch();
				});

				// The delete batch runs before the insert batch so the reinserted rows do not sit
				// next to the old ones.
				if (updateValue) {
					// only do delete if updating values
					deleteTuple.execute();
				}

				return insertTuple.execute();
			});
		} catch (SQLException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to add user settings to database.", e);
		}
		usersSettingsCache.invalidate(uuid);
		// Listeners are told of every kept key, even when the transaction failed and result is 0.
		nonEmptySettings.forEach(s -> { notifySettingsUpdated(uuid, s.left); });
		return result;
	}

	// By default do not update existing values
	public long addSetting(UUID uuid, String keyName, String keyValue) {
		return addSetting(uuid, keyName, keyValue, false);
	}

	/**
	 * In update mode, an UPDATE runs first and an INSERT runs only if it matched no row. Without
	 * update mode, a row is inserted without checking for an existing one. Unlike addSettings,
	 * empty values are not filtered out. Listeners are notified even when the write failed.
	 */
	public long addSetting(UUID uuid, String keyName, String keyValue, boolean updateValue) {
		long result = 0;
		try {
			result = doTransactionChecked(queryFactory -> {
				long updateResult = 0;
				if (updateValue) {
					SQLUpdateClause clause = queryFactory.update(usersettings);
					updateResult = clause
							.set(usersettings.data, keyValue)
							.where(usersettings.userId.eq(uuid)
									.and(usersettings.name.eq(keyName)))
							.execute();
					if (updateResult > 0) {
						return updateResult;
					}
				}

				SQLInsertClause insertClause = queryFactory.insert(usersettings);
				return insertClause
						.set(usersettings.userId, uuid)
						.set(usersettings.name, keyName)
						.set(usersettings.data, keyValue)
						.execute();
			});
		} catch (SQLException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to add user setting to database.", e);
		}
		usersSettingsCache.invalidate(uuid);
		notifySettingsUpdated(uuid, keyName);

		return result;
	}

	public long addSetting(UUID uuid, Data setting) {
		return addSetting(uuid, setting, false);
	}

	public long addSetting(UUID uuid, Data setting, boolean updateValue) {
		// The key is the setting's simple class name and the value is its XML from MessagePrinter,
		// so each user holds one stored entry per Data class name.
		String keyName = setting.getClass().getSimpleName();
		MessagePrinter p = new MessagePrinter();
		setting.createXML(p);
		String keyValue = p.getMessage();

		return addSetting(uuid, keyName, keyValue, updateValue);
	}
}
