/*
 * Copies rows table by table from a source set of databases into a destination set, turning text
 * identifiers into UUIDs where needed and moving identity counters past the copied ids. migrateDbs
 * is the entry point: when the configured database choice is not POSTGRESQL it points the source
 * URLs at Derby databases, configures and initialises Postgres, then migrates the auth, app,
 * config and cams databases in that order and persists the configuration. Each database gets a
 * ConnectionPair whose destination runs without auto-commit. migrateTable truncates and refills
 * one destination table from a static TableDef and its ColumnDefs, and the pair's commit then
 * applies that database's changes together.
 */
package com.fennoza.server.webservices;

import com.fennoza.server.BootstrapDatabase;
import com.fennoza.server.ConfigurationException;
import com.fennoza.server.ConfigureDatabase;
import com.fennoza.server.ConfigureServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state: every method is static and works on the connections it is given or on
 * the global Configuration.
 */
public class PostgresMigrator {
    /**
     * Size threshold for the insert batch in migrateTable; because the count there is compared
     * before it is incremented, each full batch actually carries BATCH_SIZE + 1 rows.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Each entry lists columns by name with the read type and write type. A String read with a
     * UUID write converts the text to a java.util.UUID before insertion, except into Derby, which
     * keeps UUIDs as text. Into Derby every column name is quoted in upper case.
     */
    public static final List<TableDef> AUTH_DB_TABLES = Arrays.asList(
            new TableDef("ev_authdb.password", Arrays.asList(
                    new ColumnDef("name", String.class, String.class),
                    new ColumnDef("password", String.class, String.class)
            )),
            new TableDef("ev_authdb.passwordhistory", Arrays.asList(
                    new ColumnDef("id", String.class, UUID.class),
                    new ColumnDef("datetime", Timestamp.class, Timestamp.class),
                    new ColumnDef("password", String.class, String.class),
                    new ColumnDef("username", String.class, String.class),
                    new ColumnDef("hash_version", Integer.class, Integer.class)
            )),
            new TableDef("ev_authdb.scram_password", Arrays.asList(
                    new ColumnDef("id", String.class, UUID.class),
                    new ColumnDef("server_key", String.class, String.class),
                    new ColumnDef("client_key", String.class, String.class),
                    new ColumnDef("salt", String.class, String.class),
                    new ColumnDef("iterations", Integer.class, Integer.class)
            ))
    );

