package com.fennoza.server.data;

import com.codahale.metrics.MetricRegistry;
import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.model.DocumentSet;
import com.digitalbarriers.configdb.repository.DocumentRepositoryClobImpl;
import com.fennoza.protocol.security.access_control.BuiltInRoles;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.model.bean.PasswordHistory;
import com.fennoza.server.data.model.dao.PasswordDAO;
import com.fennoza.server.data.model.dao.PasswordHistoryDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.generated.app.QActivePolicy;
import com.fennoza.server.data.model.generated.app.QEncodersettings;
import com.fennoza.server.data.model.generated.app.QEncryptionKey;
import com.fennoza.server.data.model.generated.app.QPtzpresetinfo;
import com.fennoza.server.data.model.generated.app.QServersettings;
import com.fennoza.server.data.model.generated.app.QStream;
import com.fennoza.server.data.model.generated.app.QUpgrade;
import com.fennoza.server.data.model.generated.app.QUsersettings;
import com.fennoza.server.data.model.generated.auth.QPassword;
import com.fennoza.server.data.model.generated.auth.QPasswordhistory;
import com.fennoza.server.data.model.generated.rbac.QDeletion;
import com.fennoza.server.data.model.generated.rbac.QDomainrole;
import com.fennoza.server.data.model.generated.rbac.QGrouprole;
import com.fennoza.server.data.model.generated.rbac.QMemberof;
import com.fennoza.server.data.model.generated.rbac.QPrincipal;
import com.fennoza.server.data.model.generated.rbac.QPrincipalrole;
import com.fennoza.server.data.model.generated.rbac.QRolepermission;
import com.fennoza.server.data.model.generated.rbac.QSysrole;
import com.fennoza.server.data.model.generated.rbac.QSystemrole;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.security.auth.TotpSetting;
import com.fennoza.server.security.rule_based_access_control.DatabaseAccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.DatabasePrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;
import com.fennoza.server.streams.UuidGen;
import com.fennoza.server.webservices.data.DatabaseBackupException;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DBBackupUtil extends QueryDSLDB
{
    /**
     * Restore modes passed to validate, RestoreTable and ConfigRestore. A full database restore
     * deletes existing rows before inserting, while a domain import adds a new domain beside the
     * existing data.
     */
    private final static int RESTORE_TYPE_DATABASE = 1;
    private final static int RESTORE_TYPE_DOMAIN = 2;
    /**
     * Name of the root element of a domain export; validateDomain's schema expects the same
     * literal.
     */
    public static final String DOMAIN_EXPORT = "DomainExport";
    public static final String CONFIG_DATABASE_EXPORT = "ConfigDatabaseExport";
    /**
     * Prepended to an imported role name, again and again, until the name is free. For example
     * "Operators" becomes "IMPORTED-Operators", then "IMPORTED-IMPORTED-Operators".
     */
    private static final String DUPLICATE_PREFIX = "IMPORTED-";
    /**
     * Length bound on the role-renaming loop in fixRowForDomainImport; once a name reaches this
     * length, no more prefixes are added.
     */
    private static final int PRINCIPAL_NAME_MAX = 64;
    private static final int ROLE_NAME_MAX = 64;

    /**
     * Maps each UUID seen in a domain export to the UUID it gets on this server. It is null during
     * a full restore, so that no remapping happens there. During a domain import it starts empty,
     * is filled by fixRowForDomainImport as principal rows arrive, and is then read by
     * ConfigRestore.
     */
    private Map<UUID, UUID> principal_uuid_map;

    /**
     * UUID of the domain principal created for the current domain import. Each imported row's old
     * sysdomain is mapped to this value.
     */
    private UUID m_new_domain_id;
    private UUID m_old_domain_uuid;

    private final PasswordDAO passwordDAO;
    private final ServerSettingDAO serverSettingDAO;
    private final PasswordHistoryDAO passwordHistoryDAO;

    /**
     * The password and password-history DAOs use pool 1, the pool TableInfo gives to the auth
     * schema tables. The server-setting DAO uses pool 0 and is passed to the history DAO.
     */
    public DBBackupUtil(int poolNumber, Metrics metrics) {
        super(poolNumber, metrics);
        passwordDAO = new PasswordDAO(1, metrics);
        serverSettingDAO = new ServerSettingDAO(0, metrics);
        passwordHistoryDAO = new PasswordHistoryDAO(serverSettingDAO, 1, metrics);
    }

    /**
     * Lets DoRestore find a table's TableInfo from an XML element name, which is the table name
     * written by the export. Elements with no entry here are skipped.
     */
    protected final static Map<String, TableInfo> TABLE_LOOKUP = buildTableMap();

    /**
     * Keys are the generated table names. If two constants had the same table name, the later
     * constant would replace the earlier one.
     */
    private static Map<String, TableInfo> buildTableMap() {
        Map<String, TableInfo> map = new HashMap<>();
        for (TableInfo table : TableInfo.values()) {
            map.put(table.name.getTableName(), table);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Appends a serialized export of all backed-up tables and config documents to the buffer.
     *
     * @return an error key if the export failed, otherwise empty
     */
    public synchronized Optional<String> Backup(StringBuffer buffer, String bearer, ConfigDbClient<JSONObject> client) {
        // synchronized matters because DoBackup switches the shared schema and pool of this
        // QueryDSLDB before each table. Any exception is logged and reported as "export_failed".
        // DoBackup appends to the buffer only after the whole message has been built, so a failed
        // export leaves the buffer unchanged.
        try {
            DoBackup(buffer, bearer, client);
            return Optional.empty();
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Database backup failed: " + e.getMessage(), e);
            return Optional.of("export_failed");
        }
    }

    /**
     * Appends a serialized export of the given domain's tables and config documents to the buffer.
     *
     * @return an error key if the export failed, otherwise empty
     */
    public synchronized Optional<String> BackupDomain(StringBuffer buffer, UUID domainId, String bearer, ConfigDbClient<JSONObject> client) {

        // A DatabaseBackupException supplies its own error key, such as "domain_empty" for a
        // domain with no live principals. An SQLException and any other exception both end in the
        // generic "domain_export_failed" key, and only the other exceptions are logged.
        try {
            DoDomainBackup(buffer, domainId, bearer, client);
            return Optional.empty();
        }
        catch (DatabaseBackupException e)
        {
            return Optional.of(e.m_error);
        }
        catch(SQLException e)
        {
        }
        catch (Exception e)  {
            Slf4jLoggerManager.getSystemLogger().warn("Domain backup failed: " + e.getMessage(), e);
        }
        return Optional.of("domain_export_failed");
    }

    /**
     * Builds a DatabaseExport message with created and server_version attributes and one CDATA
     * parameter per TableInfo constant, in enum order, followed by the unfiltered config section.
     * validate(Document) later requires every one of these elements.
     */
    private void DoBackup(StringBuffer buffer, String bearer, ConfigDbClient<JSONObject> client) throws Exception
    {
        MessagePrinter printer = new MessagePrinter();

        final Date date = new Date();
        // The created attribute is only free text. Restore validates it as a string and never
        // parses it back.
        final SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss z dd/MM/yyyy");

        Map<String, String> map = new HashMap<>();
        map.put("created", dt.format(date));
        map.put("server_version", Configuration.getProperty("server_product_version"));

        printer.addOpenCommand("DatabaseExport", map);

        // Each table is read in its own transaction after its schema and pool are switched, so
        // tables from the auth schema use pool 1 and the others use pool 0.
        for(TableInfo table : TableInfo.values()) {
            setSchema(table.schema);
            setPool(table.pool);

            doTransactionUncheckedVoid((real_transaction)-> {
                // With escape set to true, the first line holds the column names. RestoreTable
                // skips that first line.
                String serialized_tables = BackupTable(real_transaction, table, true);
                printer.addCDataParameter(table.name.getTableName(), serialized_tables);
            });
        }

        doConfigBackup(printer, map, bearer, client);

        printer.addCloseSection("DatabaseExport");

        buffer.append(printer.getMessage());
    }

    /**
     * Builds one predicate per config name that decides whether a document set belongs to the
     * domain, then exports only the sets that pass. Every comparison is made against the domain id
     * as a string, because the JSON stores ids as text.
     */
    private void doConfigBackup(MessagePrinter printer, Map<String, String> map, String bearer, String domainId, Set<String> usernames, Set<UUID> uuids, ConfigDbClient<JSONObject> client) throws Exception {
        Map<String, Predicate<DocumentSet<JSONObject>>> backupFilters = new HashMap<>();

        // A cams_config set is kept when any of its documents lists the domain id in its "domains"
        // array.
        backupFilters.put("cams_config", (docSet) -> {
            for (DocumentSet.Entry<JSONObject> entry: docSet.documents.values()) {
                JSONObject json = entry.content;
                JSONArray allowedDomains = json.optJSONArray("domains");
                if (allowedDomains != null) {
                    for (int i = 0; i < allowedDomains.length(); ++i) {
                        if (allowedDomains.optString(i).equals(domainId)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        });

        // A user_config set is decided by its first document: it is kept only when that document's
        // "user" matches the name of one of the domain's principals.
        backupFilters.put("user_config", (docSet) -> {
            for (DocumentSet.Entry<JSONObject> entry: docSet.documents.values()) {
                JSONObject json = entry.content;
                String username = json.optString("user");
                if (username != null) {
                    return usernames.contains(username);
                }
            }
            return false;
        });

        // optString with a null default yields null when "lastUser" is absent. The first document
        // whose lastUser parses as a UUID decides the set: it is kept only when that UUID belongs
        // to a principal of the domain.
        backupFilters.put("mobile_device_config", (docSet) -> {
            for (DocumentSet.Entry<JSONObject> entry: docSet.documents.values()) {
                JSONObject json = entry.content;
                String lastUser = json.optString("lastUser", null);
                if (lastUser != null) {
                    try {
                        return uuids.contains(UUID.fromString(lastUser));
                    } catch (IllegalArgumentException e) {
                        // not a user id, check the next document
                    }
                }
            }
            return false;
        });

        // The set is kept when the scope string of its first document equals the domain id.
        backupFilters.put("encoder_config", (docSet) -> {
            for (DocumentSet.Entry<JSONObject> entry: docSet.documents.values()) {
                // only the first document in this doc set is checked.
                JSONObject json= entry.content;
                return domainId.equals(json.optString("scope"));
            }
            return false;
        });

        // The scope must be an object whose type is "Domain" and whose id is the exported domain.
        backupFilters.put("policy_config", (docSet) -> {
            for (DocumentSet.Entry<JSONObject> entry: docSet.documents.values()) {
                // only the first document in this doc set is checked.
                JSONObject json= entry.content;
                JSONObject scope = json.optJSONObject("scope");
                if (scope.optString("type").equals("Domain") && scope.optString("id").equals(domainId))
                    return true;

                return false;
            }
            return false;
        });

        // An encoder_schedule_action set is kept when any of its documents names the domain in its
        // "domain" field.
        backupFilters.put("encoder_schedule_action", (docSet) -> {
            for (DocumentSet.Entry<JSONObject> entry: docSet.documents.values()) {
                JSONObject json= entry.content;
                String domain = json.optString("domain");
                if (domain != null && domain.equals(domainId))
                    return true;
            }
            return false;
        });

        doConfigBackup(printer, bearer, backupFilters, client);
    }

    /**
     * Passes no filters, so every document set of every config name is exported. The map argument
     * is not used.
     */
    private void doConfigBackup(MessagePrinter printer, Map<String, String> map, String bearer, ConfigDbClient<JSONObject> client) throws Exception {
        doConfigBackup(printer, bearer, null, client);
    }

    /**
     * The six config names here must match the lists in validate and validateDomain, which require
     * each of them as an element. Adding a name in only one place makes new exports fail
     * validation. For each name, all document sets are fetched with the bearer token, filtered
     * when a predicate exists for that name, and written as a JSON array.
     */
    private void doConfigBackup(MessagePrinter printer, String bearer, Map<String, Predicate<DocumentSet<JSONObject>>> filters , ConfigDbClient<JSONObject> client) throws Exception {

        // JsonOrgModule lets Jackson write the org.json JSONObject contents of the document sets.
        // ConfigRestore reads them back with the same mapper setup.
        ObjectMapper mapper = new ObjectMapper().registerModule(new JsonOrgModule());
        // get the configdb configs.
        printer.addOpenCommand(CONFIG_DATABASE_EXPORT);

        String[] configs = new String[] {"cams_config", "user_config", "mobile_device_config", "encoder_config", "policy_config", "encoder_schedule_action"};
        for (String config : configs)
        {
            // A failing client call propagates and aborts the whole export before anything reaches
            // the caller's buffer.
            List<DocumentSet<JSONObject>> docList = client.backup(config, bearer);

            if (filters != null) {
                Predicate<DocumentSet<JSONObject>> filter = filters.get(config);
                if (filter != null)
                    docList = docList.stream().filter(filter).collect(Collectors.toList());
            }

            printer.addCDataParameter(config, mapper.writeValueAsString(docList));
        }

        printer.addCloseCommand();
    }

    /**
     * Builds a DomainExport message with only the tables flagged domain_backup, whose rows are
     * chosen by queryForTable. The principal names and UUIDs gathered first drive both the row
     * selection and the config filters.
     */
    private void DoDomainBackup(StringBuffer buffer, UUID domainId, String bearer, ConfigDbClient<JSONObject> client) throws Exception
    {
        MessagePrinter printer = new MessagePrinter();

        final Date date = new Date();
        final SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss z dd/MM/yyyy");

        Map<String, String> map = new HashMap<>();
        map.put("created", dt.format(date));
        map.put("server_version", Configuration.getProperty("server_product_version"));


        printer.addOpenCommand(DOMAIN_EXPORT, map);

        // Names and UUIDs of the domain's principals.
        Set<String> usernameList = new HashSet<>();
        Set<UUID> principalUUIDList = new HashSet<>();

        setSchema(QueryDSLDB.SCHEMA_RBAC);
        doTransactionUncheckedVoid((real_transaction)-> {
            QPrincipal principal = QPrincipal.principal;
            // Only principals that are not deleted and whose sysdomain is the domain are
            // collected. Their names are matched against password tables, and their UUIDs against
            // membership, role, stream, setting and policy rows.
            List<Tuple> row = real_transaction.select(principal.name, principal.uuid)
                                              .from(principal)
                                              .where(principal.sysdomain.eq(domainId).and(principal.deleted.isNull()))
                                              .fetch();

            for (Tuple x : row) {
                usernameList.add(x.get(0, String.class));
                principalUUIDList.add(x.get(1, UUID.class));
            }
        });

        // A domain with no live principals is rejected here. This also means every set passed on
        // below holds at least one entry.
        if (usernameList.isEmpty())
        {
            Slf4jLoggerManager.getSystemLogger().info(String.format("Attempt to export empty domain(%s) rejected.", domainId));
            throw new DatabaseBackupException("domain_empty");
        }

        // Tables without domain_backup are left out entirely, and validateDomain's schema does not
        // expect them.
        for (TableInfo table : TableInfo.values()) {
            if (table.domain_backup) {
                setSchema(table.schema);
                setPool(table.pool);

                doTransactionUncheckedVoid((real_transaction) -> {
                    String serialized_tables = BackupTable(real_transaction, table, true, domainId, usernameList, principalUUIDList);
                    printer.addCDataParameter(table.name.getTableName(), serialized_tables);
                });
            }
        }

        // The id is passed as text because the config filters compare it with string values in the
        // JSON.
        doConfigBackup(printer, map, bearer, domainId.toString(), usernameList, principalUUIDList, client);

        printer.addCloseSection(DOMAIN_EXPORT);
        buffer.append(printer.getMessage());
    }

    /**
     * Full restore: validate against the full-database schema, reset principal_uuid_map so that
     * nothing is remapped, then rebuild every table and config. The result is true only when
     * DoRestore completes. The domain-import exceptions are only logged here.
     */
    public boolean Restore(String data)
    {
        if (!validate(data, 1)) {

            Slf4jLoggerManager.getSystemLogger().warn("Database restore failed: Restore data was invalid.");

            return false;
        }

        MessageParser parser;
        try {
            // A null map makes ConfigRestore skip remapping. RestoreTable never calls
            // fixRowForDomainImport in this mode.
            principal_uuid_map = null;
            parser = new MessageParser().beginParseData(data);

            return Restore(parser.getFirstChild(), RESTORE_TYPE_DATABASE, null, null);
        } catch (PartialDomainImportException e) {
            Slf4jLoggerManager.getSystemLogger().warn("The domain import was successful but partial: " + e.getMessage(), e);
        } catch (ExistingPrincipalException e) {
            Slf4jLoggerManager.getSystemLogger().warn("The domain imported already exist: " + e.getMessage(), e);
        }
        catch (ParseException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Database restore failed: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Within a domain import, the bearer value is used as the name of the new domain principal.
     * ExistingPrincipalException carries that name when a live principal already has it, and
     * PartialDomainImportException reports that some rows were skipped.
     */
    public boolean RestoreDomain(String data, String bearer, RBACPrincipal originator) throws PartialDomainImportException, ExistingPrincipalException
    {
        if (!validate(data, 2)) {

            Slf4jLoggerManager.getSystemLogger().warn("Domain restore failed: Restore data was invalid.");

            return false;
        }

        // A fresh map for each import, so mappings from an earlier import cannot leak into this
        // one.
        principal_uuid_map = new HashMap<UUID, UUID>();

        MessageParser parser;
        try {
            parser = new MessageParser().beginParseData(data);

            return Restore(parser.getFirstChild(), RESTORE_TYPE_DOMAIN, bearer, originator);
        }
        catch (ParseException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Database restore failed: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Parses the text into a DOM, then checks it against the schema for the given restore type. A
     * parse error or an unknown type gives false.
     */
    private boolean validate(String data, int restoreType) {
        boolean success = false;

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // restore data never carries a DTD; refusing one keeps external entities out.
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(data)));

            // Both branches return their own result, so success stays false only when the restore
            // type matches neither constant.
            if (restoreType == RESTORE_TYPE_DATABASE)
                return validate(document);
            else if (restoreType == RESTORE_TYPE_DOMAIN)
                return validateDomain(document);

        }
        catch(Exception e)
        { Slf4jLoggerManager.getSystemLogger().warn("Error in validate", e); }

        return success;
    }

    /**
     * Generates an XSD from TableInfo and checks the document against it. The root is
     * DatabaseExport, with each table element and the ConfigDatabaseExport element appearing
     * exactly once in any order (xsd:all with minOccurs 1), and both attributes are required.
     * Adding a TableInfo constant therefore makes exports that lack that table fail validation.
     * Any failure gives false without logging.
     */
    private boolean validate(Document document)
    {
        boolean valid = false;
        try {
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

            String schemaString =
                    "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\">\n" +
                            " <xsd:element name=\"DatabaseExport\">\n" +
                            "  <xsd:complexType>\n" +
                            "   <xsd:all>\n";

            for (TableInfo table : TableInfo.values())
            {
                // %n is the platform line separator; it only adds whitespace between the schema's
                // declarations.
                schemaString += String.format("    <xsd:element name=\"%s\" type=\"xsd:string\" minOccurs=\"1\"/>%n", table.name.getTableName());
            }

            schemaString +=
                    "    <xsd:element name=\"ConfigDatabaseExport\">\n" +
                    "     <xsd:complexType>\n" +
                    "      <xsd:all>\n";

            String[] configs = new String[] {"cams_config", "user_config", "mobile_device_config", "encoder_config", "policy_config", "encoder_schedule_action"};
            for (String config : configs)
                schemaString += "       <xsd:element name=\"" + config + "\" type=\"xsd:string\" minOccurs=\"1\"/>\n";

            schemaString += "      </xsd:all>\n" +
                    "     </xsd:complexType>\n" +
                    "    </xsd:element>\n" +
                    "   </xsd:all>\n" +
                    "   <xsd:attribute name=\"created\" type=\"xsd:string\" use=\"required\"/>\n" +
                    "   <xsd:attribute name=\"server_version\" type=\"xsd:string\" use=\"required\"/>\n" +
                    "  </xsd:complexType>\n" +
                    " </xsd:element>\n" +
                    "</xsd:schema>";

            Schema schema = factory.newSchema(new SAXSource(new InputSource(new StringReader(schemaString))));
            Validator validator = schema.newValidator();
            validator.validate(new DOMSource(document));
            valid = true;
        } catch (Exception e) { }

        return valid;
    }

    /**
     * Same check as validate(Document), but the root is DomainExport and only tables flagged
     * domain_backup are required. Failures are logged.
     */
    private boolean validateDomain(Document document)
    {
        boolean valid = false;
        try {
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

            String schemaString =
                    "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\">\n" +
                            " <xsd:element name=\"DomainExport\">\n" +
                            "  <xsd:complexType>\n" +
                            "   <xsd:all>\n";

            for (TableInfo table : TableInfo.values())
            {
                if (table.domain_backup)
                    schemaString += String.format("    <xsd:element name=\"%s\" type=\"xsd:string\" minOccurs=\"1\"/>%n", table.name.getTableName());
            }

            schemaString +=
                    "    <xsd:element name=\"ConfigDatabaseExport\">\n" +
                            "     <xsd:complexType>\n" +
                            "      <xsd:all>\n";

            String[] configs = new String[] {"cams_config", "user_config", "mobile_device_config", "encoder_config", "policy_config", "encoder_schedule_action"};
            for (String config : configs)
                schemaString += "       <xsd:element name=\"" + config + "\" type=\"xsd:string\" minOccurs=\"1\"/>\n";

            schemaString += "      </xsd:all>\n" +
                    "     </xsd:complexType>\n" +
                    "    </xsd:element>\n" +
                    "   </xsd:all>\n" +
                    "   <xsd:attribute name=\"created\" type=\"xsd:string\" use=\"required\"/>\n" +
                    "   <xsd:attribute name=\"server_version\" type=\"xsd:string\" use=\"required\"/>\n" +
                    "  </xsd:complexType>\n" +
                    " </xsd:element>\n" +
                    "</xsd:schema>";

            // The XSD only checks that the right tables exist, not the row contents.

            Schema schema = factory.newSchema(new SAXSource(new InputSource(new StringReader(schemaString))));
            Validator validator = schema.newValidator();
            validator.validate(new DOMSource(document));
            valid = true;
        } catch (Exception e){
            Slf4jLoggerManager.getSystemLogger().warn("Domain validation failed." ,e);
        }

        return valid;
    }

    /**
     * Runs DoRestore and clears the access-control cache only when it completes. An SQLException
     * gives false without a rethrow. For any other exception, only a direct cause whose class is
     * exactly PartialDomainImportException or ExistingPrincipalException is rethrown, unwrapped,
     * so that RestoreDomain's callers can tell these cases apart. Subclasses of those exceptions
     * are not matched.
     */
    private boolean Restore(Node node, int restoreType, String bearer, RBACPrincipal originator) throws PartialDomainImportException, ExistingPrincipalException
    {
        boolean success = false;

        try
        {
            success = false;
            DoRestore(node, restoreType, bearer, originator);
            success = true;

            // DB restore succeeded, but that doesn't mean that our cache is still valid.
            DatabaseAccessControlProvider.clearCache(); // cache has been outdated by restore operation
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Slf4jLoggerManager.getSystemLogger().warn("Database restore failed: " + e.getMessage());

            if (e.getCause() != null && e.getCause().getClass().equals(PartialDomainImportException.class))
                throw (PartialDomainImportException)e.getCause();

            if (e.getCause() != null && e.getCause().getClass().equals(ExistingPrincipalException.class))
                throw (ExistingPrincipalException)e.getCause();
        }

        return success;
    }

    /**
     * Restores the ConfigDatabaseExport section through its own JDBC connection to the config
     * database, opened from the configdb properties. If that connection cannot be opened,
     * configdb_repo stays null: the documents are still parsed and remapped, nothing is stored,
     * and the method still returns true.
     */
    private boolean ConfigRestore(Node node, Map<UUID,UUID> map, int restoreType)
    {
        DocumentRepositoryClobImpl configdb_repo = null;

        try
        {
            Connection conn =  DriverManager.getConnection(Configuration.getProperty("configdb_database_url"),
                    Configuration.getProperty("configdb_database_username"),
                    Configuration.getProperty("configdb_database_password"));
            configdb_repo = new DocumentRepositoryClobImpl(conn, new MetricRegistry());
        } catch(Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().info("Could not open a connection to the ConfigDB.");
        }

        ObjectMapper mapper = new ObjectMapper().registerModule(new JsonOrgModule());

        try
        {
            // Each child is expected to be one config-name element holding a JSON array.
            // Whitespace text nodes between those elements are skipped by the emptiness check
            // below.
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                Node config = node.getChildNodes().item(i);
                String config_type = config.getNodeName();
                String data = config.getTextContent();

                if (StringUtils.isEmpty(data) || StringUtils.isWhitespace(data))
                    continue;


                List<DocumentSet<JSONObject>> json_list = mapper.readValue(data, new TypeReference<List<DocumentSet<JSONObject>>>() {});

                // Remapping only happens during a domain import, where the map is not null.
                if (map != null) {
                    switch (config_type) {
                        // The "domains" array is rebuilt from scratch. Only ids present in the map
                        // are kept, each replaced by its new UUID. For example, ["A","B"] where
                        // only A was imported becomes [A']. Entries that are not UUIDs are logged
                        // and dropped, and a document without "domains" gets an empty array.
                        case "cams_config": {
                            for (DocumentSet<JSONObject> docSet : json_list) {
                                for (Map.Entry<String, DocumentSet.Entry<JSONObject>> entry : docSet.documents.entrySet()) {
                                    JSONObject json = entry.getValue().content;
                                    JSONArray allowedDomains = json.optJSONArray("domains");
                                    JSONArray remappedDomains = new JSONArray();
                                    if (allowedDomains != null) {
                                        for (int j = 0; j < allowedDomains.length(); ++j) {
                                            try {
                                                UUID domain_id = UUID.fromString(allowedDomains.optString(j));
                                                if (map.containsKey(domain_id))
                                                    remappedDomains.put(map.get(domain_id).toString());
                                            } catch (IllegalArgumentException e) {
                                                Slf4jLoggerManager.getSystemLogger().warn("Bad Domain UUID in domain backup: {}", allowedDomains.optString(j));
                                            }
                                        }
                                    }
                                    json.put("domains", remappedDomains);
                                }
                            }

                            break;
                        }
                        // lastUser is replaced by the imported principal's new UUID when it is in
                        // the map; otherwise it is left as it was.
                        case "mobile_device_config": {
                            for (DocumentSet<JSONObject> docSet : json_list) {
                                for (Map.Entry<String, DocumentSet.Entry<JSONObject>> entry : docSet.documents.entrySet()) {
                                    remapUuid(entry.getValue().content, "lastUser", map, "User");
                                }
                            }
                            break;
                        }
                        case "policy_config": {
                            // remap the policy's scope from the old domain uuid to the new domain principal's uuid and name.

                            PrincipalManagementProvider provider = new DatabasePrincipalManagementProvider(null, new Metrics());

                            // The old scope id is looked up in the map. When no principal exists
                            // for the mapped id, the document keeps its original scope. Otherwise
                            // the scope is rewritten with the same type plus the new id and the
                            // new domain's name.
                            for (DocumentSet<JSONObject> docSet : json_list) {
                                for (Map.Entry<String, DocumentSet.Entry<JSONObject>> entry : docSet.documents.entrySet()) {
                                    JSONObject json = entry.getValue().content;

                                    JSONObject scope = json.optJSONObject("scope");

                                    UUID domain_id = UUID.fromString(scope.optString("id"));
                                    domain_id = map.get(domain_id);

                                    Optional<RBACPrincipal> principal = provider.getPrincipal(domain_id);

                                    if (!principal.isPresent())
                                        continue;

                                    RBACPrincipal domain = principal.get();

                                    JSONObject remapped_scope = new JSONObject();
                                    remapped_scope.put("type", scope.optString("type"));
                                    remapped_scope.put("id", domain_id.toString());
                                    remapped_scope.put("name", domain.getName());

                                    json.put("scope", remapped_scope);
                                }
                            }
                            break;
                        }

                        // The domain field is rewritten only when its UUID is in the map. Ids that
                        // were not imported stay as they are.
                        case "encoder_schedule_action": {

                            new DatabasePrincipalManagementProvider(null, new Metrics());

                            for (DocumentSet<JSONObject> docSet : json_list) {
                                for (Map.Entry<String, DocumentSet.Entry<JSONObject>> entry : docSet.documents.entrySet()) {
                                    JSONObject json = entry.getValue().content;

                                    UUID domain_id = UUID.fromString(json.optString("domain"));

                                    if (map.containsKey(domain_id)) {
                                        json.put("domain", map.get(domain_id).toString());
                                    }
                                }
                            }

                            break;
                        }

                        case "encoder_config": {
                            for (DocumentSet<JSONObject> docSet : json_list) {
                                // the repository looks configs up by this metadata, so it follows the content's scope
                                if (docSet.metadata != null && docSet.metadata.has("encoderConfigScope")) {
                                    remapUuid(docSet.metadata, "encoderConfigScope", map, "Domain");
                                }
                                for (Map.Entry<String, DocumentSet.Entry<JSONObject>> entry : docSet.documents.entrySet()) {
                                    remapUuid(entry.getValue().content, "scope", map, "Domain");
                                }
                            }
                            break;
                        }

                        default: {
                            break;
                        }

                    }
                }

                // A full restore replaces each config type's documents entirely. A domain import
                // only adds the imported document sets next to the existing ones.
                if (configdb_repo != null) {
                    if (restoreType == RESTORE_TYPE_DATABASE) {
                        // full restore so delete all old configdb data.
                        configdb_repo.removeAll(config_type);
                    }

                    configdb_repo.putAll(config_type, json_list);
                }
            }
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Config Database restore failed." ,e);
            return false;
        }

        return true;
    }

    /** Replaces the UUID under key with the one the map gives for it; a value that is no UUID is logged and kept. */
    private static void remapUuid(JSONObject json, String key, Map<UUID,UUID> map, String kind)
    {
        // A missing key yields an empty string, which UUID.fromString rejects. That case is
        // logged, and the JSON is left unchanged.
        try {
            UUID old_id = UUID.fromString(json.optString(key));
            if (map.containsKey(old_id)) {
                json.put(key, map.get(old_id).toString());
            }
        } catch (IllegalArgumentException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Bad " + kind + " UUID in domain backup: {}", json.optString(key));
        }
    }

    /**
     * Visits the root's element children in document order. The ConfigDatabaseExport section goes
     * to ConfigRestore with the current UUID map. Every other element is matched to a TableInfo
     * and restored in its own transaction after its schema and pool are switched. Since exports
     * put the principal table first and the config section last, the map is complete before
     * anything that refers to principals is restored.
     */
    private void DoRestore(Node node, int restoreType, String bearer, RBACPrincipal originator) throws Exception
    {
        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;

            if (CONFIG_DATABASE_EXPORT.equals(children.item(i).getNodeName())) {
                if (!ConfigRestore(children.item(i), principal_uuid_map, restoreType))
                    throw new Exception("Restore ConfigDatabase failed, aborting.");
                continue;
            }

            TableInfo table = TABLE_LOOKUP.get(children.item(i).getNodeName());

            if(table == null)
            {
                Slf4jLoggerManager.getSystemLogger().warn("Restore ignoring unknown table: " + children.item(i).getNodeName());
                continue;
            }

            // The element's first child is the CDATA node, whose value is the header line followed
            // by the rows.
            Node tmpNode = children.item(i).getFirstChild();
            String t_data = tmpNode.getNodeValue();

            setSchema(table.schema);
            setPool(table.pool);
            doTransactionUncheckedVoid((real_transaction)-> RestoreTable(real_transaction, table, t_data, restoreType, bearer, originator));
        }
    }

    /**
     * Writes an optional header of column names, then one line per row in which every value is
     * followed by a comma. For example, the row (5, "a,b", null) becomes 5,"a\,b",null, and a null
     * value is appended as the text null. Rows rejected by the table's backup_filter are omitted.
     */
    private String BackupTable(SQLQueryFactory real_transaction, TableInfo table, boolean escape)
    {
        StringBuilder s = new StringBuilder();


        if (escape)
        {
            for(int i = 0; i < table.name.all().length; i++) {
                if (i != 0)
                    s.append(",");
                s.append(table.name.all()[i]);
            }

            s.append("\n");
        }

        List<Tuple> fetch = real_transaction.select(table.name.all()).from(table.name).fetch();

        for(Tuple row : fetch)
        {
            // If the table hasn't been flagged as "backup all", then use the filter to exclude rows.
            if (!table.backup_filter.test(row))
                continue;

            boolean added = false;

            for (Object o : row.toArray())
            {
                s.append(escapeIfStringChars(o));
                s.append(",");
                added = true;
            }

            // A row with no columns adds no line at all, so the line count stays one per row.
            if (added)
                s.append("\n");
        }


        return s.toString();
    }

    /**
     * Domain variant: rows come from queryForTable, and backup_filter is not applied. A table that
     * queryForTable has no branch for yields only the header line.
     */
    private String BackupTable(SQLQueryFactory real_transaction, TableInfo table, boolean escape, UUID domainId, Set<String> usernames, Set<UUID> domainUUIDs)
    {
        StringBuilder s = new StringBuilder();

        List<Tuple> fetch = queryForTable(table.name, domainId, usernames, domainUUIDs, real_transaction);

        if (escape)
        {
            for(int i = 0; i < table.name.all().length; i++) {
                if (i != 0)
                    s.append(",");
                s.append(table.name.all()[i]);
            }

            s.append("\n");
        }

        for(Tuple row : fetch)
        {
            boolean added = false;

            for (Object o : row.toArray())
            {
                s.append(escapeIfStringChars(o));
                s.append(",");
                added = true;
            }

            if (added)
                s.append("\n");
        }


        return s.toString();
    }

    /**
     * Chooses a query by table name. Each query ORs together one equality per principal name or
     * UUID of the domain, and DoDomainBackup only calls it with non-empty sets. Any table not
     * matched here returns an empty list.
     */
    @SneakyThrows
    private List<Tuple> queryForTable(RelationalPathBase table, UUID domainId, Set<String> domain_names, Set<UUID> domain_principals, SQLQueryFactory t)
    {
        List<Tuple> list = new ArrayList<>();

        try {
            if (table.getTableName().equals(QPrincipal.principal.getTableName())) {
                QPrincipal principal = QPrincipal.principal;

                // All principals of the domain are selected here, deleted ones included, unlike
                // the live-only lookup in DoDomainBackup.
                list = t.select(principal.all())
                        .from(principal)
                        .where(principal.sysdomain.eq(domainId))
                        .fetch();
            } else if (table.getTableName().equals(QPassword.password1.getTableName())) {
                QPassword password = QPassword.password1;

                // Password rows are linked to the domain by principal name, not by UUID.
                BooleanBuilder builder = new BooleanBuilder();
                domain_names.forEach(name -> builder.or(password.name.eq(name)));

                list = t.select(password.all())
                        .from(password)
                        .where(builder)
                        .fetch();
            } else if (table.getTableName().equals(QUsersettings.usersettings.getTableName())) {
                QUsersettings settings = QUsersettings.usersettings;

                // Settings owned by the domain's principals, excluding any whose name is one of
                // the TOTP setting names, so those settings are never exported.
                BooleanBuilder builder = new BooleanBuilder();
                domain_principals.forEach(id -> builder.or(settings.userId.eq(id)));
                builder.and(settings.name.notIn(TotpSetting.asStrings()));

                list = t.select(settings.all())
                        .from(settings)
                        .where(builder)
                        .fetch();
            } else if (table.getTableName().equals(QStream.stream.getTableName())) {
                QStream stream = QStream.stream;

                // Streams are selected when their encoder is one of the domain's principals.
                BooleanBuilder builder = new BooleanBuilder();
                domain_principals.forEach(id -> builder.or(stream.encoderId.eq(id)));

                list = t.select(stream.all())
                        .from(stream)
                        .where(builder)
                        .fetch();
            } else if (table.getTableName().equals(QPasswordhistory.passwordhistory.getTableName())) {
                QPasswordhistory history = QPasswordhistory.passwordhistory;

                BooleanBuilder builder = new BooleanBuilder();
                // Password history rows are linked by username, in the same way as the password
                // table.
                domain_names.forEach(username -> builder.or(history.username.eq(username)));

                list = t.select(history.all())
                        .from(history)
                        .where(builder)
                        .fetch();
            } else if (table.getTableName().equals(QMemberof.memberof.getTableName())) {
                QMemberof member = QMemberof.memberof;

                BooleanBuilder builder = new BooleanBuilder();
                // Membership rows whose member principal belongs to the domain.
                domain_principals.forEach(id -> builder.or(member.principal.eq(id)));

                list = t.select(member.all())
                        .from(member)
                        .where(builder)
                        .fetch();
            } else if (table.getTableName().equals(QGrouprole.grouprole.getTableName())) {
                QGrouprole grouprole = QGrouprole.grouprole;
                QMemberof member = QMemberof.memberof;

                // Group-role rows are reached through the membership they refer to. Only grants of
                // built-in roles are kept.
                BooleanBuilder builder = new BooleanBuilder();
                domain_principals.forEach(id -> builder.or(member.principal.eq(id)));

                list = t.select(grouprole.all())
                        .from(grouprole)
                        .join(member)
                        .on(member.uuid.eq(grouprole.membership))
                        .where(builder.and(grouprole.sysrole.in(BuiltInRoles.getAsUUIDList())))
                        .fetch();
            } else if (table.getTableName().equals(QDomainrole.domainrole.getTableName())) {
                QDomainrole domainrole = QDomainrole.domainrole;

                // Domain-role rows for the domain's principals, limited to built-in roles.
                BooleanBuilder builder = new BooleanBuilder();
                domain_principals.forEach(id -> builder.or(domainrole.principal.eq(id)));

                list = t.select(domainrole.all())
                        .from(domainrole)
                        .where(builder.and(domainrole.sysrole.in(BuiltInRoles.getAsUUIDList())))
                        .fetch();
            } else if (table.getTableName().equals(QPrincipalrole.principalrole.getTableName())) {
                QPrincipalrole principalrole = QPrincipalrole.principalrole;

                // Both the principal and the target must be in the domain, and only built-in roles
                // are kept. A grant aimed at a principal outside the domain is therefore left out.
                BooleanBuilder builder = new BooleanBuilder();
                domain_principals.forEach(id -> builder.or(principalrole.principal.eq(id)));
                BooleanBuilder builder2 = new BooleanBuilder();
                domain_principals.forEach(id -> builder2.or(principalrole.target.eq(id)));
                builder.and(builder2);

                list = t.select(principalrole.all())
                        .from(principalrole)
                        .where(builder.and(principalrole.sysrole.in(BuiltInRoles.getAsUUIDList())))
                        .fetch();
            } else if (table.getTableName().equals(QSysrole.sysrole.getTableName())) {
                QDomainrole domainrole = QDomainrole.domainrole;

                BooleanBuilder builder = new BooleanBuilder();
                domain_principals.forEach(id -> builder.or(domainrole.principal.eq(id)));
                builder.and(QSysrole.sysrole.deleted.isNull());

                Set<Tuple> all_rows = new HashSet<>();

                all_rows.addAll(
                t.select(QSysrole.sysrole.all())
                        .from(QSysrole.sysrole)
                        .join(domainrole)
                        .on(domainrole.sysrole.eq(QSysrole.sysrole.uuid))
                        .where(builder)
                        // unlike the other queries, built in roles are NOT filtered out here.
                        .fetch());

                QPrincipalrole principalrole = QPrincipalrole.principalrole;

                BooleanBuilder builder2 = new BooleanBuilder();
                domain_principals.forEach(id -> builder2.or(principalrole.principal.eq(id)));
                BooleanBuilder builder3 = new BooleanBuilder();
                domain_principals.forEach(id -> builder3.or(principalrole.target.eq(id)));
                builder2.and(builder3);
                builder2.and(QSysrole.sysrole.deleted.isNull());

                all_rows.addAll(
                        t.select(QSysrole.sysrole.all())
                        .from(QSysrole.sysrole)
                        .join(principalrole)
                        .on(principalrole.sysrole.eq(QSysrole.sysrole.uuid))
                        .where(builder2)
                        .fetch());

                QGrouprole grouprole = QGrouprole.grouprole;
                QMemberof member = QMemberof.memberof;

                BooleanBuilder builder4 = new BooleanBuilder();
                domain_principals.forEach(id -> builder4.or(member.principal.eq(id)));
                builder4.and(QSysrole.sysrole.deleted.isNull());

                all_rows.addAll(
                        t.select(QSysrole.sysrole.all())
                        .from(QSysrole.sysrole)
                        .join(grouprole)
                        .on(grouprole.sysrole.eq(QSysrole.sysrole.uuid))
                        .join(member)
                        .on(grouprole.membership.eq(member.uuid))
                        .where(builder4)
                        .fetch());

                list.addAll(all_rows);
            } else if (table.getTableName().equals(QActivePolicy.activepolicy.getTableName())){
                QActivePolicy policy = QActivePolicy.activepolicy;

                // A policy is kept when its scope is the domain itself or any of its principals.
                BooleanBuilder builder = new BooleanBuilder();
                builder.or(policy.scope.eq(domainId));
                domain_principals.forEach(id -> builder.or(policy.scope.eq(id)));

                list = t.select(policy.all())
                        .from(policy)
                        .where(builder)
                        .fetch();
            }

        } catch(Exception e)
        {
            // The exception is printed and rethrown unchanged; @SneakyThrows lets a checked
            // exception pass through.
            e.printStackTrace();
            throw e;
        }

        return list;
    }

    /**
     * Restores one table from its CDATA text. A full restore deletes existing rows first. A domain
     * import, when it reaches the principal table, creates the new domain. Then the rows after the
     * header are converted, adjusted for a domain import, and written in batches of 500 through
     * the principal provider, the password DAOs or a plain insert. Every batch must write all of
     * its rows, or the restore fails.
     */
    @SneakyThrows
    private void RestoreTable(SQLQueryFactory real_transaction, TableInfo table, String data, int domainRestore, String bearer, RBACPrincipal originator) throws SQLException, ExistingPrincipalException, PartialDomainImportException, Exception {

        PrincipalManagementProvider provider = new DatabasePrincipalManagementProvider(originator, new Metrics());

        // An empty section leaves the table untouched, with no deletion either.
        if (data.length() == 0)
            return;

        if (domainRestore == RESTORE_TYPE_DATABASE)
        {
            // Tables with a delete_filter keep the rows of built-in roles, which the full backup
            // also leaves out, so those rows are neither lost nor duplicated.
            if (table.delete_all) {
                real_transaction.delete(table.name)
                               .execute();
            }
            else {

                real_transaction.delete(table.name)
                               .where(table.delete_filter)
                               .execute();
            }

            // Only rows written through the provider (its own connection) need the delete committed first.
            if (table == TableInfo.PRINCIPAL_TABLE || table == TableInfo.MEMEBER_OF)
                real_transaction.getConnection().commit();
        }
        else if (table == TableInfo.PRINCIPAL_TABLE && domainRestore == RESTORE_TYPE_DOMAIN) {
            // Checked before anything of the domain is written, so a name clash leaves the
            // database unchanged.
            if (doesPrincipalExist(bearer, real_transaction))
                throw new ExistingPrincipalException(bearer);

            m_new_domain_id = addNewDomain(bearer, provider);
        }

        String[] rows = data.split("\n");

        // A header with no data rows means there is nothing to insert. In a full restore the table
        // has already been emptied.
        if (rows.length == 1)
            return;

        int remaining = rows.length - 1;
        int off = 1;

        while(remaining > 0) {
            int total = 0;
            final int batch_size = 500;
            int to_do = remaining > batch_size ? batch_size : remaining;

            for (int i = 0; i < to_do; i++) {
                // Splits on commas that are not preceded by a backslash. String.split drops
                // trailing empty strings, so the trailing comma adds no column. For example,
                // 5,"a\,b",null, splits into 5, "a\,b" and null.
                String[] cols = rows[off++].split("(?<!\\\\)" + ",");
                Object[] values = new Object[9];
                try {
                    values = mapToDBTypes(cols, table.name);
                    if (domainRestore == RESTORE_TYPE_DOMAIN)
                        values = fixRowForDomainImport(table, values, originator,
                                real_transaction);

                    // Principal and membership rows go through the provider, and password rows go
                    // through the DAOs. Any other table gets an insert that sets only non-null
                    // columns, so null columns take the database defaults.
                    switch (table) {
                        case MEMEBER_OF: {
                            handleMemberOf(values, provider, domainRestore);
                            break;
                        }
                        case PRINCIPAL_TABLE: {
                            handlePrinciple(values, provider, domainRestore);
                            break;
                        }
                        case PASSWORD_TABLE: {
                            handlePassword(values, real_transaction);
                            break;
                        }
                        case PASSWORDHISTORY_TABLE: {
                            handlePasswordHistory(values, real_transaction);
                            break;
                        }
                        default: {
                            SQLInsertClause insert = real_transaction.insert(table.name);

                            for (int idx = 0; idx < table.name.all().length; idx++) {
                                if (values[idx] != null)
                                    insert.set(table.name.all()[idx], values[idx]);
                            }

                            insert.execute();
                        }
                    }
                    total++;
                } catch (RBACModificationFailureException e) {
                    // During a domain import, failing to add a principal is tolerated unless it is the domain itself.
                    if (!table.equals(TableInfo.PRINCIPAL_TABLE) || domainRestore != RESTORE_TYPE_DOMAIN || PrincipalType.fromId((Integer) values[8]) == PrincipalType.Domain) {
                        e.printStackTrace();
                        throw e;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            // For example, a batch of 500 with one skipped principal gives total 499, which fails
            // the check. A domain import then reports a partial import, and a full restore aborts.
            if (total != to_do) {
                if (domainRestore == RESTORE_TYPE_DOMAIN)
                    throw new PartialDomainImportException();
                throw new Exception("Not all rows in " + table.name + " were added.");
            }

            // Reached only when total equals to_do, so this moves on by one full batch.
            remaining -= total;
        }
    }

    /**
     * Reads the row by column position: 0 is the timestamp, 1 the id, 2 and 3 text, and 4 an
     * integer. These positions must follow the generated column order of the history table. The
     * existing history under that id is removed first, so importing it again replaces it instead
     * of adding a copy.
     */
    private void handlePasswordHistory(Object[] values, SQLQueryFactory connection) {
        PasswordHistory history = new PasswordHistory(UUID.fromString(values[1].toString()),
                                                        (Timestamp) values[0],
                                                                       values[2].toString(),
                                                                       values[3].toString(),
                                                                        (Integer) values[4]);
        passwordHistoryDAO.removeHistory(history.getId(), connection);
        passwordHistoryDAO.insertPasswordHistory(history, connection);
    }

    private void handlePassword(Object[] values, SQLQueryFactory connection) {
        // Column 0 is the user name and column 1 the stored password value, again by generated
        // column position.
        passwordDAO.updatePasswordByUsername(values[0].toString(), values[1].toString(), connection);
    }

    /**
     * Builds the principal from fixed column positions 0 to 10 of the generated principal path.
     * Any change to that table's columns means these indices must change too.
     */
    private void handlePrinciple(Object[] values, PrincipalManagementProvider provider, int domainRestore) throws RBACModificationFailureException {
        provider.addPrincipal(new RBACPrincipal((UUID) values[9], (String) values[6],
                PrincipalType.fromId((Integer) values[8]),
                (UUID) values[7],
                (String) values[0],
                (UUID) values[4],
                (UUID) values[1],
                toInstant((Timestamp) values[2]),
                toInstant((Timestamp) values[5]),
                (UUID) values[3],
                (String) values[10]));
    }

    private void handleMemberOf(Object[] values, PrincipalManagementProvider provider, int domainRestore) {
        // Passes membership columns 3, 2 and 4 to the provider by position.
        provider.addToGroup((UUID) values[3], (UUID) values[2], (UUID) values[4]);
    }

    private Instant toInstant(Timestamp timestamp) {
        if (timestamp != null) {
            return timestamp.toInstant();
        }
        return null;
    }

    /**
     * Converts each text column by the Java type of its path. Text equal to null in any letter
     * case becomes null, and strings and UUIDs are unquoted and unescaped first. For example,
     * "a\,b" for a String column becomes a,b. Timestamps are read with Timestamp.valueOf, the
     * inverse of the toString output that the backup appends. The column count must match the
     * table exactly.
     */
    @SneakyThrows
    private Object[] mapToDBTypes(String[] cols, RelationalPathBase table)
 throws Exception {
        Object[] values = new Object[cols.length];
        Path<?>[] paths = table.all();
        if (paths.length != cols.length)
        {
            throw new RuntimeException("invalid database backup file - columns don't match for " + table.getTableName());
        }

        for(int i = 0; i < paths.length; i++)
        {
            if (cols[i].equalsIgnoreCase("null"))
                values[i] = null;
            else if (paths[i].getType().equals(Integer.class))
                values[i] = Integer.parseInt(cols[i]);
            else if (paths[i].getType().equals(Long.class))
                values[i] = Long.parseLong(cols[i]);
            else if (paths[i].getType().equals(Timestamp.class))
                values[i] = Timestamp.valueOf(cols[i]);
            else if (paths[i].getType().equals(String.class))
                values[i] = unescapeStringChars(cols[i]);
            else if (paths[i].getType().equals(UUID.class))
                values[i] = UUID.fromString(unescapeStringChars(  cols[i]));
            else if (paths[i].getType().equals(Boolean.class))
                values[i] = Boolean.parseBoolean(cols[i]);
            else
                throw new Exception("couldn't map unknown type for database backup - " + paths[i].getType());
        }

        return values;
    }

    /**
     * Adjusts one parsed row for a domain import. For a principal row, the old sysdomain is mapped
     * to the new domain and the principal's own UUID to a random new one. Then every UUID column
     * that appears in the map is replaced. Finally, audit columns are set to the originator and
     * the current time, and stream ids are regenerated where needed.
     */
    @SneakyThrows
    private Object[] fixRowForDomainImport(TableInfo table, Object[] values, RBACPrincipal originator, SQLQueryFactory connection)
 throws Exception {
        if (table.name.getTableName().equals(QPrincipal.principal.getTableName())) {
            m_old_domain_uuid = (UUID)values[getIndexForColumn(table, QPrincipal.principal.sysdomain)];

            principal_uuid_map.put(m_old_domain_uuid, m_new_domain_id);
            UUID old_uuid = (UUID) values[getIndexForColumn(table, QPrincipal.principal.uuid)];
            UUID new_uuid = UUID.randomUUID();
            principal_uuid_map.put(old_uuid, new_uuid);

            String name = (String)values[getIndexForColumn(table, QPrincipal.principal.name)];

            values[getIndexForColumn(table, QPrincipal.principal.name)] = name;
        }

        if (table.name.getTableName().equals(QSysrole.sysrole.getTableName())) {
            String name = (String)values[getIndexForColumn(table, QSysrole.sysrole.name)];

            while(name.length() < PRINCIPAL_NAME_MAX && doesRoleExist(name, connection))
                name = DUPLICATE_PREFIX + name;

            if (doesRoleExist(name, connection)) {
                throw new Exception("duplicate role for " + name);
            }

            values[getIndexForColumn(table, QSysrole.sysrole.name)] = name;
        }


        // Any column holding a mapped UUID is replaced, whatever its meaning. For example, a
        // membership row's member and group both move to their new ids. UUIDs that were never
        // mapped, such as built-in roles, stay as they are.
        for(int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].getClass().equals(UUID.class) && principal_uuid_map.containsKey((UUID) values[i]))
                {
                    values[i] = principal_uuid_map.get((UUID) values[i]);
                }
        }

        // One timestamp is shared by all the audit columns of the row.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        if (table.name.getTableName().equals(QPrincipal.principal.getTableName())) {
            values[getIndexForColumn(table, QPrincipal.principal.createdby)] = originator.uuid;
            values[getIndexForColumn(table, QPrincipal.principal.createdon)] = timestamp;
            values[getIndexForColumn(table, QPrincipal.principal.modifiedby)] = originator.uuid;
            values[getIndexForColumn(table, QPrincipal.principal.modifiedon)] = timestamp;
        }
        else if (table.name.getTableName().equals(QMemberof.memberof.getTableName())) {
            values[getIndexForColumn(table, QMemberof.memberof.addedby)] = originator.uuid;
            values[getIndexForColumn(table, QMemberof.memberof.addedon)] = timestamp;
        }
        else if (table.name.getTableName().equals(QGrouprole.grouprole.getTableName())) {
            values[getIndexForColumn(table, QGrouprole.grouprole.addedby)] = originator.uuid;
            values[getIndexForColumn(table, QGrouprole.grouprole.addedon)] = timestamp;
        }
        else if (table.name.getTableName().equals(QSysrole.sysrole.getTableName())) {
            values[getIndexForColumn(table, QSysrole.sysrole.createdby)] = originator.uuid;
            values[getIndexForColumn(table, QSysrole.sysrole.createdon)] = timestamp;
            values[getIndexForColumn(table, QSysrole.sysrole.modifiedby)] = originator.uuid;
            values[getIndexForColumn(table, QSysrole.sysrole.modifiedon)] = timestamp;
        }
        else if (table.name.getTableName().equals(QPrincipalrole.principalrole.getTableName())) {
            values[getIndexForColumn(table, QPrincipalrole.principalrole.addedby)] = originator.uuid;
            values[getIndexForColumn(table, QPrincipalrole.principalrole.addedon)] = timestamp;
        }
        else if (table.name.getTableName().equals(QDomainrole.domainrole.getTableName())) {
            values[getIndexForColumn(table,QDomainrole.domainrole.addedby)] = originator.uuid;
            values[getIndexForColumn(table,QDomainrole.domainrole.addedon)] = timestamp;
        }
        else if (table.name.getTableName().equals(QStream.stream.getTableName())) {
            // A stream whose id differs from its encoder's id gets a new id derived from
            // the stream name and the (remapped) encoder id.

            UUID encoderId = (UUID)values[getIndexForColumn(table, QStream.stream.encoderId)];
            // The loop above has already remapped the ids. A stream whose id equalled its
            // encoder's id has both values changed the same way, so they stay equal.
            UUID streamId = (UUID)values[getIndexForColumn(table, QStream.stream.streamId)];
            String name = (String)values[getIndexForColumn(table, QStream.stream.name)];
            if (!encoderId.equals(streamId)) {
                values[getIndexForColumn(table, QStream.stream.streamId)] = UuidGen.generateStreamUuid(name, encoderId);
            }
        }

        return values;
    }

    /**
     * Linear search of the table's paths. A column that does not belong to the table raises an
     * exception.
     */
    @SneakyThrows
    private int getIndexForColumn(TableInfo table, Path column)
 throws Exception {
        Path<?>[] paths = table.name.all();

        for (int i = 0; i < paths.length; i++) {
            if (paths[i].equals(column))
                return i;
        }

        throw new Exception("index not found for " + column);
    }

    /**
     * True when a non-deleted principal already has this name.
     */
    private boolean doesPrincipalExist(String name, SQLQueryFactory connection)
    {
        // check if name exists.

        QPrincipal principal = QPrincipal.principal;
        Map<Expression<?>, ?> map = connection.select(Projections.map(principal.uuid))
                                           .from(principal)
                                           .where(principal.name.eq(name).and(principal.deleted.isNull()))
                                           .fetchOne();

        if (map != null)
            return true;

        return false;
    }

    /**
     * True when a non-deleted role already has this name.
     */
    private boolean doesRoleExist(String name, SQLQueryFactory connection)
    {
        QSysrole sysrole = QSysrole.sysrole;
        Map<Expression<?>, ?> map = connection.select(Projections.map(sysrole.uuid))
                                           .from(sysrole)
                                           .where(sysrole.name.eq(name).and(sysrole.deleted.isNull()))
                                           .fetchOne();

        if (map != null)
            return true;

        return false;
    }

    /**
     * Rejects names containing any of the listed characters. Otherwise it creates a domain
     * principal with a random UUID through the provider and returns that UUID. A provider failure
     * propagates.
     */
    @SneakyThrows
    private UUID addNewDomain(String name, PrincipalManagementProvider provider)
 throws Exception {
        // check that name doesn't contain any bad chars.
        final String bad_chars = "\"\u00a3$%^&*()[]{}:;'#~|/\\";
        for(int i = 0; i < bad_chars.length(); i++)
        {
            if (name.contains("" + bad_chars.charAt(i)))
                throw new Exception("Domain name contains invalid characters: " + name);
        }

        RBACPrincipal domain = new RBACPrincipal(UUID.randomUUID(), name, PrincipalType.Domain);
        provider.addPrincipal(domain);

        return domain.uuid;
    }

    /**
     * Values that are not strings, such as UUIDs, timestamps and integers, are returned as they
     * are and written through their toString.
     */
    private Object escapeIfStringChars(Object obj)
    {
        if (obj == null || !obj.getClass().equals(String.class))
            return obj;

        if (((String) obj).equalsIgnoreCase("null"))
            return obj;

        return escapeStringChars((String) obj);
    }

    /**
     * Escapes newline, quote and comma, then wraps the value in quotes. For example, He said "hi",
     * ok becomes "He said \"hi\"\, ok".
     */
    private String escapeStringChars(String str)
    {
        final String[] seq = { "\n", "\"", "," };
        final String[] esq = { "\\n", "\\\"", "\\," };

        for(int i = 0; i < seq.length; i++)
        {
            str = str.replace(seq[i], esq[i]);
        }

        return "\"" + str + "\"";
    }

    /**
     * Strips the outer quotes when the value starts with one, then reverses the three escapes made
     * by escapeStringChars.
     */
    private String unescapeStringChars(String str)
    {
        // there could be a string with no escaped quotes surrounding it so check the first char to make sure.
        if (str.length() >= 2 && str.startsWith("\""))
            str = str.substring(1, str.length() - 1);

        final String[] seq = { "\n", "\"", "," };
        final String[] esq = { "\\n", "\\\"", "\\," };

        for(int i = 0; i < seq.length; i++)
        {
            str = str.replace(esq[i], seq[i]);
        }

        return str;
    }

    /**
     * One constant per backed-up table, giving its query path, schema, connection pool, whether it
     * belongs to a domain export and, optionally, a backup row filter and a restore delete rule.
     * Declaration order is the order in which tables are exported, and so the order in which they
     * are restored. PRINCIPAL_TABLE comes first so that its UUID mappings exist before the role,
     * membership and other rows that refer to principals.
     */
    public enum TableInfo {
        PRINCIPAL_TABLE(QPrincipal.principal, QueryDSLDB.SCHEMA_RBAC, 0, true),
        PRINCIPAL_ROLE(QPrincipalrole.principalrole, QueryDSLDB.SCHEMA_RBAC, 0, true),
        /**
         * Permissions of built-in roles are left out of backups and kept when a full restore
         * deletes this table.
         */
        ROLE_PERMISSION(QRolepermission.rolepermission, QueryDSLDB.SCHEMA_RBAC, 0, false,
                (row)-> {
                    if (!BuiltInRoles.isBuiltIn(row.get(QRolepermission.rolepermission.sysrole)))
                        return true;
                    return false;
                },
                false,
                QRolepermission.rolepermission.sysrole.notIn(BuiltInRoles.getAsUUIDList())),
        /**
         * Built-in roles themselves are left out of backups and kept when a full restore deletes
         * this table.
         */
        SYS_ROLE(QSysrole.sysrole, QueryDSLDB.SCHEMA_RBAC, 0,  false,
                (row)-> {
                    if (!BuiltInRoles.isBuiltIn(row.get(QSysrole.sysrole.uuid)))
                        return true;
                    return false;
                },
                false,
                QSysrole.sysrole.uuid.notIn(BuiltInRoles.getAsUUIDList())),
        SYSTEM_ROLE(QSystemrole.systemrole, QueryDSLDB.SCHEMA_RBAC, 0, false),
        MEMEBER_OF(QMemberof.memberof, QueryDSLDB.SCHEMA_RBAC, 0, true),
        GROUP_ROLE(QGrouprole.grouprole, QueryDSLDB.SCHEMA_RBAC, 0, true),
        DOMAIN_ROLE(QDomainrole.domainrole, QueryDSLDB.SCHEMA_RBAC, 0, true),
        DELETION(QDeletion.deletion, QueryDSLDB.SCHEMA_RBAC, 0, false),

        /**
         * Auth schema tables use pool 1, the same pool the password DAOs are created with.
         */
        PASSWORD_TABLE(QPassword.password1, QueryDSLDB.SCHEMA_EVAUTHDB, 1, true),
        PASSWORDHISTORY_TABLE(QPasswordhistory.passwordhistory, QueryDSLDB.SCHEMA_EVAUTHDB, 1, true),

        ENCODERSETTINGS_TABLE(QEncodersettings.encodersettings, QueryDSLDB.SCHEMA_APP, 0, false),
        PTZPRESETINFO_TABLE(QPtzpresetinfo.ptzpresetinfo, QueryDSLDB.SCHEMA_APP, 0, false),
        STREAMS_TABLE(QStream.stream, QueryDSLDB.SCHEMA_APP, 0, true),
        USERSETTINGS_TABLE(QUsersettings.usersettings, QueryDSLDB.SCHEMA_APP, 0, true),
        SERVERSETTINGS_TABLE(QServersettings.serversettings, QueryDSLDB.SCHEMA_APP, 0, false),
        ENCRYPTION_KEY_TABLE(QEncryptionKey.encryptionKey, QueryDSLDB.SCHEMA_APP, 0, false),
        ACTIVE_POLICY_TABLE(QActivePolicy.activepolicy, QueryDSLDB.SCHEMA_APP, 0, true),
        UPGRADE_TABLE(QUpgrade.upgrade, QueryDSLDB.SCHEMA_APP, 0, false)
        ;

        /**
         * Query path of the table. Its table name is the XML element name, and its column order
         * defines the serialized column order.
         */
        RelationalPathBase name;
        int pool;
        boolean domain_backup;
        String schema;

        /**
         * Applied to each row in a full backup; rows for which it returns false are not written.
         */
        final Predicate<Tuple> backup_filter;
        /**
         * When true, a full restore deletes every row; when false, it deletes only the rows
         * matching delete_filter.
         */
        boolean delete_all;
        final com.querydsl.core.types.Predicate delete_filter;

        TableInfo(RelationalPathBase name, String schema, int pool, boolean domain_backup, Predicate<Tuple> backup_filter, boolean delete_all ,com.querydsl.core.types.Predicate delete_filter)
        {
            this.name = name;
            this.pool = pool;
            this.domain_backup = domain_backup;
            this.schema = schema;
            this.backup_filter = backup_filter;
            this.delete_all = delete_all;
            this.delete_filter = delete_filter;
        }

        /**
         * Default form: every row is backed up and, on a full restore, every row is deleted.
         */
        TableInfo(RelationalPathBase name, String schema, int pool, boolean domain_backup) {
            this(name, schema, pool, domain_backup, (item)-> true, true, null);
        }

        @Override
        public final String toString() {
            // The text used in RestoreTable's error message when a batch does not write all of its
            // rows.
            return this.name.toString();
        }
    }

}
