/*
 * Stores server configuration as string key/value rows in one settings table and turns them into
 * typed values: ints, booleans, comma-separated lists, ISO date-times and Jackson-serialised
 * beans. Every typed accessor goes through the single get(String) read or the set(String, String)
 * upsert, so a value's type lives only in how its key is written and read back. SSL and CSR
 * settings are per node: their keys get the local node UUID appended by getPerNodeKey, and migrate
 * moves older un-suffixed rows into that form. initialiseServerSettings seeds missing keys from
 * configuration properties or built-in defaults and syncs logger settings in either direction.
 * Many getters swallow failures and return a default, while others propagate SQLException,
 * sometimes undeclared through @SneakyThrows.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.UUID;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.server.model.ObjectStoreSettings;
import com.fennoza.server.data.model.beans.CardboardFishConfig;
import com.fennoza.server.data.model.beans.MailConfig;
import com.fennoza.server.data.model.beans.SmppConfig;
import com.fennoza.server.data.model.generated.app.QServersettings;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.security.auth.AuthScheme;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.logger.model.beans.LogRotationConfig;
import com.fennoza.utils.logger.model.beans.SyslogConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;
import org.json.JSONObject;

/**
 * Extends QueryDSLDB for its pooled transaction helpers; apart from the mapper it holds no state
 * and caches no settings, so every getter runs a fresh query.
 */
public class ServerSettingDAO extends QueryDSLDB {

    /**
     * The SSL_ and CSR_ keys below are stored per node: their accessors append the local node
     * UUID, and migrate lists these same names when moving older bare-key rows into that form.
     */
    public static final String SSL_AUTO_RENEWAL = "ssl_auto_renewal";
    public static final String SSL_EXPIRY_DATE = "ssl_expiry_date";
    public static final String SSL_RENEWAL_ATTEMPT = "ssl_renewal_attempt";
    public static final String SSL_RENEWAL_ATTEMPTS = "ssl_renewal_attempts";
    public static final String SSL_DOMAIN = "ssl_domain";
    public static final String SSL_EMAIL = "ssl_email";
    public static final String SSL_USER_KEY_PAIR = "ssl_user_key_pair";
    public static final String CSR_PRIV_KEY = "csr_priv_key";
    public static final String CSR_REQUEST = "csr_request";
    public static final String CSR_DOMAIN = "csr_domain";
    public static final String CSR_GEN_DATE = "csr_gen_date";
    /**
     * From here on keys are used as-is through the single-key overloads, so one row is shared by
     * every node reading the table.
     */
    public static final String WEB_UI_ADDRESS = "web_ui_address";
    public static final String WEB_UI_PORT = "web_ui_port";
    /**
     * Fallback used when seeding an absent key and when a read or parse fails; an absent row read
     * through getInt yields 0, not this value.
     */
    public static final int DEFAULT_PRINCIPAL_NAME_MINIMUM_LENGTH = 2;
    public static final String PRINCIPAL_NAME_MINIMUM_LENGTH = "principal_name_minimum_length";
    public final static String ACCOUNT_MAINTENANCE_INTERVAL = "account_maintenance_interval";
    public static final int DEFAULT_ACCOUNT_MAINTENANCE_INTERVAL = 1;
    /**
     * Fixed limit returned by getPasswordMaximumLength; unlike the other limits it has no table
     * row and cannot be changed at runtime.
     */
    private static final int PASSWORD_MAX_LENGTH = 32;
    public static final String OAUTH2_TOKEN_EXPIRY_MINS = "oauth2_token_expiry_mins";
    public static final int DEFAULT_OAUTH2_TOKEN_EXPIRY_MINS = 15;
    public static final String PASSWORD_REQUIRES_NUMBER = "password_requires_number";
    public static final String PASSWORD_REQUIRES_UPPER_CASE = "password_requires_upper_case";
    public static final String PASSWORD_REQUIRES_NON_ALPHA = "password_requires_non_alpha";
    public static final String PASSWORD_REUSE_PERIOD = "password_reuse_period";
    public static final String PASSWORD_EXPIRY_PERIOD_ADMIN = "password_expiry_period_admin";
    public static final String PASSWORD_EXPIRY_PERIOD_USER = "password_expiry_period_user";
    public static final String ACCOUNT_INACTIVITY_LIMIT = "account_inactivity_limit";
    public static final String ACCOUNT_INACTIVITY_CHECK_START_TIME = "account_inactivity_check_start_time";
    public static final String DEEP_SLEEP_DEFAULT_POLL_TIME_SECS = "deep_sleep_default_poll_secs";
    public static final String CARDBOARD_FISH_CONFIG = "cardboard_fish_config";
    public static final String SMPP_CONFIG = "smpp_config";
    public static final String PUSH_MESSAGING_ENABLED = "push_messaging_enabled";
    public static final String WEB_HOOK_MESSAGING_ENABLED = "web_hook_messaging_enabled";
    public static final String MAIL_CONFIG = "mail_config";
    public static final String LOG_ROTATION_CONFIG = "log_rotation_config";
    public static final String SYSLOG_CONFIG = "syslog_config";
    public static final String AUDIT_LOG_ROTATION_CONFIG = "audit_log_rotation_config";
    public static final String EVENTS_DB_DAYS_RECORD = "events_db_days_record";
    public static final String EVENTS_DB_DAYS_RECORD_BATCH = "events_db_days_record_batch";
    public static final String TMS_DISK_SPACE_WARN_THRESHOLD = "tms_disk_space_warn_threshold";
    public static final int DEFAULT_TMS_DISK_SPACE_WARN_THRESHOLD = 75;
    public static final String TMS_DISK_SPACE_ERROR_THRESHOLD = "tms_disk_space_error_threshold";
    public static final int DEFAULT_TMS_DISK_SPACE_ERROR_THRESHOLD = 90;
    public static final String TMS_DISK_SPACE_THRESHOLD_INCREMENT = "tms_disk_space_threshold_increment";
    public static final int DEFAULT_TMS_DISK_SPACE_THRESHOLD_INCREMENT = 5;
    public static final String FIPS_ENFORCE = "fips_enforce";
    public static final String EXCLUDED_ENCRYPTION_METHODS = "excluded_encryption_methods";
    public static final String CLUSTER_BALANCING_POLICY = "cluster_balancing_policy";
    public static final String TAGS = "tags";
    public static final String SUPPORTED_AUTH_MODULES = "supported_auth_modules";
    public static final String EXPERIMENTAL_FEATURES_ENABLED = "experimental_features_enabled";
    public static final String OBJECT_STORE_SETTINGS = "object_store_settings";
    public static final String OBJECT_STORE_KEY = "object_store_key";
    public static final String HSTS_HEADERS_ENABLED = "hsts_headers_enabled";
    public static final String LAUNCH_URL = "launch_url";
    public static final String UUID_2 = "uuid";
    public static final String SERVER_ENCRYPTION_PACK_ID = "server_encryption_pack_id";
    public static final String NEXT_GEN_FEATURES = "next_gen_features";
    /**
     * QueryDSL path for the settings table; settingKey and settingValue are the only columns this
     * class reads or writes.
     */
    public static final QServersettings SERVERSETTINGS = QServersettings.serversettings;