    /**
     * Tables of the app database, copied in list order. Entries ending in three true flags quote
     * upper-case names and also restart their ID counter after the copy. tbl_addrs quotes its
     * table name in upper case but keeps its column names lower case unless the destination is
     * Derby.
     */
    public static final List<TableDef> EV_DATA_TABLES = Arrays.asList(
            new TableDef("rbac.deletion", Arrays.asList(
                    new ColumnDef("id", String.class, UUID.class),
                    new ColumnDef("deletedby", String.class, UUID.class),
                    new ColumnDef("deletedon", Timestamp.class, Timestamp.class)
            )),
            new TableDef("rbac.domainrole", Arrays.asList(
                    new ColumnDef("principal", String.class, UUID.class),
                    new ColumnDef("sysrole", String.class, UUID.class),
                    new ColumnDef("addedby", String.class, UUID.class),
                    new ColumnDef("addedon", Timestamp.class, Timestamp.class)
            )),
            new TableDef("rbac.grouprole", Arrays.asList(
                    new ColumnDef("membership", String.class, UUID.class),
                    new ColumnDef("sysrole", String.class, UUID.class),
                    new ColumnDef("addedby", String.class, UUID.class),
                    new ColumnDef("addedon", Timestamp.class, Timestamp.class)
            )),
            new TableDef("rbac.memberof", Arrays.asList(
                    new ColumnDef("uuid", String.class, UUID.class),
                    new ColumnDef("principal", String.class, UUID.class),
                    new ColumnDef("GROUP", String.class, UUID.class),
                    new ColumnDef("addedby", String.class, UUID.class),
                    new ColumnDef("addedon", Timestamp.class, Timestamp.class)
            )),
            new TableDef("rbac.principal", Arrays.asList(
                    new ColumnDef("uuid", String.class, UUID.class),
                    new ColumnDef("name", String.class, String.class),
                    new ColumnDef("type", Long.class, Long.class),
                    new ColumnDef("sysdomain", String.class, UUID.class),
                    new ColumnDef("comment", String.class, String.class),
                    new ColumnDef("createdby", String.class, UUID.class),
                    new ColumnDef("createdon", Timestamp.class, Timestamp.class),
                    new ColumnDef("modifiedby", String.class, UUID.class),
                    new ColumnDef("modifiedon", Timestamp.class, Timestamp.class),
                    new ColumnDef("deleted", String.class, UUID.class)
            )),
            new TableDef("rbac.principalrole", Arrays.asList(
                    new ColumnDef("principal", String.class, UUID.class),
                    new ColumnDef("target", String.class, UUID.class),
                    new ColumnDef("sysrole", String.class, UUID.class),
                    new ColumnDef("addedby", String.class, UUID.class),
                    new ColumnDef("addedon", Timestamp.class, Timestamp.class)
            )),
            new TableDef("rbac.rolepermission", Arrays.asList(
                    new ColumnDef("sysrole", String.class, UUID.class),
                    new ColumnDef("permission", String.class, String.class),
                    new ColumnDef("addedby", String.class, UUID.class),
                    new ColumnDef("addedon", Timestamp.class, Timestamp.class)
            )),
            new TableDef("rbac.sysrole", Arrays.asList(
                    new ColumnDef("uuid", String.class, UUID.class),
                    new ColumnDef("name", String.class, String.class),
                    new ColumnDef("comment", String.class, String.class),
                    new ColumnDef("createdby", String.class, UUID.class),
                    new ColumnDef("createdon", Timestamp.class, Timestamp.class),
                    new ColumnDef("modifiedby", String.class, UUID.class),
                    new ColumnDef("modifiedon", Timestamp.class, Timestamp.class),
                    new ColumnDef("deleted", String.class, UUID.class)
            )),
            new TableDef("rbac.systemrole", Arrays.asList(
                    new ColumnDef("principal", String.class, UUID.class),
                    new ColumnDef("sysrole", String.class, UUID.class),
                    new ColumnDef("addedby", String.class, UUID.class),
                    new ColumnDef("addedon", Timestamp.class, Timestamp.class)
            )),
            new TableDef("rbac.systemrole", Arrays.asList(
                    new ColumnDef("principal", String.class, UUID.class),
                    new ColumnDef("sysrole", String.class, UUID.class),
                    new ColumnDef("addedby", String.class, UUID.class),
                    new ColumnDef("addedon", Timestamp.class, Timestamp.class)
            )),
            new TableDef("ev_app.accesslog", Arrays.asList(
                    new ColumnDef("datetime", Timestamp.class, Timestamp.class),
                    new ColumnDef("username", String.class, String.class),
                    new ColumnDef("usersource", String.class, String.class),
                    new ColumnDef("userapp", String.class, String.class),
                    new ColumnDef("action", String.class, String.class),
                    new ColumnDef("actionobject", String.class, String.class),
                    new ColumnDef("actiondest", String.class, String.class),
                    new ColumnDef("metadata", String.class, String.class)
            )),
            new TableDef("ev_app.bookmarks", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("encoder_id", String.class, UUID.class),
                    new ColumnDef("camera_id", Integer.class, Integer.class),
                    new ColumnDef("datetime", Timestamp.class, Timestamp.class),
                    new ColumnDef("name", String.class, String.class),
                    new ColumnDef("description", String.class, String.class)
            ), true, true, true),
            new TableDef("ev_app.capabilities_store", Arrays.asList(
                    new ColumnDef("hash", String.class, String.class),
                    new ColumnDef("conf", String.class, String.class)
            )),
            new TableDef("ev_app.clusternode", Arrays.asList(
                    new ColumnDef("node_id", String.class, UUID.class),
                    new ColumnDef("db_address", String.class, String.class),
                    new ColumnDef("host_id", String.class, String.class),
                    new ColumnDef("friendly_name", String.class, String.class),
                    new ColumnDef("licensed", Boolean.class, Boolean.class),
                    new ColumnDef("version", String.class, String.class),
                    new ColumnDef("incompatible_version", Boolean.class, Boolean.class),
                    new ColumnDef("fips_supported", Boolean.class, Boolean.class),
                    new ColumnDef("aes_256_supported", Boolean.class, Boolean.class),
                    new ColumnDef("node_roles", String.class, String.class)
            )),
            new TableDef("ev_app.clusternode_address", Arrays.asList(
                    new ColumnDef("node_id", String.class, UUID.class),
                    new ColumnDef("node_address", String.class, String.class),
                    new ColumnDef("node_port", Integer.class, Integer.class),
                    new ColumnDef("node_port_type", String.class, String.class),
                    new ColumnDef("node_protocol", String.class, String.class),
                    new ColumnDef("external_address", Boolean.class, Boolean.class)
            )),
            new TableDef("ev_app.clusternode_licence", Arrays.asList(
                    new ColumnDef("licence_file", String.class, String.class),
                    new ColumnDef("licence", String.class, String.class)
            )),
            new TableDef("ev_app.encoderevents", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("datetime", Timestamp.class, Timestamp.class),
                    new ColumnDef("type", Integer.class, Integer.class),
                    new ColumnDef("source", String.class, UUID.class),
                    new ColumnDef("camssend", Integer.class, Integer.class),
                    new ColumnDef("typestring", String.class, String.class)
            ), true, true, true),
            new TableDef("ev_app.encodereventsparams", Arrays.asList(
                    new ColumnDef("event_id", Long.class, Long.class),
                    new ColumnDef("param", String.class, String.class),
                    new ColumnDef("value", String.class, String.class)
            )),
            new TableDef("ev_app.encoderevents_type", Arrays.asList(
                    new ColumnDef("event_id", Long.class, Long.class),
                    new ColumnDef("event_type", String.class, String.class)
            )),
            new TableDef("ev_app.encodersettings", Arrays.asList(
                    new ColumnDef("encoder_id", String.class, UUID.class),
                    new ColumnDef("name", String.class, String.class),
                    new ColumnDef("data", String.class, String.class)
            )),
            new TableDef("ev_app.encryption_key", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("key_name", String.class, String.class),
                    new ColumnDef("key_value", String.class, String.class),
                    new ColumnDef("deleted_flag", String.class, String.class),
                    new ColumnDef("created_on", Long.class, Long.class),
                    new ColumnDef("created_by", String.class, String.class),
                    new ColumnDef("deleted_on", Long.class, Long.class),
                    new ColumnDef("deleted_by", String.class, String.class)
            ), true, true, true),
            new TableDef("ev_app.firmwareupload", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("create_datetime", Timestamp.class, Timestamp.class),
                    new ColumnDef("update_datetime", Timestamp.class, Timestamp.class),
                    new ColumnDef("encoder_name", String.class, String.class),
                    new ColumnDef("firmware_name", String.class, String.class),
                    new ColumnDef("previous_state", String.class, String.class),
                    new ColumnDef("current_state", String.class, String.class),
                    new ColumnDef("last_block_requested", Integer.class, Integer.class),
                    new ColumnDef("max_upload_rate", Integer.class, Integer.class),
                    new ColumnDef("error", String.class, String.class)
            ), true, true, true),
            new TableDef("ev_app.ptzpresetinfo", Arrays.asList(
                    new ColumnDef("encoder_id", String.class, UUID.class),
                    new ColumnDef("camera_id", Integer.class, Integer.class),
                    new ColumnDef("preset", Integer.class, Integer.class),
                    new ColumnDef("name", String.class, String.class)
            )),
            new TableDef("ev_app.serversettings", Arrays.asList(
                    new ColumnDef("setting_key", String.class, String.class),
                    new ColumnDef("setting_value", String.class, String.class)
            )),
            new TableDef("ev_app.tbl_addrs", Arrays.asList(
                    new ColumnDef("hostname", String.class, String.class),
                    new ColumnDef("port", Integer.class, Integer.class)
            ), true, false),
            new TableDef("ev_app.usersettings", Arrays.asList(
                    new ColumnDef("user_id", String.class, UUID.class),
                    new ColumnDef("name", String.class, String.class),
                    new ColumnDef("data", String.class, String.class)
            )),
            new TableDef("ev_app.user_settings_blob", Arrays.asList(
                    new ColumnDef("uuid", String.class, UUID.class),
                    new ColumnDef("conf", String.class, String.class)
            )),
            new TableDef("ev_app.clusternode_hardware", Arrays.asList(
                    new ColumnDef("node_id", String.class, UUID.class),
                    new ColumnDef("os_vendor", String.class, String.class),
                    new ColumnDef("os_family", String.class, String.class),
                    new ColumnDef("os_version", String.class, String.class),
                    new ColumnDef("jre_arch", String.class, String.class),
                    new ColumnDef("jre_vendor", String.class, String.class),
                    new ColumnDef("jre_version", String.class, String.class),
                    new ColumnDef("memory", Long.class, Long.class),
                    new ColumnDef("processor_name", String.class, String.class),
                    new ColumnDef("processor_id", String.class, String.class),
                    new ColumnDef("processor_p_count", Integer.class, Integer.class),
                    new ColumnDef("processor_l_count", Integer.class, Integer.class)
            )),
            new TableDef("ev_app.activepolicy", Arrays.asList(
                    new ColumnDef("type", String.class, String.class),
                    new ColumnDef("scope", String.class, UUID.class),
                    new ColumnDef("policy", String.class, UUID.class)
            )),
            new TableDef("ev_app.upgrade", Arrays.asList(
                    new ColumnDef("change", String.class, UUID.class)
            )),
            new TableDef("ev_app.pending_firmware_updates", Arrays.asList(
                    new ColumnDef("encoder_id", String.class, UUID.class),
                    new ColumnDef("firmware_name", String.class, String.class),
                    new ColumnDef("scheduled", Timestamp.class, Timestamp.class)
            )),
            new TableDef("ev_app.clusternode_tags", Arrays.asList(
                    new ColumnDef("node_id", String.class, UUID.class),
                    new ColumnDef("tag", String.class, String.class)
            )),
            new TableDef("ev_app.stream", Arrays.asList(
                    new ColumnDef("index", Integer.class, Integer.class),
                    new ColumnDef("stream_id", String.class, UUID.class),
                    new ColumnDef("encoder_id", String.class, UUID.class),
                    new ColumnDef("name", String.class, String.class),
                    new ColumnDef("enabled", Boolean.class, Boolean.class)
            )),
            new TableDef("ev_app.vault_issued_cert", Arrays.asList(
                    new ColumnDef("alias", String.class, String.class),
                    new ColumnDef("serial", String.class, String.class),
                    new ColumnDef("cert", String.class, String.class),
                    new ColumnDef("chain", String.class, String.class),
                    new ColumnDef("expires", Integer.class, Integer.class)
            )),
            new TableDef("ev_app.versioned_tcp_discovery", Arrays.asList(
                    new ColumnDef("address", String.class, String.class),
                    new ColumnDef("port", Integer.class, Integer.class),
                    new ColumnDef("minimum_version", Integer.class, Integer.class),
                    new ColumnDef("current_version", Integer.class, Integer.class),
                    new ColumnDef("required_features", String.class, String.class)
            )),
            new TableDef("ev_app.versioned_tcp_discovery", Arrays.asList(
                    new ColumnDef("address", String.class, String.class),
                    new ColumnDef("port", Integer.class, Integer.class),
                    new ColumnDef("minimum_version", Integer.class, Integer.class),
                    new ColumnDef("current_version", Integer.class, Integer.class),
                    new ColumnDef("required_features", String.class, String.class)
            )),
            new TableDef("ev_app.ca_keystore", Arrays.asList(
                    new ColumnDef("id", String.class, String.class),
                    new ColumnDef("keystore", String.class, String.class)
            )),
            new TableDef("ev_app.tms_status", Arrays.asList(
                    new ColumnDef("tms", String.class, UUID.class),
                    new ColumnDef("timestamp", Timestamp.class, Timestamp.class),
                    new ColumnDef("status", String.class, String.class)
            ))
    );

    /**
     * Config database tables, all built with the two-argument constructor, so schema, table and
     * column names are quoted in upper case and no ID counter is reset. Every column here is
     * copied with the same read and write type, so no UUID parsing happens.
     */
    public static final List<TableDef> CONFIG_DB_TABLES = Arrays.asList(
            new TableDef("config.currentversion", Arrays.asList(
                    new ColumnDef("documentid", String.class, String.class),
                    new ColumnDef("version", String.class, String.class),
                    new ColumnDef("type", String.class, String.class)
            )),
            new TableDef("config.document", Arrays.asList(
                    new ColumnDef("documentid", String.class, String.class),
                    new ColumnDef("version", String.class, String.class),
                    new ColumnDef("type", String.class, String.class),
                    new ColumnDef("documentcontent", String.class, String.class),
                    new ColumnDef("createdon", Long.class, Long.class),
                    new ColumnDef("createdby", String.class, String.class)
            )),
            new TableDef("config.documentinfo", Arrays.asList(
                    new ColumnDef("documentid", String.class, String.class),
                    new ColumnDef("type", String.class, String.class),
                    new ColumnDef("state", String.class, String.class),
                    new ColumnDef("createdon", Long.class, Long.class),
                    new ColumnDef("createdby", String.class, String.class),
                    new ColumnDef("modifiedon", Long.class, Long.class),
                    new ColumnDef("modifiedby", String.class, String.class)
            )),
            new TableDef("config.documentmetadata", Arrays.asList(
                    new ColumnDef("documentid", String.class, String.class),
                    new ColumnDef("type", String.class, String.class),
                    new ColumnDef("metadatakey", String.class, String.class),
                    new ColumnDef("metadatavalue", String.class, String.class),
                    new ColumnDef("metadatavalueidx", Integer.class, Integer.class)
            ))
    );

    /**
     * Cams tables pass false for both name flags: the table name goes into SQL unquoted, and
     * column names stay lower case, though still quoted, unless the destination is Derby. Entries
     * with a fourth true flag get their ID sequence restarted, under names such as
     * cams.camsnotification_id_seq.
     */
    public static final List<TableDef> CAMS_TABLES = Arrays.asList(
            new TableDef("cams.camsnotification", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("content", String.class, String.class),
                    new ColumnDef("meta_data", String.class, String.class),
                    new ColumnDef("rule_id", String.class, String.class),
                    new ColumnDef("state", String.class, String.class),
                    new ColumnDef("subject", String.class, String.class),
                    new ColumnDef("time_stamp", Long.class, Long.class),
                    new ColumnDef("parent_id", Long.class, Long.class)
            ), false, false, true),
            new TableDef("cams.camsnotificationchangeset", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("editor", String.class, String.class),
                    new ColumnDef("newvalues", String.class, String.class),
                    new ColumnDef("oldvalues", String.class, String.class),
                    new ColumnDef("time", Long.class, Long.class),
                    new ColumnDef("notification_id", Long.class, Long.class)
            ), false, false, true),
            new TableDef("cams.camsnotificationdomain", Arrays.asList(
                    new ColumnDef("camsnotification_id", Long.class, Long.class),
                    new ColumnDef("domain_id", String.class, String.class)
            ), false, false),
            new TableDef("cams.contact", Arrays.asList(
                    new ColumnDef("notification_id", Long.class, Long.class),
                    new ColumnDef("contact_info", String.class, String.class)
            ), false, false),
            new TableDef("cams.encoder", Arrays.asList(
                    new ColumnDef("notification_id", Long.class, Long.class),
                    new ColumnDef("encoder_name", String.class, String.class)
            ), false, false),
            new TableDef("cams.ruleconfig", Arrays.asList(
                    new ColumnDef("id", String.class, String.class),
                    new ColumnDef("enabled", Boolean.class, Boolean.class),
                    new ColumnDef("name", String.class, String.class),
                    new ColumnDef("triggertype", String.class, String.class),
                    new ColumnDef("type", String.class, String.class),
                    new ColumnDef("encoders", String.class, String.class),
                    new ColumnDef("tag", String.class, String.class)
            ), false, false),
            new TableDef("cams.ruleconfigattributes", Arrays.asList(
                    new ColumnDef("id", String.class, String.class),
                    new ColumnDef("config", String.class, String.class),
                    new ColumnDef("config_key", String.class, String.class)
            ), false, false),
            new TableDef("cams.ruleconfigchangeset", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("newvalues", String.class, String.class),
                    new ColumnDef("oldvalues", String.class, String.class),
                    new ColumnDef("time", Long.class, Long.class),
                    new ColumnDef("config_id", Long.class, Long.class)
            ), false, false, true),
            new TableDef("cams.ruleconfigdomain", Arrays.asList(
                    new ColumnDef("rule_id", String.class, String.class),
                    new ColumnDef("domain_id", String.class, String.class)
            ), false, false),
            new TableDef("cams.ruletriggerevent", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("ruleid", String.class, String.class),
                    new ColumnDef("time", Long.class, Long.class)
            ), false, false, true),
            new TableDef("cams.ruletriggers", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("triggers", Long.class, Long.class)
            ), false, false),
            new TableDef("cams.systemevent", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("source", String.class, String.class),
                    new ColumnDef("state", String.class, String.class),
                    new ColumnDef("time", Long.class, Long.class),
                    new ColumnDef("type", String.class, String.class),
                    new ColumnDef("domain", String.class, String.class),
                    new ColumnDef("alarms_armed", Boolean.class, Boolean.class)
            ), false, false, true),
            new TableDef("cams.systemeventmatchevent", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("matcherid", Long.class, Long.class),
                    new ColumnDef("ruleid", String.class, String.class),
                    new ColumnDef("event", Long.class, Long.class),
                    new ColumnDef("time", Long.class, Long.class)
            ), false, false, true),
            new TableDef("cams.systemeventparams", Arrays.asList(
                    new ColumnDef("id", Long.class, Long.class),
                    new ColumnDef("params", String.class, String.class),
                    new ColumnDef("params_key", String.class, String.class)
            ), false, false),
            new TableDef("cams.triggernotification", Arrays.asList(
                    new ColumnDef("notification_id", Long.class, Long.class),
                    new ColumnDef("event_id", Long.class, Long.class)
            ), false, false),
            new TableDef("cams.attachment", Arrays.asList(
                    new ColumnDef("id", String.class, String.class),
                    new ColumnDef("name", String.class, String.class),
                    new ColumnDef("mime_type", String.class, String.class),
                    new ColumnDef("notification_id", Long.class, Long.class)
            ), false, false)
    );

    @SneakyThrows
    public static void migrateTable(ConnectionPair pair, TableDef def) throws SQLException {
        // The existence check reads only the source's metadata; the destination table is expected
        // to exist once the ConfigureDatabase init step has run.
        if (doesTableExist(pair, def)) {
            Slf4jLoggerManager.getSystemLogger().warn("Migrating " + def.name);

            Statement selectStatement = pair.getSource().createStatement();
            // SELECT * fetches every source column, but copyColumn reads values by label, so extra
            // source columns are ignored and the source column order does not matter.
            ResultSet selectResult = selectStatement.executeQuery("SELECT * FROM " + def.name);

            // Column labels and ? placeholders both come from def.columns in the same order, which
            // lets copyColumn bind parameter i + 1 to the i-th ColumnDef. For ev_authdb.password
            // into Postgres this yields INSERT INTO "EV_AUTHDB"."PASSWORD" ("NAME","PASSWORD")
            // VALUES (?,?).
            PreparedStatement insertStatement = pair.getDest().prepareStatement(
                    String.format("INSERT INTO %s (%s) VALUES (%s)", def.getEscapedName(), getColumnLabels(def, pair.derby), getPlaceholders(def.columns))
            );

            // Clear the destination table so it only holds the data copied from the source.
            pair.getDest().createStatement().executeUpdate(String.format("TRUNCATE TABLE " + def.getEscapedName()));

            // Counts rows queued since the last executeBatch; it goes back to 0 after each flush.
            int batchCount = 0;
            // The source is read forward once, so an empty source table results in just the
            // truncate and a final executeBatch with nothing queued.
            while (selectResult.next()) {
                for (int i = 0; i < def.columns.size(); i++) {
                    // JDBC parameter indexes start at 1, hence i + 1; every parameter is set on
                    // each row, nulls included, so no value carries over from the previous row.
                    copyColumn(def.columns.get(i), selectResult, insertStatement, i + 1, pair.derby);
                }

                // Queues the parameters just bound; nothing reaches the destination until
                // executeBatch.
                insertStatement.addBatch();

                // Post-increment means the test sees the count before this row, so with BATCH_SIZE
                // 100 a batch is sent when the 101st row has been added, i.e. after rows 101, 202,
                // 303 and so on.
                if (batchCount++ >= BATCH_SIZE) {
                    insertStatement.executeBatch();
                    batchCount = 0;
                }
            }
            // Sends whatever is left after the last full batch; with 250 rows the batches hold
            // 101, 101 and finally 48.
            insertStatement.executeBatch();

            // Both are closed before the ID counter is reset.
            selectResult.close();
            insertStatement.close();

            // Runs after the final batch so that MAX(id) in fixUpIdSeq sees every copied row.
            if (def.autoIncrementId) {
                fixUpIdSeq(pair, def);
            }
        } else {
            // The name is logged in upper case, the same form used for the metadata lookup.
            Slf4jLoggerManager.getSystemLogger().info("Table {} does not exist in source database.", def.name.toUpperCase());
        }
    }

    /**
     * Looks the table up in the source's JDBC metadata rather than querying it, so a missing table
     * gives false instead of an SQL error.
     */
    private static boolean doesTableExist(ConnectionPair pair, TableDef def) throws SQLException {
        // Schema and table are upper-cased before lookup, matching how Derby stores identifiers
        // created without quotes.
        String tableName = def.name.toUpperCase();
        // A null schema leaves the lookup unrestricted by schema; it stays null when the name has
        // no dot.
        String schema = null;

        // For ev_app.stream this gives schema EV_APP and table STREAM; any part after a second dot
        // is dropped.
        if (tableName.contains(".")) {
            String[] bits = tableName.split("\\.");
            schema = bits[0];
            tableName = bits[1];
        }

        // getTables treats schema and table as LIKE patterns, so the underscore in a name such as
        // CLUSTERNODE_ADDRESS matches any single character; null catalog and types widen the
        // search to every catalog and table type.
        final ResultSet sourceTables = pair.getSource().getMetaData().getTables(null, schema, tableName, null);
        // True when at least one table matches; how many matched is not checked.
        return sourceTables.next();
    }

    // Set the ID sequences for a table to continue on from the next ID after the ones that were specified during
    // insertion from source DB to dest.
    @SneakyThrows
    private static void fixUpIdSeq(ConnectionPair pair, TableDef def) throws SQLException {
        // Closing the statement through try-with-resources also closes the result set opened from
        // it.
        try (Statement statement = pair.getDest().createStatement()) {
            // Get the max ID that is used in the table. If the table is empty, just assume the first ID.
            final ResultSet rs = statement.executeQuery(String.format("SELECT MAX(%s) FROM %s", def.forceUpperColumns ? "\"ID\"" : "id", def.getEscapedName()));
            // MAX over an empty table still returns one row holding NULL, which getInt reads as 0,
            // so the counter restarts at 1; with ids up to 42 it restarts at 43.
            int nextVal = 0;
            if (rs.next()) {
                // The maximum is read as an int whatever the id column's declared type.
                nextVal = rs.getInt(1);
            }
            // Adds 1 so the next generated id follows the largest copied id instead of repeating
            // it.
            nextVal++;
            // Derby identity columns are restarted through ALTER TABLE on the unquoted ID column;
            // other destinations use a named sequence built by getIdSeqName.
            if (pair.derby) {
                statement.execute(String.format("ALTER TABLE %s ALTER COLUMN ID RESTART WITH %d", def.getEscapedName(), nextVal));
            } else {
                // For ev_app.bookmarks this runs ALTER SEQUENCE "EV_APP"."BOOKMARKS_ID_seq"
                // RESTART n; for cams.systemevent it runs ALTER SEQUENCE cams.systemevent_id_seq
                // RESTART n.
                statement.execute(String.format("ALTER SEQUENCE %s RESTART %d", def.getIdSeqName(), nextVal));
            }
            Slf4jLoggerManager.getSystemLogger().info("Set ID seq for {} to {}", def.name, nextVal);
        }
    }

    /**
     * Moves one value of the current source row into parameter columnIndex of the insert. The
     * value is fetched by label with the driver asked to deliver fromType. Text bound for a UUID
     * column is parsed with UUID.fromString unless the destination is Derby, and text that is not
     * a UUID makes fromString throw IllegalArgumentException, which aborts the table and the
     * database's commit.
     */
    private static void copyColumn(ColumnDef def, ResultSet selectResult, PreparedStatement insertStatement, int columnIndex, boolean derby) throws SQLException {
        final Object object = selectResult.getObject(def.name, def.fromType);
        // SQL NULL from the source stays null, and no UUID parsing is attempted on it.
        if (object != null) {
            if (def.toType == UUID.class && !derby) {
                // The cast holds because every ColumnDef with toType UUID in these lists has
                // fromType String.
                insertStatement.setObject(columnIndex, UUID.fromString((String) object));
            } else {
                // Every other value, including UUID text headed for Derby, is bound exactly as the
                // source driver returned it.
                insertStatement.setObject(columnIndex, object);
            }
        } else {
            insertStatement.setObject(columnIndex, null);
        }
    }

    /**
     * Builds the comma-separated, quoted column list for the INSERT. Names are upper-cased when
     * the table asks for it or the destination is Derby, so a cams table going into Derby gets
     * "ID","CONTENT",... while going into Postgres it keeps "id","content",...
     */
    private static String getColumnLabels(TableDef def, boolean derby) {
        return StringUtils.join(
                def.columns.stream()
                        .map(ColumnDef::getEscapedName)
                        .map(x -> def.forceUpperColumns || derby ? x.toUpperCase() : x)
                        .collect(Collectors.toList()), ','
        );
    }

    /**
     * Returns one ? per column, comma-separated: three columns give ?,?,? and an empty list gives
     * an empty string.
     */
    private static String getPlaceholders(List<ColumnDef> cols) {
        return StringUtils.repeat("?", ",", cols.size());
    }

    /**
     * Copies the auth tables. ConfigureDatabase.initAuthDB runs on both the source and the
     * destination connection before any table is copied, then AUTH_DB_TABLES is migrated and the
     * destination committed once.
     */
    @SneakyThrows
    private static void migrateAuthDb(String username) {
        // try-with-resources closes both connections whether the copy succeeds or throws.
        try (final ConnectionPair authDbs = getAuthDbs(username)) {
            Slf4jLoggerManager.getSystemLogger().warn("Updating source auth DB");
            ConfigureDatabase.initAuthDB(authDbs.getSource());
            Slf4jLoggerManager.getSystemLogger().warn("Updating dest auth DB");
            ConfigureDatabase.initAuthDB(authDbs.getDest());

            // Tables are copied in list order within the one destination transaction.
            for (TableDef def : AUTH_DB_TABLES) {
                migrateTable(authDbs, def);
            }

            // Reached only if every table copied without an exception, so one failing table leaves
            // this commit unrun for the whole database.
            authDbs.commit();
        }
    }

    /**
     * Same sequence as migrateAuthDb for the app database, using initAppDB and EV_DATA_TABLES; its
     * source shares rbac_converter_source_url with the auth migration but logs in as the app user.
     */
    @SneakyThrows
    private static void migrateEvData(String username) {
        try (final ConnectionPair evDataDBs = getEvDataDBs(username)) {
            Slf4jLoggerManager.getSystemLogger().warn("Updating source app db schema");
            ConfigureDatabase.initAppDB(evDataDBs.getSource());
            Slf4jLoggerManager.getSystemLogger().warn("Updating dest app DB");
            ConfigureDatabase.initAppDB(evDataDBs.getDest());

            for (TableDef def : EV_DATA_TABLES) {
                migrateTable(evDataDBs, def);
            }

            evDataDBs.commit();
        }
    }

    /**
     * Same sequence as migrateAuthDb for the cams database, using initCamsDb, CAMS_TABLES and the
     * rbac_converter_source_camsdb source.
     */
    @SneakyThrows
    private static void migrateCams(String username) {
        try (final ConnectionPair camsDbs = getCamsDbs(username)) {
            Slf4jLoggerManager.getSystemLogger().warn("Updating source cams DB schema");
            ConfigureDatabase.initCamsDb(camsDbs.getSource());
            Slf4jLoggerManager.getSystemLogger().warn("Updating dest cams DB schema");
            ConfigureDatabase.initCamsDb(camsDbs.getDest());

            for (TableDef def : CAMS_TABLES) {
                migrateTable(camsDbs, def);
            }

            camsDbs.commit();
        }
    }

    /**
     * Same sequence as migrateAuthDb for the config database, using initConfigDb, CONFIG_DB_TABLES
     * and the rbac_converter_source_configdb source.
     */
    @SneakyThrows
    private static void migrateConfigDb(String username) {
        try (ConnectionPair configDbs = getConfigDbs(username)) {
            Slf4jLoggerManager.getSystemLogger().warn("Updating source Config DB schema");
            ConfigureDatabase.initConfigDb(configDbs.getSource());
            Slf4jLoggerManager.getSystemLogger().warn("Updating dest Config DB schema");
            ConfigureDatabase.initConfigDb(configDbs.getDest());

            for (TableDef def : CONFIG_DB_TABLES) {
                migrateTable(configDbs, def);
            }

            configDbs.commit();
        }
    }

    /**
     * Entry point for the whole migration. It reads the four source login names, switches the
     * server to Postgres when it is not already the configured choice, copies the auth, app,
     * config and cams databases in turn, logs the elapsed time and persists the configuration. An
     * exception in one database stops the later ones and skips persisting, while databases already
     * committed keep their copied data.
     */
    @SneakyThrows
    public static void migrateDbs() {
        final long start = System.currentTimeMillis();

        // These names are read before the Postgres setup below runs, so the source logins use the
        // values present on entry.
        final String polName = Configuration.getProperty("basic_ac_db_username");
        final String driver_user = Configuration.getProperty("app_db_username");
        final String configDbUser = Configuration.getProperty("configdb_database_username");
        final String camsDbUser = Configuration.getProperty("cams_database_username");

        // Any db_choice other than the exact string POSTGRESQL, an unset one included, takes this
        // branch; when it is already POSTGRESQL the source URLs are whatever the configuration
        // already holds.
        if (!"POSTGRESQL".equals(Configuration.getProperty("db_choice"))) {
            // We need to configure Postgres
            Configuration.setProperty("rbac_converter_source_url", "jdbc:derby:EVDATA");
            // getConfigDbs and getCamsDbs open these Derby names as their sources, while the auth
            // and app sources both use the EVDATA URL set just above.
            Configuration.setProperty("rbac_converter_source_configdb", "jdbc:derby:CONFIGDB");
            Configuration.setProperty("rbac_converter_source_camsdb", "jdbc:derby:CAMSDB");
            // An empty Properties object is handed to configurePostgresFrom and not read again
            // here.
            final Properties ignored = new Properties();
            ConfigureServer.configurePostgresFrom(ignored);
            ConfigureServer.configureReadOnlyUrls();

            // db_choice is set to POSTGRESQL before the database service is installed and
            // initialised, so Configuration already holds the new choice when those calls run.
            Configuration.setProperty("db_choice", "POSTGRESQL");
            try {
                BootstrapDatabase.installDatabaseService();
                BootstrapDatabase.initialise();
            } catch (Exception e) {
                // A failure in either bootstrap step is wrapped in ConfigurationException, so no
                // table is migrated.
                throw new ConfigurationException(e);
            }
        }

        // Each database is committed before the next one starts, in the fixed order auth, app,
        // config, cams.
        migrateAuthDb(polName);
        migrateEvData(driver_user);
        migrateConfigDb(configDbUser);
        migrateCams(camsDbUser);

        // Elapsed time is measured from the start of migrateDbs, so it includes any Postgres
        // setup.
        Slf4jLoggerManager.getSystemLogger().warn("Migration complete in " + (System.currentTimeMillis() - start) + "ms");

        try {
            // Runs only after all four migrations have returned without an exception.
            Configuration.persist();
        } catch (IOException e) {
            // The IOException is rethrown as ConfigurationException; by this point the copied data
            // has already been committed.
            throw new ConfigurationException("Failed to persist configuration.", e);
        }
    }

    /**
     * The source connects to rbac_converter_source_url as the given user with an empty password,
     * and the destination connects to basic_ac_db_url with the pg_admin credentials; the
     * ConnectionPair constructor then turns off auto-commit on the destination.
     */
    @SneakyThrows
    private static ConnectionPair getAuthDbs(String username) throws SQLException {
        return new ConnectionPair(
                DriverManager.getConnection(Configuration.getProperty("rbac_converter_source_url"), username, ""),
                DriverManager.getConnection(Configuration.getProperty("basic_ac_db_url"), Configuration.getProperty("pg_admin_user"), Configuration.getProperty("pg_admin_password"))
        );
    }

    /**
     * Same source URL as getAuthDbs but with the app user; the destination is app_db_url with the
     * pg_admin credentials.
     */
    @SneakyThrows
    private static ConnectionPair getEvDataDBs(String username) throws SQLException {
        return new ConnectionPair(
                DriverManager.getConnection(Configuration.getProperty("rbac_converter_source_url"), username, ""),
                DriverManager.getConnection(Configuration.getProperty("app_db_url"), Configuration.getProperty("pg_admin_user"), Configuration.getProperty("pg_admin_password"))
        );
    }

    /**
     * Source is rbac_converter_source_configdb with an empty password; the destination is
     * configdb_database_url with the pg_admin credentials.
     */
    @SneakyThrows
    private static ConnectionPair getConfigDbs(String username) throws SQLException {
        return new ConnectionPair(
                DriverManager.getConnection(Configuration.getProperty("rbac_converter_source_configdb"), username, ""),
                DriverManager.getConnection(Configuration.getProperty("configdb_database_url"), Configuration.getProperty("pg_admin_user"), Configuration.getProperty("pg_admin_password"))
        );
    }

    /**
     * Source is rbac_converter_source_camsdb with an empty password; the destination is
     * cams_database_url with the pg_admin credentials.
     */
    @SneakyThrows
    private static ConnectionPair getCamsDbs(String username) throws SQLException {
        return new ConnectionPair(
                DriverManager.getConnection(Configuration.getProperty("rbac_converter_source_camsdb"), username, ""),
                DriverManager.getConnection(Configuration.getProperty("cams_database_url"), Configuration.getProperty("pg_admin_user"), Configuration.getProperty("pg_admin_password"))
        );
    }

    /**
     * Describes one column: the label used both to read it from the source and to name it in the
     * INSERT, the Java type requested from the source driver, and the type used on insert. In
     * copyColumn only toType == UUID changes behaviour; other toType values are not consulted.
     */
    static class ColumnDef {
        final String name;
        final Class fromType;
        final Class toType;

        public ColumnDef(String name, Class fromType, Class toType) {
            this.name = name;
            this.fromType = fromType;
            this.toType = toType;
        }

        /**
         * Wraps the name in double quotes unchanged, which keeps a reserved word such as GROUP
         * usable as a column name; any upper-casing happens later in getColumnLabels.
         */
        public String getEscapedName() {
            return String.format("\"%s\"", name);
        }
    }

    /**
     * Holds the source and destination connections for one database and closes both. The
     * destination runs as a single transaction that only commit() completes. The derby flag, taken
     * from the destination URL, selects the Derby-specific SQL and value handling in copyColumn,
     * getColumnLabels and fixUpIdSeq.
     */
    public static class ConnectionPair implements AutoCloseable {
        private final Connection source;
        private final Connection dest;
        private final boolean derby;

        public ConnectionPair(Connection source, Connection dest) throws SQLException {
            this.source = source;
            this.dest = dest;
            // Detection is by URL prefix alone: jdbc:derby:EVDATA sets the flag, a
            // jdbc:postgresql: URL does not.
            derby = dest.getMetaData().getURL().startsWith("jdbc:derby:");
            // With auto-commit off, every TRUNCATE, insert batch and sequence reset on the
            // destination waits for commit().
            dest.setAutoCommit(false);
        }

        public Connection getSource() {
            return source;
        }

        public Connection getDest() {
            return dest;
        }

        @SneakyThrows
        public void commit() throws SQLException {
            // Commits only the destination connection.
            dest.commit();
        }

        @Override
        public void close() {
            // Each connection is closed in its own try, so an exception on the source side is
            // printed and the destination is still closed.
            try {
                source.rollback();
                source.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            try {
                // The destination is closed without committing here; the migrate methods call
                // commit() before their try-with-resources block ends.
                dest.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
    }

    /**
     * Names a table as schema.table along with its columns and three flags: forceUpperName quotes
     * schema and table in upper case, forceUpperColumns upper-cases the quoted column names, and
     * autoIncrementId makes migrateTable reset the ID counter after copying.
     */
    public static class TableDef {
        final String name;
        final List<ColumnDef> columns;
        final boolean forceUpperName;
        final boolean forceUpperColumns;
        final boolean autoIncrementId;

        public TableDef(String name, List<ColumnDef> columns) {
            // Defaults: names quoted in upper case and no ID counter reset.
            this(name, columns, true, true);
        }

        public TableDef(String name, List<ColumnDef> columns, boolean forceUpperName, boolean forceUpperColumns) {
            // Keeps the given name flags and turns off the ID counter reset.
            this(name, columns, forceUpperName, forceUpperColumns, false);
        }

        public TableDef(String name, List<ColumnDef> columns, boolean forceUpperName, boolean forceUpperColumns, boolean autoIncrementId) {
            this.name = name;
            this.columns = columns;
            this.forceUpperName = forceUpperName;
            this.forceUpperColumns = forceUpperColumns;
            this.autoIncrementId = autoIncrementId;
        }

        public String getEscapedName() {
            if (forceUpperName) {
                // Needs a dotted name: without a dot split yields one element and split[1] throws
                // ArrayIndexOutOfBoundsException. ev_app.tbl_addrs becomes "EV_APP"."TBL_ADDRS".
                final String[] split = name.toUpperCase().split("\\.");
                return String.format("\"%s\".\"%s\"", split[0], split[1]);
            } else {
                // Returned unquoted and as written, so the database applies its own case folding
                // to it.
                return name;
            }
        }

        /**
         * Derives the destination sequence name by adding _ID_seq or _id_seq to the table name.
         * For quoted names the closing quote is removed, the suffix added and the quote restored,
         * so "EV_APP"."BOOKMARKS" becomes "EV_APP"."BOOKMARKS_ID_seq"; the unquoted
         * cams.ruletriggerevent becomes cams.ruletriggerevent_id_seq.
         */
        public String getIdSeqName() {
            final StringBuilder builder = new StringBuilder();
            builder.append(getEscapedName());
            if (forceUpperName) {
                // Drops the trailing quote so the suffix lands inside the quoted table name.
                builder.deleteCharAt(builder.length() - 1);
            }
            builder.append("_");
            builder.append(forceUpperName ? "ID" : "id");
            builder.append("_seq");
            if (forceUpperName) {
                builder.append('"');
            }

            return builder.toString();
        }
    }
}
