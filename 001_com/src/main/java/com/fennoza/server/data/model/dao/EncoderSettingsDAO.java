/*
 * Stores per-encoder key/value settings in the encoder settings table, where one key can hold
 * several rows, and puts a static Guava cache keyed by encoder UUID in front of reads. Writes go
 * through addSettings or addSetting inside doTransactionChecked, then drop that encoder's cache
 * entry and tell the registered PrincipalSettingsListener objects which keys changed;
 * deleteSettings does the same with a deleted notice. Single-encoder reads load every setting of
 * the encoder once, cache it, and filter in memory. The list-based getSettings, getConflicted and
 * getLicensed query the table directly across all encoders, and the typed accessors and capture
 * methods map protocol data onto fixed key names.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.commands.SetEncoderSettings;
import com.fennoza.protocol.xml.data.Data;
import com.fennoza.server.data.PrincipalSettingsListener;
import com.fennoza.server.data.model.generated.app.QEncodersettings;
import com.fennoza.server.data.model.generated.rbac.QPrincipal;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.Tuple;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class EncoderSettingsDAO extends QueryDSLDB {

    /**
     * Key names stored in the name column; the two public ones are also used by other classes as
     * setting keys, the rest only through the typed accessors below.
     */
    private static final String ENCODERSETINGS_ACCOUNT_LAST_SEEN = "AccountLastSeen";
    private static final String ENCODERSETINGS_ACCOUNT_LAST_LOCATION = "EncoderLastLocation";
    private static final String ENCODERSETINGS_FIRMWARE_VERSION = "FirmwareVersion";
	private static final String ENCODERSETINGS_FIRMWARE_NAME = "FirmwareName";
	private static final String ENCODERSETINGS_FIRMWARE_BUILD = "FirmwareBuild";
    private static final String ENCODERSETINGS_MODEL = "Model";
    private static final String ENCODERSETINGS_PRODUCT = "Product";
	private static final String ENCODERSETINGS_CAPABILITIES_HASH = "CapabilitiesHash";
    public static final String ENCODERSETINGS_FIRMWARE_OUTSTANDING = "firmware_outstanding";
    private static final String ENCODERSETINGS_OVERDUE_DEEP_SLEEP_CHECKIN = "overdue_deep_sleep_checkin";
    public static final String ENCODERSETTINGS_TIMEZONE = "encoder_timezone";

    private static Logger log = Slf4jLoggerManager.getSystemLogger();

    /**
     * Query path objects for the settings table and the principal table; the principal one is only
     * used to filter out deleted principals in the multi-key query.
     */
    private final QEncodersettings encoder_settings = QEncodersettings.encodersettings;
    private final QPrincipal pincipal = QPrincipal.principal;

    /**
     * Per-instance listener list, unlike the cache, which is static and so shared by every
     * instance of this DAO.
     */
    protected List<PrincipalSettingsListener> m_settingListeners = new ArrayList<>();

    /**
     * Holds at most 500 encoders, each dropped one minute after it was put; every write path in
     * this class invalidates the encoder's entry so readers in the same process don't wait out
     * that minute to see a change.
     */
    private static Cache<UUID, EncoderSettingData> m_encoderSettingsCache = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    /**
     * Uses the same number for the minimum and maximum connection count.
     */
    public EncoderSettingsDAO(int nMinConnectionSize, Metrics metrics) {
        this(nMinConnectionSize, nMinConnectionSize, metrics);
    }

    public EncoderSettingsDAO(int nMinConnectionSize, int nMaxConnectionSize, Metrics metrics) {
        super(nMinConnectionSize, nMaxConnectionSize, metrics);
        // All queries built by this DAO run against the app schema set here.
        setSchema(QueryDSLDB.SCHEMA_APP);
    }

    /**
     * Records the client version and codec role from a Hello message; any null or empty name, role
     * or version makes it return without writing.
     */
    public void captureVersionInfo(RBACPrincipal encoder, Hello hello) throws SQLException {
        if (encoder == null || hello == null
                || StringUtils.isEmpty(hello.getName())
                || StringUtils.isEmpty(hello.getRole())
                || StringUtils.isEmpty(hello.getClientVersion())) {
            return;
        }

        // Role is compared case-insensitively but stored below exactly as sent, so "Encoder" is
        // kept as "Encoder".
        if (!hello.getRole().equalsIgnoreCase("encoder") && !hello.getRole().equalsIgnoreCase("decoder")) {
            return;
        }

        EncoderSettingData settings = new EncoderSettingData(encoder.getUuid());
        String version = hello.getClientVersion();
        // String.matches needs the whole string to fit: "3.12.4" is stored, "3.123.4" and
        // "3.1.4-beta" are not. Since CLEAR_TYPES only clears keys present in the data, a rejected
        // version leaves any earlier EncoderVersion row in place.
        if (version.matches("\\d+\\.\\d{1,2}\\.\\d{1,2}")) {
            settings.addSetting("EncoderVersion", version);
        }
        settings.addSetting("CodecRole", hello.getRole());

        addSettings(settings, SetEncoderSettings.UpdateType.CLEAR_TYPES);
    }

	/**
	 * Copies the firmware, model, product and capabilities-hash details of a ComponentInfo into
	 * settings, replacing earlier values of each key that is present.
	 */
	public void captureComponentInfo(RBACPrincipal encoder, ComponentInfo info) throws SQLException {
		if (encoder == null || info == null) {
			return;
		}

		EncoderSettingData settings = new EncoderSettingData(encoder.getUuid());

		if (StringUtils.isNotEmpty(info.getFirmwareName())) {
			settings.addSetting(ENCODERSETINGS_FIRMWARE_NAME, info.getFirmwareName());
		}

        if (StringUtils.isNotEmpty(info.getFirmwareBuild())) {
        	settings.addSetting(ENCODERSETINGS_FIRMWARE_BUILD, info.getFirmwareBuild());
        }

		String firmwareVersion = info.getFirmwareVersion();
		if (StringUtils.isNotEmpty(firmwareVersion) && firmwareVersion.matches("\\d+\\.\\d{1,2}\\.\\d{1,2}")) {
			settings.addSetting(ENCODERSETINGS_FIRMWARE_VERSION, firmwareVersion);
		}

		// Model and product only come from the capabilities built from the info; when the factory
		// returns empty, neither key is touched.
		EncoderCapabilitiesFactory.build(info)
				.ifPresent(capabilities -> {
					if (StringUtils.isNotEmpty(capabilities.getModel())) {
						settings.addSetting(ENCODERSETINGS_MODEL, capabilities.getModel());
					}
					capabilities.getFriendlyProductName().ifPresent(name -> settings.addSetting(ENCODERSETINGS_PRODUCT, name));
				});

		info.getCapabilitiesHash().ifPresent(hash -> settings.addSetting(ENCODERSETINGS_CAPABILITIES_HASH, hash));

		// Skips the transaction entirely when no field passed its check.
		if (settings.getSettings().size() > 0) {
			addSettings(settings, SetEncoderSettings.UpdateType.CLEAR_TYPES);
		}
	}

    /**
     * Writes every key of the data in one transaction and returns how many keys were written.
     * CLEAR_ALL first deletes all rows of the encoder, CLEAR_TYPES deletes the rows of each
     * written key before inserting, and any other update type only appends rows.
     */
    public int addSettings(EncoderSettingData settings, SetEncoderSettings.UpdateType updateType) throws SQLException {
        List<String> updatedSettings = doTransactionChecked(factory -> {
            List<String> addedSettings = new LinkedList<>();
            boolean clearAll = false;
            boolean clearTypes = false;

            switch (updateType) {
                case CLEAR_ALL: clearAll = true; break;
                case CLEAR_TYPES: clearTypes = true; break;
            }

            // A missing encoder id skips the delete instead of passing null, which would widen the
            // delete to every encoder.
            if (clearAll && settings.getEncoderId().isPresent()) {
                deleteSettings(factory, settings.getEncoderId().orElse(null), null);
            }

            Map<String, List<String>> pairs = settings.getSettings();
            String key;
            List<String> values;
            for (String s : pairs.keySet()) {
                key = s;
                values = pairs.get(key);
                try {
                    // An absent encoder id throws here and is caught below, so with no id every
                    // key is logged and skipped and the method returns 0. A failure on one key
                    // does not stop the others from being written.
                    addSettings(factory, settings.getEncoderId().orElseThrow(SQLException::new), key, values, clearTypes);
                    addedSettings.add(key);
                } catch (SQLException e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Caught exception in addSettings.", e);
                }
            }
            return addedSettings;
        });

        // Cache invalidation and notification happen only after the transaction returns, and only
        // for keys that were actually written.
        settings.getEncoderId().ifPresent(encoderId -> {
            m_encoderSettingsCache.invalidate(encoderId);
            for (String key : updatedSettings) {
                notifySettingsUpdated(encoderId, key);
            }
        });

        return updatedSettings.size();
    }
    /**
     * Returns a fresh object holding only the values of one key; a key the encoder lacks gives an
     * empty object, not null. A cache miss loads all of the encoder's settings, not just this key.
     */
    public EncoderSettingData getSettings(UUID encoderId, String key) {
        EncoderSettingData result = new EncoderSettingData(encoderId);
        List<String> values;
        EncoderSettingData cachedSettings = m_encoderSettingsCache.getIfPresent(encoderId);
        if (cachedSettings == null) {
            cachedSettings = getAllSettings(encoderId);
            m_encoderSettingsCache.put(encoderId, cachedSettings);
        }
        if ((values = cachedSettings.getSettings(key)) != null) {
                for (String value : values) {
                    result.addSetting(key, value);
                }

        }
        return result;
    }

    /**
     * A null key list returns the cached object itself rather than a copy, an empty list returns
     * null, and otherwise a new object holds only the requested keys that exist.
     */
    public EncoderSettingData getSettings(UUID encoderId, List<String> requestedKeys) {
        EncoderSettingData settings = m_encoderSettingsCache.getIfPresent(encoderId);
        if (settings == null) {
            settings = getAllSettings(encoderId);
            m_encoderSettingsCache.put(encoderId, settings);
        }

        if (requestedKeys == null) {
            return settings;
        }

        if (requestedKeys.size()==0) {
            return null;
        }

        final EncoderSettingData finalSettings = settings;
        EncoderSettingData result = new EncoderSettingData(encoderId);
        List<String> values;
        for (String key : requestedKeys) {
            if ((values = finalSettings.getSettings(key)) != null) {
                values.forEach(e -> {
                    result.addSetting(key, e);
                });
            }
        }

        return result;
    }

    /**
     * Parses each stored "archive_key" value as a JSON object; values that fail to parse are
     * logged and left out, so the list may be shorter than the stored rows.
     */
    public List<JSONObject> getArchiveKeys(UUID encoderId) {
        List<String> archiveKeys = getSettings(encoderId, "archive_key").getSettings().get("archive_key");
        if (archiveKeys == null) {
            archiveKeys = Collections.emptyList();
        }
        List<JSONObject> keys = new ArrayList<>();
        for (String keyString : archiveKeys) {
            try {
                JSONObject key = new JSONObject(keyString);
                keys.add(key);
            } catch (JSONException je) {
                log.warn("Failed to parse archive key {}.", keyString);
            }
        }
        return keys;
    }

    /**
     * Reads every name/data row of one encoder, bypassing the cache; callers put the result in the
     * cache themselves.
     */
    private EncoderSettingData getAllSettings(UUID encoderId) {
        EncoderSettingData settings = doReadOnlyTransaction(factory -> {
            EncoderSettingData result = new EncoderSettingData(encoderId);
            // A null type leaves the name unfiltered, and column 0 is the name and column 1 the
            // data, as selected in getQuery.
            getQuery(factory, encoderId, null)
                    .fetch()
                    .forEach(row -> result.addSetting(row.get(0, String.class), row.get(1, String.class)));
            return result;
        });
        return settings;
    }

    /**
     * A null key deletes every setting of the encoder; listeners are told either way, with the key
     * as given.
     */
    public long deleteSettings(UUID encoderId, String key) throws SQLException {
        return deleteSettings(encoderId, key, true);
    }

    protected long deleteSettings(UUID encoderId, String key, boolean notify) throws SQLException {
        // Returns the number of rows deleted, which is 0 when nothing matched; the cache entry is
        // dropped even then.
        long count = doTransactionChecked(factory -> deleteSettings(factory, encoderId, key));
        m_encoderSettingsCache.invalidate(encoderId);
        if (notify) {
            notifySettingsDeleted(encoderId, key);
        }
        return count;
    }

    private long deleteSettings(SQLQueryFactory factory, UUID encoderId, String key) {
        SQLDeleteClause deleteQuery = getDeleteQuery(factory, encoderId, key);
        return deleteQuery.execute();
    }

    /**
     * Each null argument leaves its column unfiltered, so both null gives a builder with no
     * predicate and a delete over the whole table.
     */
    private SQLDeleteClause getDeleteQuery(SQLQueryFactory factory, UUID encoderId, String key) {
        BooleanBuilder where = new BooleanBuilder();

        if (encoderId != null) {
            where = where.and(encoder_settings.encoderId.eq(encoderId));
        }
        if (key != null) {
            where = where.and(encoder_settings.name.eq(key));
        }

        return factory.delete(encoder_settings).where(where);
    }

    /**
     * Replaces or appends the rows of one key, dropping null and empty values. With clearID set
     * and no usable values, the effect is just removing the key.
     */
    private long addSettings(SQLQueryFactory factory, UUID encoderId, String key, List<String> values, boolean clearID) {
        SQLInsertClause addQuery = null;
        long count = 0;

        if (clearID){
            count += deleteSettings(factory, encoderId, key);
        }

        List<String> cleanList = new ArrayList<>();

        for (String item : values) {
            String trimmed;
            if ((trimmed = item) != null && trimmed.length() > 0) {
                cleanList.add(trimmed);
            }
        }

        // An empty batch is never executed, so a list such as [null, ""] causes no insert.
        if (cleanList.size()>0) {
            addQuery = getInsertStatement(factory, encoderId, key, cleanList);
            count = addQuery.execute();
        }

        return count;
    }

    /**
     * Add a new setting, and don't clear any old ones.
     *
     * @param encoderId The UUID of the Encoder the setting is being added to.
     * @param type The type of the setting being added.
     * @param data The data of the setting being added.
     *
     * @return Returns 1 if successful, otherwise 0
     */
    public long addSetting(UUID encoderId, String type, String data) throws SQLException{
        return addSetting(encoderId, type, data, false);
    }

    /**
     * Inserts one row; with clearID the key's old rows are deleted first, which keeps a single
     * value per key.
     */
    public long addSetting(UUID encoderId, String type, String data, boolean clearID) throws SQLException{
        Long count = doTransactionChecked(factory -> {
            if (clearID) {
                deleteSettings(factory, encoderId, type);
            }
            SQLInsertClause addQuery = getInsertStatement(factory, encoderId, type, data);
            Long rval = addQuery.execute();
            // A null row count from execute is turned into 0 so the comparison below cannot unbox
            // null.
            return rval==null?0:rval;
        });
        m_encoderSettingsCache.invalidate(encoderId);

        // The cache is invalidated even when nothing was inserted, but listeners hear only of a
        // real insert.
        if (count > 0) {
            notifySettingsUpdated(encoderId, type);
        }

        return count;
    }

    public long addSetting(UUID encoderId, Data data) throws SQLException {
        return addSetting(encoderId, data, false);
    }

    /**
     * Stores a Data object as its XML under its runtime simple class name, so an instance of a
     * subclass named Foo goes under key "Foo", and each subclass gets its own key.
     */
    public long addSetting(UUID encoderId, Data data, boolean clearSettings) throws SQLException {
        String key = data.getClass().getSimpleName();
        MessagePrinter message = new MessagePrinter();
        data.createXML(message);

        return addSetting(encoderId, key, message.getMessage(), clearSettings);
    }

    /**
     * Negative timestamps are ignored; any other value replaces the previous last-seen row.
     */
    public void setLastSeenTime(UUID encoderId, long timestamp) throws SQLException{
        if (timestamp >= 0) {
            addSetting(encoderId, ENCODERSETINGS_ACCOUNT_LAST_SEEN, Long.toString(timestamp), true);
        }
    }

    /**
     * Returns 0 when no value is stored; a stored value that is not a decimal long makes
     * Long.parseLong throw NumberFormatException.
     */
    public long getLastSeenTime(UUID encoderId){
        String result = getSetting(encoderId, ENCODERSETINGS_ACCOUNT_LAST_SEEN);

        if (result == null) {
            return 0;
        }

        return Long.parseLong(result);
    }

    public void setOverdueCheckinNotified(UUID encoderId, long timestamp) throws SQLException{
        addSetting(encoderId, ENCODERSETINGS_OVERDUE_DEEP_SLEEP_CHECKIN, Long.toString(timestamp), true);
    }
    /**
     * Returns -200 when no value has been stored.
     */
    public long getOverdueCheckinNotified(UUID encoderId){
        String result = getSetting(encoderId, ENCODERSETINGS_OVERDUE_DEEP_SLEEP_CHECKIN);
        if (result == null) {
            return -200;
        }
        return Long.parseLong(result);
    }

    public String getModel(UUID encoderId) {
        return getSetting(encoderId, ENCODERSETINGS_MODEL);
    }

    /**
     * Appends without clearing, as do the other plain setters below; the getters return
     * getFirstSetting for the key.
     */
    public void setModel(UUID encoderId, String model) throws SQLException{
        addSetting(encoderId, ENCODERSETINGS_MODEL, model);
    }

    public String getFriendlyProductName(UUID encoderId) {
        return getSetting(encoderId, ENCODERSETINGS_PRODUCT);
    }

    public void setFriendlyProductNamel(UUID encoderId, String productName) throws SQLException {
        addSetting(encoderId, ENCODERSETINGS_PRODUCT, productName);
    }

    public String getFirmwareVersion(UUID encoderId) {
        return getSetting(encoderId, ENCODERSETINGS_FIRMWARE_VERSION);
    }

    public void setFirmwareVersion(UUID encoderId, String firmware_version) throws SQLException{
        addSetting(encoderId, ENCODERSETINGS_FIRMWARE_VERSION, firmware_version);
    }

	public String getFirmwareName(UUID encoderId) {
		return getSetting(encoderId, ENCODERSETINGS_FIRMWARE_NAME);
	}

	public void setFirmwareName(UUID encoderId, String firmwareName) throws SQLException {
		addSetting(encoderId, ENCODERSETINGS_FIRMWARE_NAME, firmwareName);
	}

	public String getFirmwareBuild(UUID encoderId) {
		return getSetting(encoderId, ENCODERSETINGS_FIRMWARE_BUILD);
	}

	public void setFirmwareBuild(UUID encoderId, String firmwareBuild) throws SQLException {
		addSetting(encoderId, ENCODERSETINGS_FIRMWARE_BUILD, firmwareBuild);
	}

    /**
     * Null or empty locations are ignored; otherwise the old location row is replaced.
     */
    public void setLastLocation(UUID encoderId, String location) throws SQLException{
         if(location!=null && !location.isEmpty()){
            addSetting(encoderId, ENCODERSETINGS_ACCOUNT_LAST_LOCATION, location, true);
        }
    }

    public String getLastLocation(UUID encoderId) {
        return getSetting(encoderId, ENCODERSETINGS_ACCOUNT_LAST_LOCATION);
    }

	public String getCapabilitiesHash(UUID encoderId) {
		return getSetting(encoderId, ENCODERSETINGS_CAPABILITIES_HASH);
	}

    /**
     * Null or empty names are ignored; otherwise the stored expected class is replaced, which is
     * the value getConflicted compares against RequiredLicenceClass.
     */
    public void setExpectedLicenceClass(UUID encoderId, String className) throws SQLException {
        if (className != null && !className.isEmpty()) {
            addSetting(encoderId, "ExpectedLicenceClass", className, true);
        }
    }

    public String getExpectedLicenceClass(UUID encoderId) {
        return getSetting(encoderId, "ExpectedLicenceClass");
    }
    /**
     * Fetches the requested keys for all encoders whose principal is not deleted, straight from
     * the database without the cache, and groups the rows into one object per encoder. The order
     * of the returned list follows the HashMap and is not defined.
     */
    public Collection<EncoderSettingData> getSettings(List<String> requestedKeys) {
        Map<UUID, EncoderSettingData> results = doReadOnlyTransaction(factory -> {
            List<Tuple> rows = getQuery(factory, requestedKeys)
                    .fetch();
            Map<UUID, EncoderSettingData> settings = new HashMap<>();
            for (Tuple row : rows) {
                UUID encoderId = row.get(0, UUID.class);
                String type = row.get(1, String.class);
                String data = row.get(2, String.class);
                // The first row of an encoder creates its object through the UUID constructor;
                // later rows append to it.
                EncoderSettingData encoderSettings = settings.computeIfAbsent(encoderId, EncoderSettingData::new);
                encoderSettings.addSetting(type, data);
            }
            return settings;
        });
        return results.values().stream().collect(Collectors.toList());
    }

    /**
     * Shares the cache-loading path of getSettings and returns getFirstSetting for the type, so a
     * key with several rows yields one of them.
     */
    public String getSetting(UUID encoderId, String type){
        EncoderSettingData encoderSettings = m_encoderSettingsCache.getIfPresent(encoderId);
        if (encoderSettings == null) {
            encoderSettings = getAllSettings(encoderId);
            m_encoderSettingsCache.put(encoderId, encoderSettings);
        }
        return encoderSettings.getFirstSetting(type);
    }

    /**
     * Null arguments leave their column unfiltered, so a null encoder id with a null type matches
     * every row in the table.
     */
    private SQLQuery<Tuple> getQuery(SQLQueryFactory factory, UUID encoderId, String type) {
        BooleanBuilder where = new BooleanBuilder();

        if (encoderId != null) {
            where = where.and(encoder_settings.encoderId.eq(encoderId));
        }
        if (type != null) {
            where = where.and(encoder_settings.name.eq(type));
        }

        SQLQuery<Tuple> query = factory.select(
                encoder_settings.name,
                encoder_settings.data
        ).from(encoder_settings)
                .where(where);
        return query;
    }

    /**
     * Get a SQLQuery of all the encoder settings of the provided types.
     * @param types The types of settings to retrieve.
     * @return Returns a SQLQuery containing the encoder settings.
     */
    public SQLQuery<Tuple> getQuery(SQLQueryFactory factory, List<String> types) {
        // The first type starts the predicate and each later one is OR-ed on, so ["A", "B"]
        // becomes name = A or name = B. An empty list adds no predicate, so every setting of every
        // non-deleted principal is returned.
        BooleanBuilder where = new BooleanBuilder();

        boolean isFirst = true;
        for (String type : types) {
            if (isFirst) {
                where = where.and(encoder_settings.name.eq(type));
                isFirst = false;
            } else {
                where = where.or(encoder_settings.name.eq(type));
            }
        }

        SQLQuery<Tuple> query = factory.select(
                encoder_settings.encoderId,
                encoder_settings.name,
                encoder_settings.data
        ).from(encoder_settings)
                .innerJoin(pincipal).on(encoder_settings.encoderId.eq(pincipal.uuid).and(pincipal.deleted.isNull()))
                .where(where);
        return query;
    }

    public SQLInsertClause getInsertStatement(SQLQueryFactory factory, UUID encoderId, String type, String data) {
        SQLInsertClause insert = factory.insert(encoder_settings)
                .set(encoder_settings.encoderId, encoderId)
                .set(encoder_settings.name, type)
                .set(encoder_settings.data, data);
        return insert;
    }

    /**
     * Adds one batch entry per value, all with the same encoder id and key, so three values insert
     * three rows in one execute.
     */
    public SQLInsertClause getInsertStatement(SQLQueryFactory factory, UUID encoderId, String type, List<String> bulkData){
        SQLInsertClause insert = factory.insert(encoder_settings);
        bulkData.forEach(data -> {
            insert.set(encoder_settings.encoderId, encoderId)
                    .set(encoder_settings.name, type)
                    .set(encoder_settings.data, data)
                    .addBatch();
        });
        return insert;
    }

    /**
     * Listeners run in registration order on the caller's thread; an exception from one stops the
     * rest.
     */
    private void notifySettingsDeleted(UUID encoderId, String key) {
        for (PrincipalSettingsListener listener : m_settingListeners) {
            listener.settingsDeleted(encoderId, key);
        }
    }

    private void notifySettingsUpdated(UUID encoderId, String key) {
        for (PrincipalSettingsListener listener : m_settingListeners) {
            listener.settingsUpdated(encoderId, key);
        }
    }

    /**
     * A listener already present, by equals, is not added twice.
     */
    public void addSettingsListener(PrincipalSettingsListener listener) {
        if (!m_settingListeners.contains(listener)) {
            m_settingListeners.add(listener);
        }
    }

    public void removeSettingsListener(PrincipalSettingsListener listener) {
        m_settingListeners.remove(listener);
    }

    /**
     * Self-joins the settings table under two aliases to find encoders whose required and expected
     * licence classes are both set, neither is the unlicensed key, and they differ; required "A"
     * with expected "B" is returned, "A" with "A" is not.
     */
    public Set<UUID> getConflicted() {
        return doReadOnlyTransaction(factory -> {
            QEncodersettings requiredTable = new QEncodersettings("required");
            QEncodersettings expectedTable = new QEncodersettings("expected");
            SQLQuery<UUID> query = factory.select(expectedTable.encoderId)
                    .from(requiredTable, expectedTable)
                    .where(requiredTable.encoderId.eq(expectedTable.encoderId)
                            .and(requiredTable.name.eq("RequiredLicenceClass"))
                            .and(expectedTable.name.eq("ExpectedLicenceClass"))
                            .and(expectedTable.data.ne(LicenceClass.UNLICENSED.getKey()))
                            .and(requiredTable.data.ne(LicenceClass.UNLICENSED.getKey()))
                            .and(expectedTable.data.ne(requiredTable.data)));

            // An encoder with several matching row pairs appears in the fetched list more than
            // once; the set keeps it once.
            Set<UUID> encoders = new HashSet<>(query.fetch());
            return encoders;
        });
    }

    /**
     * Returns encoders with a RequiredLicenceClass row other than the unlicensed key; unlike the
     * multi-key query, it does not check whether the principal is deleted.
     */
    public Set<UUID> getLicensed() {
        return doReadOnlyTransaction(factory -> {
            SQLQuery<UUID> query = factory.select(encoder_settings.encoderId)
                    .from(encoder_settings)
                    .where(encoder_settings.name.eq("RequiredLicenceClass")
                            .and(encoder_settings.data.ne(LicenceClass.UNLICENSED.getKey())));

            Set<UUID> encoders = new HashSet<>(query.fetch());
            return encoders;
        });
    }

}