    private final ObjectMapper om;

    /**
     * Uses the same size for both the write pool and the read-only pool.
     */
    public ServerSettingDAO(int poolSize, final Metrics metrics) {
        this(poolSize, poolSize, metrics);
    }

    public ServerSettingDAO(int poolSize, int readPoolSize, final Metrics metrics) {
        super(poolSize, readPoolSize, metrics);
        // Selects the app schema before any query is built from SERVERSETTINGS, so every read and
        // write below targets that schema.
        setSchema(SCHEMA_APP);
        om = new ObjectMapper().configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE,
                true);
    }

    /**
     * Reads this node's row; null when none is stored, SQLException when the stored text is not a
     * parsable date-time.
     */
    public ZonedDateTime getSslExpiry() throws SQLException {
        return getZonedDateTime(UUID.getNodeUUID(), SSL_EXPIRY_DATE);
    }

    public void setSslExpiry(ZonedDateTime expiryDate){
        setZonedDateTime(UUID.getNodeUUID(), SSL_EXPIRY_DATE, expiryDate);
    }

    public ZonedDateTime getLastSslRenewalAttempt() throws SQLException {
        return getZonedDateTime(UUID.getNodeUUID(), SSL_RENEWAL_ATTEMPT);
    }

    public void setLastSslRenewalAttempt(ZonedDateTime expiryDate){
        setZonedDateTime(UUID.getNodeUUID(), SSL_RENEWAL_ATTEMPT, expiryDate);
    }

    /**
     * An absent count reads as 0; non-numeric stored text surfaces as SQLException.
     */
    public int getNumberOfSslRenewalAttempts() throws SQLException {
        return getInt(UUID.getNodeUUID(), SSL_RENEWAL_ATTEMPTS);
    }

    /**
     * The read and the write run in separate transactions; with no row stored the read gives 0, so
     * the first call stores 1.
     */
    public void incrementNumberOfSslRenewalAttempts() throws SQLException {
        int attempts = getNumberOfSslRenewalAttempts();
        attempts++;
        setInt(UUID.getNodeUUID(), SSL_RENEWAL_ATTEMPTS, attempts);
    }

    /**
     * Writes 0 rather than deleting the row, which reads back the same as an absent count.
     */
    public void resetSslRenewalAttempts(){
        setInt(UUID.getNodeUUID(), SSL_RENEWAL_ATTEMPTS, 0);
    }

    /**
     * Only a missing row (or one holding null) gives null; a stored empty string is returned as an
     * empty string.
     */
    public String getSslDomain() throws SQLException {
        return get(UUID.getNodeUUID(), SSL_DOMAIN).orElse(null);
    }

    public void setSslDomain(String domain){
        set(UUID.getNodeUUID(), SSL_DOMAIN, domain);
    }

    public String getSslEmail() throws SQLException {
        return get(UUID.getNodeUUID(), SSL_EMAIL).orElse(null);
    }

    public void setSslEmail(String email){
        set(UUID.getNodeUUID(), SSL_EMAIL, email);
    }

    public String getSslUserKeyPair() throws SQLException {
        return get(UUID.getNodeUUID(), SSL_USER_KEY_PAIR).orElse(null);
    }

    public void setSslUserKeyPair(String keyPair){
        set(UUID.getNodeUUID(), SSL_USER_KEY_PAIR, keyPair);
    }

    /**
     * False when absent or when the stored text is anything but "true", compared without regard to
     * case.
     */
    public boolean isSslAutoRenewal() throws SQLException{
        return getBool(UUID.getNodeUUID(), SSL_AUTO_RENEWAL);
    }

    public void setSslAutoRenewal(boolean autoRenewal){
        setBool(UUID.getNodeUUID(), SSL_AUTO_RENEWAL, autoRenewal);
    }

    //--------------------------------------------------------------
    //----------------- CSR specific function -----------------------
    //--------------------------------------------------------------
    public void setCSR(String csr, String domain) throws SQLException{
        set(UUID.getNodeUUID(), CSR_REQUEST, csr);
        set(UUID.getNodeUUID(), CSR_DOMAIN, domain);
        // Runs three separate upserts; the generation date is the time this method stores the CSR,
        // and the three rows are written independently of each other.
        setZonedDateTime(UUID.getNodeUUID(), CSR_GEN_DATE, ZonedDateTime.now());
    }

    public String getCsrRequest() throws SQLException{
        return get(UUID.getNodeUUID(), CSR_REQUEST).orElse(null);
    }

    /**
     * Parses the timestamp written by setCSR; null once deleteCsr has removed the row.
     */
    public ZonedDateTime getCsrDate() throws SQLException {
        return getZonedDateTime(UUID.getNodeUUID(), CSR_GEN_DATE);
    }

    public String getCsrDomain() throws SQLException{
        return get(UUID.getNodeUUID(), CSR_DOMAIN).orElse(null);
    }

    /**
     * Removes four per-node CSR rows, including the private-key row that setCSR itself does not
     * write; a delete of a row that is already gone returns false, and those results are dropped.
     */
    public void deleteCsr(){
        delete(UUID.getNodeUUID(), CSR_DOMAIN);
        delete(UUID.getNodeUUID(), CSR_GEN_DATE);
        delete(UUID.getNodeUUID(), CSR_PRIV_KEY);
        delete(UUID.getNodeUUID(), CSR_REQUEST);
    }

    /**
     * Retrieves the server encryption pack id.
     * @return The server encryption pack id if there is one, null otherwise.
     */
    public String getServerEncryptionPackId() throws SQLException {
        // Reads the global row, not a per-node one.
        return get(SERVER_ENCRYPTION_PACK_ID).orElse(null);
    }

    /**
     * Upserts the global pack id; a null packId is stored as a null value, which
     * getServerEncryptionPackId reads back as null.
     */
    public void setServerEncryptionId(String packId){
        set(SERVER_ENCRYPTION_PACK_ID, packId);
    }

    /**
     * Reads the global "uuid" row directly; the node id appended by getPerNodeKey comes from
     * UUID.getNodeUUID instead.
     */
    public String getUUID() throws SQLException {
        return get(UUID_2).orElse(null);
    }

    public void setUUID(String uuid){
        set(UUID_2, uuid);
    }

    public void setPrincipalNameMinimumLength(int minimumLength) {
        setInt(PRINCIPAL_NAME_MINIMUM_LENGTH, minimumLength);
    }

    /**
     * A missing row yields 0 through getInt; the default of 2 is returned only when the read or
     * parse throws, for example for stored text "abc".
     */
    public int getPrincipalNameMinimumLength() {
        try {
            return getInt(PRINCIPAL_NAME_MINIMUM_LENGTH);
        } catch (Exception ignored) {
            return DEFAULT_PRINCIPAL_NAME_MINIMUM_LENGTH;
        }
    }

    public int getPasswordMaximumLength() {
        return PASSWORD_MAX_LENGTH;
    }

    /**
     * A missing row falls back to every scheme; a stored empty string splits to an empty list, so
     * it reaches AuthScheme.fromList rather than the all-schemes fallback.
     */
    public List<AuthScheme> getSupportedAuthSchemes() throws SQLException {
        return getList(SUPPORTED_AUTH_MODULES)
                .map(AuthScheme::fromList)
                .orElseGet(() -> new ArrayList<>(AuthScheme.all()));
    }

    /**
     * Stores each scheme's toString joined by commas, the form getSupportedAuthSchemes splits
     * again; an empty list stores "".
     */
    public void setSupportedAuthSchemes(List<AuthScheme> authSchemeList) {
        setList(SUPPORTED_AUTH_MODULES, authSchemeList);
    }

    /**
     * Shared parser for comma-separated settings: an absent row gives Optional.empty, an empty
     * string gives an empty collection, and "a,b" gives two elements. Parts are not trimmed, so
     * "a, b" yields " b", and String.split drops trailing empties, so "a,b," also yields two.
     */
    private <A> Optional<A> splitAndCollect(String key,
                                            Collector<String, ?, A> collector) throws SQLException {
        return get(key)
                .map(s -> {
                    if (s != null && !s.equals("")) {
                        return s.split(",");
                    } else return new String[0];
                })
                .map(Arrays::stream)
                .map(stream -> stream.collect(collector));
    }

    /**
     * The list keeps stored order and duplicates.
     */
    private Optional<List<String>> getList(String key) throws SQLException {
        return splitAndCollect(key, Collectors.toList());
    }

    /**
     * The set drops duplicates and stored order.
     */
    private Optional<Set<String>> getSet(String key) throws SQLException {
        return splitAndCollect(key, Collectors.toSet());
    }

    /**
     * Uses each element's toString; an element that itself contains a comma reads back as two
     * elements, and a null element throws NullPointerException before anything is written.
     */
    private void setList(String key, List<?> list) {
        StringJoiner joiner = new StringJoiner(",");
        list.forEach(i -> joiner.add(i.toString()));
        set(key, joiner.toString());
    }

    /**
     * 0 is also what initialiseServerSettings seeds when no property is configured.
     */
    public void setAccountInactivityLimit(int accountInactivityStatus) {
        setInt(ACCOUNT_INACTIVITY_LIMIT, accountInactivityStatus);
    }

    /**
     * Gives 0 both for an absent row and for any read or parse failure.
     */
    public int getAccountInactivityLimit() {
        try {
            return getInt(ACCOUNT_INACTIVITY_LIMIT);
        } catch (Exception ignored) {
            return 0;// 0 being off
        }
    }

    public void setAccountInactivityCheckStartTime(String time) {
        set(ACCOUNT_INACTIVITY_CHECK_START_TIME, time);
    }

    /**
     * An absent row reads as an empty string, the same value initialiseServerSettings seeds when
     * no property is set.
     */
    public String getAccountInactivityCheckStartTime() throws SQLException {
        return get(ACCOUNT_INACTIVITY_CHECK_START_TIME).orElse("");
    }


    /**
     * @param accountMaintenanceInterval the account maintenance interval
     */
    public void setAccountMaintenanceInterval(int accountMaintenanceInterval) {
        setInt(ACCOUNT_MAINTENANCE_INTERVAL, accountMaintenanceInterval);
    }

    /**
     * @return the account maintenance interval
     */
    public int getAccountMaintenanceInterval() {
        // Same fallback shape as getPrincipalNameMinimumLength: 0 when the row is absent,
        // DEFAULT_ACCOUNT_MAINTENANCE_INTERVAL only when getInt throws.
        try {
            return getInt(ACCOUNT_MAINTENANCE_INTERVAL);
        } catch (Exception ignored) {
            return DEFAULT_ACCOUNT_MAINTENANCE_INTERVAL;
        }
    }

    /**
     * Serialises the bean to JSON with the shared mapper; a serialisation failure is logged and
     * raised as SQLException.
     */
    public void setCardboardFishConfig(CardboardFishConfig cardboardFishConfig) throws SQLException {
        setT(CARDBOARD_FISH_CONFIG, cardboardFishConfig);
    }

    /**
     * getT throws both when the row is missing and when its JSON does not map, and either case
     * returns a fresh default bean, so callers cannot tell a stored config from a default one.
     */
    public CardboardFishConfig getCardboardFishConfig(){
        try {
            return getT(CARDBOARD_FISH_CONFIG, CardboardFishConfig.class);
        } catch (Exception ignored) {
            return new CardboardFishConfig();
        }
    }

    public void setSmppConfig(SmppConfig smppConfig) throws SQLException {
        setT(SMPP_CONFIG, smppConfig);
    }

    /**
     * Same fallback as getCardboardFishConfig; initialiseServerSettings does not seed this key, so
     * a default bean is returned until setSmppConfig has stored one.
     */
    public SmppConfig getSmppConfig(){
        try {
            return getT(SMPP_CONFIG, SmppConfig.class);
        } catch (Exception ignored) {
            return new SmppConfig();
        }
    }

    public void setPushMessagingEnabled(boolean pushMessagingEnabled) throws SQLException {
        setBool(PUSH_MESSAGING_ENABLED, pushMessagingEnabled);
    }

    /**
     * False for an absent row, for text other than "true", and for any read failure.
     */
    public boolean getPushMessagingEnabled(){
        try {
            return getBool(PUSH_MESSAGING_ENABLED);
        } catch (Exception ignored) {
            return false;
        }
    }

    public void setWebhookMessagingEnabled(boolean webhookMessagingEnabled) throws SQLException {
        setBool(WEB_HOOK_MESSAGING_ENABLED, webhookMessagingEnabled);
    }

    /**
     * Same rule as getPushMessagingEnabled: absence, other text and failures all read as false.
     */
    public boolean getWebhookMessagingEnabled(){
        try {
            return getBool(WEB_HOOK_MESSAGING_ENABLED);
        } catch (Exception ignored) {
            return false;
        }
    }

    public void setDeepSleepDefaultPollSecs(int secs) {
        setInt(DEEP_SLEEP_DEFAULT_POLL_TIME_SECS, secs);
    }

    public void setEventsDaysToRecord(int days) {
        setInt(EVENTS_DB_DAYS_RECORD, days);
    }

    /**
     * Returns null only when the read or parse fails; an absent row gives 0.
     */
    public Integer getEventsDaysToRecord(){
        try {
            return getInt(EVENTS_DB_DAYS_RECORD);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void setEventsDaysToRecordBatch(int days) {
        setInt(EVENTS_DB_DAYS_RECORD_BATCH, days);
    }

    /**
     * Same rule as getEventsDaysToRecord: 0 when absent, null on failure.
     */
    public Integer getEventsDaysToRecordBatch(){
        try {
            return getInt(EVENTS_DB_DAYS_RECORD_BATCH);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Any exception, including SQLException, becomes Optional.empty, so a database error looks the
     * same as an unset URL.
     */
    public Optional<String> getLaunchUrl(){
        try {
            return get(LAUNCH_URL);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public void setLaunchUrl(String url) throws SQLException{
        set(LAUNCH_URL, url);
    }

    public void setMailConfig(MailConfig mailConfig) throws SQLException {
        setT(MAIL_CONFIG, mailConfig);
    }

    /**
     * Missing or unreadable JSON returns a new MailConfig rather than throwing.
     */
    public MailConfig getMailConfig(){
        try {
            return getT(MAIL_CONFIG, MailConfig.class);
        } catch (Exception ignored) {
            return new MailConfig();
        }
    }

    public void setLogRotationConfig(LogRotationConfig logRotationConfig) throws SQLException {
        setT(LOG_ROTATION_CONFIG, logRotationConfig);
    }

    /**
     * On a missing or unreadable row a new LogRotationConfig is returned; initialiseServerSettings
     * pushes this value into Slf4jLoggerManager only when the row exists.
     */
    public LogRotationConfig getLogRotationConfig(){
        try {
            return getT(LOG_ROTATION_CONFIG, LogRotationConfig.class);
        } catch (Exception ignored) {
            return new LogRotationConfig();
        }
    }

    /**
     *
     * @param oauth2TokenExpiryMins time in minutes till the oauth2 token expires
     */
    public void setOauthTokenExpiryMins(Integer oauth2TokenExpiryMins) {
        // The Integer argument is unboxed for setInt, so passing null throws NullPointerException.
        setInt(OAUTH2_TOKEN_EXPIRY_MINS, oauth2TokenExpiryMins);
    }

    /**
     * @return time in minutes till the oauth2 token expires
     */
    public int getOauthTokenExpiryMins() throws SQLException {
        // No fallback here: an absent row gives 0 and a non-numeric one throws, unlike the
        // disk-space getters that catch and default.
        return getInt(OAUTH2_TOKEN_EXPIRY_MINS);
    }

    /**
     * An absent row gives 0; the default of 75 is returned only when getInt throws.
     */
    public int getTmsDiskSpaceWarnThreshold() {
        try {
            return getInt(TMS_DISK_SPACE_WARN_THRESHOLD);
        } catch (Exception ignored) {
            return DEFAULT_TMS_DISK_SPACE_WARN_THRESHOLD;
        }
    }

    public void setTmsDiskSpaceWarnThreshold(int threshold) {
        setInt(TMS_DISK_SPACE_WARN_THRESHOLD, threshold);
    }

    /**
     * An absent row gives 0; the default of 90 is returned only when getInt throws.
     */
    public int getTmsDiskSpaceErrorThreshold() {
        try {
            return getInt(TMS_DISK_SPACE_ERROR_THRESHOLD);
        } catch (Exception ignored) {
            return DEFAULT_TMS_DISK_SPACE_ERROR_THRESHOLD;
        }
    }

    public void setTmsDiskSpaceErrorThreshold(int threshold) {
        setInt(TMS_DISK_SPACE_ERROR_THRESHOLD, threshold);
    }

    /**
     * An absent row gives 0; the default of 5 is returned only when getInt throws.
     */
    public int getTmsDiskSpaceThresholdIncrement() {
        try {
            return getInt(TMS_DISK_SPACE_THRESHOLD_INCREMENT);
        } catch (Exception ignored) {
            return DEFAULT_TMS_DISK_SPACE_THRESHOLD_INCREMENT;
        }
    }

    public void setTmsDiskSpaceThresholdIncrement(int increment) {
        setInt(TMS_DISK_SPACE_THRESHOLD_INCREMENT, increment);
    }

    public void setSyslogConfig(SyslogConfig syslogConfig) throws SQLException {
        setT(SYSLOG_CONFIG, syslogConfig);
    }

    /**
     * Missing or unreadable JSON returns a new SyslogConfig rather than throwing.
     */
    public SyslogConfig getSyslogConfig(){
        try {
            return getT(SYSLOG_CONFIG, SyslogConfig.class);
        } catch (Exception ignored) {
            return new SyslogConfig();
        }
    }

    public void setAuditLogRotationConfig(LogRotationConfig logRotationConfig) throws SQLException {
        setT(AUDIT_LOG_ROTATION_CONFIG, logRotationConfig);
    }

    /**
     * Shares the LogRotationConfig type with the main rotation setting but lives under its own
     * key, so the two are read and seeded separately.
     */
    public LogRotationConfig getAuditLogRotationConfig(){
        try {
            return getT(AUDIT_LOG_ROTATION_CONFIG, LogRotationConfig.class);
        } catch (Exception ignored) {
            return new LogRotationConfig();
        }
    }

    /**
     * Returns its argument unchanged after storing it as comma-joined text.
     */
    public List<String> setTags(List<String> tags){
        setList(TAGS, tags);
        return tags;
    }

    public List<String> getTags() throws SQLException {
        // Both an absent row and a stored empty string give an empty list.
        return getList(TAGS).orElse(new ArrayList<>());
    }

    /**
     * Load initial values for server settings if they are not present.
     */
    public void initialiseServerSettings() {
        // Each block below runs only when its key is absent and has its own try/catch, so a bad
        // property is printed and skipped without stopping later keys; the key then stays absent
        // and is tried again on the next call. Presence is checked through getFromMaster, not the
        // read-only get.
        if (!contains(PRINCIPAL_NAME_MINIMUM_LENGTH)) {
            try {
                int length = DEFAULT_PRINCIPAL_NAME_MINIMUM_LENGTH;
                String lengthCLVal = Configuration.getUnknownProperty(PRINCIPAL_NAME_MINIMUM_LENGTH);
                // Only null is treated as unset here, so an empty property string reaches parseInt
                // and throws NumberFormatException, leaving the key unseeded.
                if(lengthCLVal != null) length = Integer.parseInt(lengthCLVal);
                setPrincipalNameMinimumLength(length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!contains(ACCOUNT_INACTIVITY_LIMIT)) {
            try {
                int value = 0;
                String valueCLVal = Configuration.getUnknownProperty(ACCOUNT_INACTIVITY_LIMIT);
                // Unlike the block above, an empty property string is treated as unset and keeps
                // the value 0.
                if(StringUtils.isNotEmpty(valueCLVal)) {
                    value = Integer.parseInt(valueCLVal);
                }
                setAccountInactivityLimit(value);//0 is off
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!contains(ACCOUNT_MAINTENANCE_INTERVAL)) {
            try {
                int value = DEFAULT_ACCOUNT_MAINTENANCE_INTERVAL;
                String valueCLVal = Configuration.getUnknownProperty(ACCOUNT_MAINTENANCE_INTERVAL);
                if(StringUtils.isNotEmpty(valueCLVal)) {
                    value = Integer.parseInt(valueCLVal);
                }
                setAccountMaintenanceInterval(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!contains(ACCOUNT_INACTIVITY_CHECK_START_TIME)) {
            try {
                // Seeds an empty string so the key exists even when no start time is configured.
                String value = "";
                String valueCLVal = Configuration.getUnknownProperty(ACCOUNT_INACTIVITY_CHECK_START_TIME);
                if(StringUtils.isNotEmpty(valueCLVal)) { value = valueCLVal; }
                setAccountInactivityCheckStartTime(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Token expiry and the three disk-space keys take only built-in defaults; no configuration
        // property is consulted for them.
        if (!contains(OAUTH2_TOKEN_EXPIRY_MINS)) {
            try {
                setOauthTokenExpiryMins(DEFAULT_OAUTH2_TOKEN_EXPIRY_MINS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!contains(TMS_DISK_SPACE_WARN_THRESHOLD)) {
            try {
                setTmsDiskSpaceWarnThreshold(DEFAULT_TMS_DISK_SPACE_WARN_THRESHOLD);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!contains(TMS_DISK_SPACE_ERROR_THRESHOLD)) {
            try {
                setTmsDiskSpaceErrorThreshold(DEFAULT_TMS_DISK_SPACE_ERROR_THRESHOLD);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!contains(TMS_DISK_SPACE_THRESHOLD_INCREMENT)) {
            try {
                setTmsDiskSpaceThresholdIncrement(DEFAULT_TMS_DISK_SPACE_THRESHOLD_INCREMENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!contains(CARDBOARD_FISH_CONFIG)) {
            try {
                // The enabled flag comes from its own property and overrides whatever the JSON
                // property sets; Boolean.parseBoolean gives false for null or any text other than
                // "true".
                boolean cardboardFishEnabled = Boolean.parseBoolean(Configuration.getProperty("cardboard_fish_enabled"));
                // Malformed JSON in the property makes readValue throw, so the key is left
                // unseeded.
                CardboardFishConfig c = om.readValue(Configuration.getProperty("cardboard_fish_config"),
                        CardboardFishConfig.class);
                c.setEnabled(cardboardFishEnabled);
                setCardboardFishConfig(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!contains(PUSH_MESSAGING_ENABLED)) {
            try {
                setPushMessagingEnabled(Boolean.parseBoolean(Configuration.getProperty("push_enabled")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!contains(MAIL_CONFIG)) {
            try {
                // Same shape as the block above: a separate boolean property overrides the enabled
                // field of the parsed JSON.
                boolean mailEnabled = Boolean.parseBoolean(Configuration.getProperty("mail_enabled"));
                MailConfig c = om.readValue(Configuration.getProperty("mail_config"),
                        MailConfig.class);
                c.setEnabled(mailEnabled);
                setMailConfig(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Log settings sync both ways: a stored config is pushed into Slf4jLoggerManager,
        // otherwise the manager's current config is saved so later calls find and apply the stored
        // row.
        if (contains(LOG_ROTATION_CONFIG)) {
            Slf4jLoggerManager.setLogRotationConfig(getLogRotationConfig());
        } else {
                try {
                setLogRotationConfig(Slf4jLoggerManager.getLogRotationConfig());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (contains(SYSLOG_CONFIG)) {
            Slf4jLoggerManager.setSyslogConfig(getSyslogConfig());
        } else {
            try {
                setSyslogConfig(Slf4jLoggerManager.getSyslogConfig());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (contains(AUDIT_LOG_ROTATION_CONFIG)) {
            Slf4jLoggerManager.setAuditLogRotationConfig(getAuditLogRotationConfig());
        } else{
            try {
                setAuditLogRotationConfig(Slf4jLoggerManager.getAuditLogRotationConfig());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reads through getProperty rather than getUnknownProperty; an unset or empty property
        // seeds 0.
        if (!contains(EVENTS_DB_DAYS_RECORD)) {
            try {
                int value = 0;
                String valueCLVal = Configuration.getProperty(EVENTS_DB_DAYS_RECORD);
                if(StringUtils.isNotEmpty(valueCLVal))
                    value = Integer.parseInt(valueCLVal);
                setEventsDaysToRecord(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!contains(EVENTS_DB_DAYS_RECORD_BATCH)) {
            try {
                int value = 0;
                String valueCLVal = Configuration.getProperty(EVENTS_DB_DAYS_RECORD_BATCH);
                if(StringUtils.isNotEmpty(valueCLVal))
                    value = Integer.parseInt(valueCLVal);
                setEventsDaysToRecordBatch(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //BALANCING_POLICY_THRESHOLD
        if (!contains(CLUSTER_BALANCING_POLICY)) {
            try {
                // The threshold defaults to 3 and is stored under CLUSTER_BALANCING_POLICY through
                // setBalancingPolicyThreshold.
                int value = 3;
                String valueCLVal = Configuration.getUnknownProperty(CLUSTER_BALANCING_POLICY);
                if(StringUtils.isNotEmpty(valueCLVal)) {
                    value = Integer.parseInt(valueCLVal);
                }
                setBalancingPolicyThreshold(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param key the key to search for in the table
     * @return the value associated with the key
     */
    private Optional<String> getFromMaster(String key) {
        // Same query as get(String) but run through doTransaction instead of
        // doReadOnlyTransactionChecked; it declares no SQLException and is used only by contains.
        return Optional.ofNullable(
                doTransaction((q) ->
                        q.select(SERVERSETTINGS.settingValue)
                                .from(SERVERSETTINGS)
                                .where(SERVERSETTINGS.settingKey.eq(key))
                                .fetchOne()
                )
        );
    }

    /**
     * @param key the key to search for in the table
     * @return the value associated with the key
     */
    private Optional<String> get(java.util.UUID node, String key) throws SQLException {
        // Reads the row whose key is the per-node form built by getPerNodeKey, such as ssl_domain
        // followed by a colon and the node's UUID.
        return get(getPerNodeKey(node, key));
    }

    /**
     * @param key the key to search for in the table
     * @return the value associated with the key
     */
    public Optional<String> get(String key) throws SQLException {
        // fetchOne returns null when no row matches, which becomes Optional.empty; a row holding a
        // null value is empty as well. QueryDSL's fetchOne throws when more than one row matches
        // the key.
        return Optional.ofNullable(
                doReadOnlyTransactionChecked((q) ->
                        q.select(SERVERSETTINGS.settingValue)
                                .from(SERVERSETTINGS)
                                .where(SERVERSETTINGS.settingKey.eq(key))
                                .fetchOne()
                )
        );
    }

    /**
     * Method to set a server setting in the database, if the setting is already present it will be overridden.
     *
     * @param key   the key representing the setting
     * @param value the value to set
     * @return returns true if we were able to set the setting
     */
    private boolean set(java.util.UUID node, String key, String value) {
        // Writes the per-node form of the key through the same upsert as global settings.
        return set(getPerNodeKey(node, key), value);
    }

    /**
     * Method to set a server setting in the database, if the setting is already present it will be overridden.
     *
     * @param key   the key representing the setting
     * @param value the value to set
     * @return returns true if we were able to set the setting
     */
    private boolean set(String key, String value) {
        // Upsert in one transaction: count the rows for the key, insert when there are none,
        // update otherwise. The result is true only when exactly one row is affected, so an update
        // that matches two rows for the same key reports false even though both changed.
        return doTransaction((q) -> {
            if (0 == q.select(SERVERSETTINGS.settingValue)
                    .from(SERVERSETTINGS)
                    .where(SERVERSETTINGS.settingKey.eq(key))
                    .fetchCount()) {

                return q.insert(SERVERSETTINGS)
                        .set(SERVERSETTINGS.settingKey, key)
                        .set(SERVERSETTINGS.settingValue, value)
                        .execute();
            } else {
                return q.update(SERVERSETTINGS)
                        .set(SERVERSETTINGS.settingValue, value)
                        .where(SERVERSETTINGS.settingKey.eq(key))
                        .execute();
            }
        }) == 1;
    }

    /**
     * Stores the ISO-8601 text from ZonedDateTime.toString; a null time stores a null value, which
     * reads back as absent.
     */
    private boolean setZonedDateTime(String key, ZonedDateTime time) {
        return set(key, time == null ? null : time.toString());
    }

    /**
     * Malformed stored text is rethrown as SQLException so callers handle a single exception type.
     */
    private ZonedDateTime getZonedDateTime(String key) throws SQLException {
        try {
            return get(key).map(ZonedDateTime::parse).orElse(null);
        } catch (DateTimeParseException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Per-node variant of setZonedDateTime; null is stored the same way.
     */
    private boolean setZonedDateTime(java.util.UUID node, String key, ZonedDateTime time) {
        return set(node, key, time == null ? null : time.toString());
    }

    /**
     * Per-node variant: absent gives null, malformed text gives SQLException.
     */
    private ZonedDateTime getZonedDateTime(java.util.UUID node, String key) throws SQLException {
        try {
            return get(node, key).map(ZonedDateTime::parse).orElse(null);
        } catch (DateTimeParseException e) {
            throw new SQLException(e);
        }
    }

    /**
     * False when absent or not "true".
     */
    public boolean getFipsEnforce() throws SQLException {
        return getBool(FIPS_ENFORCE);
    }

    public void setFipsEnforce(boolean enforce) {
        setBool(FIPS_ENFORCE, enforce);
    }

    /**
     * An absent row gives Collections.emptySet, which cannot be modified; a stored value gives a
     * set collected from the split text.
     */
    public Set<String> getExcludedCryptoAlgorithms() throws SQLException {
        return getSet(EXCLUDED_ENCRYPTION_METHODS).orElseGet(Collections::emptySet);
    }

    public boolean setExcludedCryptoAlgorithms(Set<String> algorithms) {
        // Stored as comma-joined text that getSet splits again; element order follows the set's
        // iteration order.
        return set(EXCLUDED_ENCRYPTION_METHODS, StringUtils.join(algorithms, ","));
    }

    /**
     * @param threshold the balancing policy threshold
     */
    public void setBalancingPolicyThreshold(int threshold) {
        setInt(CLUSTER_BALANCING_POLICY, threshold);
    }

    /**
     * @return the balancing policy threshold, or null if it could not be read
     */
    public Integer getBalancingPolicyThreshold() {
        // An absent row gives 0, not null; null comes only from a read or parse failure.
        try {
            return getInt(CLUSTER_BALANCING_POLICY);
        } catch (Exception ignored) {
            return null;
        }
    }

    public ObjectStoreSettings getObjectStoreSettings() throws SQLException {
        // An absent or blank row gives a new default object from the supplier; malformed JSON is
        // raised as SQLException.
        return getOrDefaultT(OBJECT_STORE_SETTINGS, ObjectStoreSettings::new, ObjectStoreSettings.class);
    }

    /**
     * False when absent or not "true".
     */
    public boolean getExperimentalFeaturesEnabled() throws SQLException{
        return getBool(EXPERIMENTAL_FEATURES_ENABLED);
    }

    public void setEnabledExperimentalFeatures(boolean enabled){
        setBool(EXPERIMENTAL_FEATURES_ENABLED, enabled);
    }

    /**
     * Any read failure is reported as disabled.
     */
    public boolean getHstsHeadersEnabled() {
        try {
            return getBool(HSTS_HEADERS_ENABLED);
        } catch (Exception e) {
            return false;
        }
    }

    public void setHstsHeadersEnabled(boolean enabled) {
        setBool(HSTS_HEADERS_ENABLED, enabled);
    }

    public void setWebUiAddress(String webUiAddress){
        set(WEB_UI_ADDRESS, webUiAddress);
    }

    public void setWebUiPort(int webUiPort){
        setInt(WEB_UI_PORT, webUiPort);
    }

    public String getWebUiAddress() throws SQLException{
        // Null only when the row is missing or holds null.
        return get(WEB_UI_ADDRESS).orElse(null);
    }

    /**
     * Boxes the int from getInt, so an absent row gives 0 and the result is never null.
     */
    public Integer getWebUiPort() throws SQLException{
        return getInt(WEB_UI_PORT);
    }

    /**
     * Decimal text from Integer.toString, the form getInt parses back.
     */
    private boolean setInt(String key, int value) {
        return set(key, Integer.toString(value));
    }

    @SneakyThrows
    private int getInt(String key) throws SQLException {
        try {
            return get(key).map(Integer::parseInt).orElse(0);
        } catch (NumberFormatException n) {
            throw new SQLException(n);
        }
    }

    @SneakyThrows
    private <T> boolean setT(String key, T value) throws SQLException {
        // Any JsonProcessingException is logged at info with only the key, then rethrown as
        // SQLException.
        try {
            return set(key, om.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            Slf4jLoggerManager.getSystemLogger().info("Failed to persist server setting {}", key);
            throw new SQLException(e);
        }
    }

    @SneakyThrows
    private <T> T getT(String key, Class<T> clazz) throws SQLException {
        try {
            // A missing row throws a bare SQLException, which the public bean getters catch to
            // return a default; an IOException from Jackson is wrapped the same way.
            Optional<String> opt = get(key);
            if (!opt.isPresent()) {
                throw new SQLException();
            }
            String settingStr = opt.get();
            return om.readValue(settingStr, clazz);
        } catch (IOException ioe) {
            throw new SQLException(ioe);
        }
    }

    @SneakyThrows
    private <T> T getOrDefaultT(String key, Supplier<T> defaultApplier, Class<T> clazz) throws SQLException {
        try {
            Optional<String> opt = get(key);
            if (!opt.isPresent() || StringUtils.isBlank(opt.get())) {
                return defaultApplier.get();
            }
            String settingStr = opt.get();
            return om.readValue(settingStr, clazz);
        } catch (IOException ioe) {
            throw new SQLException(ioe);
        }
    }

    /**
     * Per-node int write, stored as decimal text like the global variant.
     */
    private boolean setInt(java.util.UUID node, String key, int value) {
        return set(node, key, Integer.toString(value));
    }

    /**
     * Per-node int read: absent gives 0, non-numeric text gives SQLException.
     */
    private int getInt(java.util.UUID node, String key) throws SQLException {
        try {
            return get(node, key).map(Integer::parseInt).orElse(0);
        } catch (NumberFormatException n) {
            throw new SQLException(n);
        }
    }

    private boolean setBool(String key, boolean value) {
        return set(key, Boolean.toString(value));
    }

    /**
     * Boolean.parseBoolean accepts only "true" regardless of case, so stored "1" or "yes" reads as
     * false.
     */
    private boolean getBool(String key) throws SQLException {
        return get(key).map(Boolean::parseBoolean).orElse(Boolean.FALSE);
    }

    private boolean setBool(java.util.UUID node, String key, boolean value) {
        return set(node, key, Boolean.toString(value));
    }

    /**
     * Per-node variant with the same rule: absent or non-"true" text reads as false.
     */
    private boolean getBool(java.util.UUID node, String key) throws SQLException {
        return get(node, key).map(Boolean::parseBoolean).orElse(Boolean.FALSE);
    }

    /**
     * True only when a row exists with a non-null value; a row holding null counts as absent, so
     * initialiseServerSettings would seed over it.
     */
    private boolean contains(String key) {
        Optional<String> preExistingKey = getFromMaster(key);
        return preExistingKey.isPresent();
    }

    /**
     * @param key the key of the setting to delete
     * @return the return value of the delete operation, true if it succeeded
     */
    public boolean delete(String key) {
        // True only when exactly one row is removed; an absent key gives false.
        if (1 == doTransaction(q ->
                q.delete(SERVERSETTINGS)
                        .where(SERVERSETTINGS.settingKey.eq(key))
                        .execute())) {
            return true;
        }
        return false;
    }

    /**
     * @param key the key of the setting to delete
     * @return the return value of the delete operation, true if it succeeded
     */
    private boolean delete(java.util.UUID node, String key) {
        // Deletes the per-node form of the key, leaving any bare-key row untouched.
        return delete(getPerNodeKey(node, key));
    }

    @NotNull
    private String getPerNodeKey(java.util.UUID node, String key) {
        // Suffixes the node id: key ssl_domain and node UUID u become "ssl_domain:" followed by
        // u's canonical string, so each node gets its own row.
        return key + ":" + node.toString();
    }

    /**
     * Migrates any per node settings into the new per node format.
     * If there are no such settings this will work as expected
     */
    @SneakyThrows
    public void migrate() throws SQLException {
        // For each key, copies an existing global value to this node's per-node key, then deletes
        // the global row whether or not it existed; once the global rows are gone, later runs only
        // issue deletes and leave per-node values as they are.
        Consumer<? super String> migrator = (key) -> {
            try {
                get(key).map(value -> set(UUID.getNodeUUID(), key, value));
                delete(key);
            } catch (Exception t) {
                // Checked exceptions cannot leave a Consumer, so they are wrapped here and
                // unwrapped in the catch below.
                throw new RuntimeException(t);
            }
        };

        try {
            Arrays.asList(
                    SSL_AUTO_RENEWAL, SSL_EXPIRY_DATE, SSL_RENEWAL_ATTEMPT, SSL_RENEWAL_ATTEMPTS,
                    SSL_DOMAIN, SSL_EMAIL, CSR_PRIV_KEY, CSR_REQUEST, CSR_DOMAIN, CSR_GEN_DATE, SSL_AUTO_RENEWAL
            ).forEach(migrator);
        } catch (Exception t) {
            // getCause recovers the original exception from the RuntimeException wrapper before it
            // is rewrapped as SQLException.
            throw new SQLException(t.getCause());
        }
    }

    /**
     * Stores the JSONObject's text as-is; getObjectStoreSettings later reads it with Jackson, so
     * its fields must map onto ObjectStoreSettings.
     */
    public void setObjectStoreSettings(JSONObject storeSettingsObj) {
        set(OBJECT_STORE_SETTINGS, storeSettingsObj.toString());
    }

    @SneakyThrows
    public Optional<JsonWebKeySet> getObjectStoreKeys() throws JoseException {
        // get's SQLException is not declared by this method; @SneakyThrows lets it propagate
        // anyway.
        Optional<String> oStoreKeysOPt = get(OBJECT_STORE_KEY);
        // An absent row gives Optional.empty rather than an error.
        if(!oStoreKeysOPt.isPresent()){
            return Optional.empty();
        }
        String oStoreKeysStr = oStoreKeysOPt.get();
        try {
            JsonWebKeySet jsonWebKeySet = new JsonWebKeySet(oStoreKeysStr);
            return Optional.of(jsonWebKeySet);
        } catch (JoseException e) {
            // A parse failure is logged and rethrown, so a stored but unparsable key set is
            // distinguished from an absent one.
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load object store key from database." , e);
            throw e;
        }
    }

    /**
     * Stores keys.toJson(), the text getObjectStoreKeys parses back with the JsonWebKeySet
     * constructor.
     */
    public void setObjectStoreKeys(JsonWebKeySet keys) {
        set(OBJECT_STORE_KEY, keys.toJson());
    }
}
