// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.repository.DocumentRepositoryClobImpl:
// the JDBC side of the ConfigDb document store, over the CONFIG schema made by configdb_changelog (the names
// CamsGF and PostgresMigrator read). CURRENTVERSION holds each document's current version, DOCUMENT its JSON
// content (a CLOB), DOCUMENTINFO its state and who made and last changed it, and DOCUMENTMETADATA its metadata,
// one row per key (or per array element), each value stored as JSON text so it can be matched in SQL.
// Used by the ConfigDb application, one instance per request, and by DBBackupUtil to restore backups.
package com.digitalbarriers.configdb.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.core.Response;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentConflictException;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.digitalbarriers.configdb.model.DocumentNotFoundException;
import com.digitalbarriers.configdb.model.DocumentSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DocumentRepositoryClobImpl {

    public static final String ACTIVE_STATE = "ACTIVE";

    private static final String CURRENTVERSION = "\"CONFIG\".\"CURRENTVERSION\"";
    private static final String DOCUMENT = "\"CONFIG\".\"DOCUMENT\"";
    private static final String DOCUMENTINFO = "\"CONFIG\".\"DOCUMENTINFO\"";
    private static final String DOCUMENTMETADATA = "\"CONFIG\".\"DOCUMENTMETADATA\"";

    private static final String SELECT_DOCUMENTS =
            "SELECT I.\"DOCUMENTID\", I.\"STATE\", C.\"VERSION\", D.\"DOCUMENTCONTENT\" FROM " + DOCUMENTINFO + " I"
            + " JOIN " + CURRENTVERSION + " C ON C.\"DOCUMENTID\" = I.\"DOCUMENTID\" AND C.\"TYPE\" = I.\"TYPE\""
            + " JOIN " + DOCUMENT + " D ON D.\"DOCUMENTID\" = C.\"DOCUMENTID\" AND D.\"TYPE\" = C.\"TYPE\" AND D.\"VERSION\" = C.\"VERSION\""
            + " WHERE I.\"TYPE\" = ?";

    private static final String METADATA_MATCH =
            " AND EXISTS (SELECT 1 FROM " + DOCUMENTMETADATA + " M WHERE M.\"DOCUMENTID\" = I.\"DOCUMENTID\""
            + " AND M.\"TYPE\" = I.\"TYPE\" AND M.\"METADATAKEY\" = ? AND M.\"METADATAVALUE\" = ?)";

    /** The metadata row index of a value that is not an array element. */
    private static final int WHOLE_VALUE = -1;

    private interface Work<R> {
        R run() throws SQLException;
    }

    private final Connection connection;
    private final MetricRegistry registry;

    public DocumentRepositoryClobImpl(Connection connection, MetricRegistry registry) {
        this.connection = connection;
        this.registry = registry;
    }

    /**
     * The current version of a document, ignoring its state.
     */
    public Optional<Document<String>> find(String type, String documentId) throws SQLException {
        try (Timer.Context ignored = registry.timer("configdb.find").time()) {
            List<Document<String>> found = query(SELECT_DOCUMENTS + " AND I.\"DOCUMENTID\" = ?", type, documentId);
            return found.stream().findFirst();
        }
    }

    /**
     * The documents of a type whose metadata matches every key of the filter: a filter value equals the stored
     * value or one element of a stored array, and a filter array needs each of its elements.
     */
    public List<Document<String>> findByMetadata(String type, JSONObject filter) throws SQLException {
        try (Timer.Context ignored = registry.timer("configdb.query").time()) {
            StringBuilder sql = new StringBuilder(SELECT_DOCUMENTS);
            List<String> params = new ArrayList<>();
            params.add(type);
            if (filter != null) {
                for (String key : filter.keySet()) {
                    Object value = filter.get(key);
                    List<Object> wanted = new ArrayList<>();
                    if (value instanceof JSONArray) {
                        ((JSONArray) value).forEach(wanted::add);
                    } else {
                        wanted.add(value);
                    }
                    for (Object element : wanted) {
                        sql.append(METADATA_MATCH);
                        params.add(key);
                        params.add(JSONObject.valueToString(element));
                    }
                }
            }
            return query(sql.toString(), params.toArray(new String[0]));
        }
    }

    public List<DocumentInfo> list(String type) throws SQLException {
        return listInfo("SELECT \"DOCUMENTID\", \"STATE\" FROM " + DOCUMENTINFO + " I WHERE \"TYPE\" = ?", type);
    }

    /**
     * The documents of a type that the user made, or whose "principalName" metadata names the user.
     */
    public List<DocumentInfo> listForUser(String type, String user) throws SQLException {
        return listInfo("SELECT \"DOCUMENTID\", \"STATE\" FROM " + DOCUMENTINFO + " I WHERE \"TYPE\" = ? AND (\"CREATEDBY\" = ?"
                        + " OR EXISTS (SELECT 1 FROM " + DOCUMENTMETADATA + " M WHERE M.\"DOCUMENTID\" = I.\"DOCUMENTID\""
                        + " AND M.\"TYPE\" = I.\"TYPE\" AND M.\"METADATAKEY\" = 'principalName' AND M.\"METADATAVALUE\" = ?))",
                type, user, JSONObject.valueToString(user));
    }

    /**
     * Stores a document and returns its new version. Without an expected version the document must be new;
     * with one, it must exist at that version. Metadata left null keeps the stored metadata, and a null state
     * keeps the stored state (ACTIVE for a new document).
     */
    public String save(String type, String documentId, String expectedVersion, String state, String content,
                       JSONObject metadata, String principal) throws SQLException {
        try (Timer.Context ignored = registry.timer("configdb.save").time()) {
            return inTransaction(() -> {
                String newVersion = UUID.randomUUID().toString();
                long now = System.currentTimeMillis();
                Optional<String> current = currentVersion(type, documentId);
                if (expectedVersion == null) {
                    if (current.isPresent()) {
                        throw conflict("Document " + type + "/" + documentId + " already exists");
                    }
                    try {
                        update("INSERT INTO " + CURRENTVERSION + " (\"DOCUMENTID\", \"VERSION\", \"TYPE\") VALUES (?, ?, ?)",
                                documentId, newVersion, type);
                    } catch (SQLException e) {
                        if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
                            throw conflict("Document " + type + "/" + documentId + " already exists");
                        }
                        throw e;
                    }
                    insertInfo(type, documentId, state == null ? ACTIVE_STATE : state, now, principal, now, principal);
                    insertContent(type, documentId, newVersion, content, now, principal);
                    writeMetadata(type, documentId, metadata == null ? new JSONObject() : metadata);
                } else {
                    if (!current.isPresent()) {
                        throw notFound(type, documentId);
                    }
                    int changed = update("UPDATE " + CURRENTVERSION + " SET \"VERSION\" = ? WHERE \"DOCUMENTID\" = ? AND \"TYPE\" = ? AND \"VERSION\" = ?",
                            newVersion, documentId, type, expectedVersion);
                    if (changed == 0) {
                        throw conflict("Document " + type + "/" + documentId + " is not at version " + expectedVersion);
                    }
                    update("DELETE FROM " + DOCUMENT + " WHERE \"DOCUMENTID\" = ? AND \"TYPE\" = ?", documentId, type);
                    insertContent(type, documentId, newVersion, content, now, principal);
                    touchInfo(type, documentId, state, now, principal);
                    if (metadata != null) {
                        writeMetadata(type, documentId, metadata);
                    }
                }
                return newVersion;
            });
        }
    }

    /**
     * Replaces a document's metadata, which is not versioned, and returns its (unchanged) current version.
     */
    public String updateMetadata(String type, String documentId, JSONObject metadata, String principal) throws SQLException {
        return inTransaction(() -> {
            String version = currentVersion(type, documentId).orElseThrow(() -> notFound(type, documentId));
            writeMetadata(type, documentId, metadata == null ? new JSONObject() : metadata);
            touchInfo(type, documentId, null, System.currentTimeMillis(), principal);
            return version;
        });
    }

    /**
     * Removes a document; false when there was none.
     */
    public boolean delete(String type, String documentId) throws SQLException {
        return inTransaction(() -> {
            int removed = 0;
            for (String table : new String[] {DOCUMENTMETADATA, DOCUMENT, CURRENTVERSION, DOCUMENTINFO}) {
                removed += update("DELETE FROM " + table + " WHERE \"DOCUMENTID\" = ? AND \"TYPE\" = ?", documentId, type);
            }
            return removed > 0;
        });
    }

    /**
     * Every document of a type in backup form.
     */
    public List<DocumentSet<JSONObject>> getAll(String type) throws SQLException {
        Map<String, DocumentSet<JSONObject>> sets = new LinkedHashMap<>();
        try (PreparedStatement s = prepare("SELECT I.\"DOCUMENTID\", I.\"STATE\", I.\"CREATEDON\", I.\"CREATEDBY\", I.\"MODIFIEDON\","
                + " I.\"MODIFIEDBY\", C.\"VERSION\" FROM " + DOCUMENTINFO + " I JOIN " + CURRENTVERSION + " C"
                + " ON C.\"DOCUMENTID\" = I.\"DOCUMENTID\" AND C.\"TYPE\" = I.\"TYPE\" WHERE I.\"TYPE\" = ?", type);
             ResultSet r = s.executeQuery()) {
            while (r.next()) {
                DocumentSet<JSONObject> set = new DocumentSet<>();
                set.documentId = r.getString(1);
                set.type = type;
                set.state = r.getString(2);
                set.createdOn = getLong(r, 3);
                set.createdBy = r.getString(4);
                set.modifiedOn = getLong(r, 5);
                set.modifiedBy = r.getString(6);
                set.currentVersion = r.getString(7);
                sets.put(set.documentId, set);
            }
        }
        Map<String, JSONObject> metadata = readMetadata(type, null);
        try (PreparedStatement s = prepare("SELECT \"DOCUMENTID\", \"VERSION\", \"DOCUMENTCONTENT\", \"CREATEDON\", \"CREATEDBY\" FROM "
                + DOCUMENT + " WHERE \"TYPE\" = ? ORDER BY \"CREATEDON\"", type);
             ResultSet r = s.executeQuery()) {
            while (r.next()) {
                DocumentSet<JSONObject> set = sets.get(r.getString(1));
                if (set != null) {
                    DocumentSet.Entry<JSONObject> entry = new DocumentSet.Entry<>();
                    entry.content = new JSONObject(r.getString(3));
                    entry.createdOn = getLong(r, 4);
                    entry.createdBy = r.getString(5);
                    set.documents.put(r.getString(2), entry);
                }
            }
        }
        for (DocumentSet<JSONObject> set : sets.values()) {
            set.metadata = metadata.getOrDefault(set.documentId, new JSONObject());
        }
        return new ArrayList<>(sets.values());
    }

    /**
     * Removes every document of a type.
     */
    public void removeAll(String type) throws SQLException {
        inTransaction(() -> {
            for (String table : new String[] {DOCUMENTMETADATA, DOCUMENT, CURRENTVERSION, DOCUMENTINFO}) {
                update("DELETE FROM " + table + " WHERE \"TYPE\" = ?", type);
            }
            return null;
        });
    }

    /**
     * Stores backed-up documents under the type, replacing any stored document with the same id.
     */
    public void putAll(String type, List<DocumentSet<JSONObject>> documentSets) throws SQLException {
        inTransaction(() -> {
            long now = System.currentTimeMillis();
            for (DocumentSet<JSONObject> set : documentSets) {
                if (set.documentId == null || set.documents == null || set.documents.isEmpty()) {
                    continue;
                }
                for (String table : new String[] {DOCUMENTMETADATA, DOCUMENT, CURRENTVERSION, DOCUMENTINFO}) {
                    update("DELETE FROM " + table + " WHERE \"DOCUMENTID\" = ? AND \"TYPE\" = ?", set.documentId, type);
                }
                String version = set.currentVersion;
                for (Map.Entry<String, DocumentSet.Entry<JSONObject>> entry : set.documents.entrySet()) {
                    DocumentSet.Entry<JSONObject> e = entry.getValue();
                    insertContent(type, set.documentId, entry.getKey(), e.content == null ? "{}" : e.content.toString(),
                            e.createdOn == null ? now : e.createdOn, e.createdBy);
                    if (set.currentVersion == null) {
                        version = entry.getKey();
                    }
                }
                update("INSERT INTO " + CURRENTVERSION + " (\"DOCUMENTID\", \"VERSION\", \"TYPE\") VALUES (?, ?, ?)",
                        set.documentId, version, type);
                insertInfo(type, set.documentId, set.state == null ? ACTIVE_STATE : set.state,
                        set.createdOn == null ? now : set.createdOn, set.createdBy,
                        set.modifiedOn == null ? now : set.modifiedOn, set.modifiedBy);
                writeMetadata(type, set.documentId, set.metadata == null ? new JSONObject() : set.metadata);
            }
            return null;
        });
    }

    private List<Document<String>> query(String sql, String... params) throws SQLException {
        List<Document<String>> documents = new ArrayList<>();
        String type = params[0];
        try (PreparedStatement s = prepare(sql, (Object[]) params); ResultSet r = s.executeQuery()) {
            while (r.next()) {
                Document<String> document = new Document<>();
                document.setDocumentInfo(new DocumentInfo(r.getString(1), type, r.getString(2)));
                document.setVersion(r.getString(3));
                document.setDocumentContent(r.getString(4));
                documents.add(document);
            }
        }
        if (!documents.isEmpty()) {
            Map<String, JSONObject> metadata = readMetadata(type, documents.size() == 1 ? documents.get(0).getDocumentInfo().getDocumentId() : null);
            documents.forEach(d -> d.setMetadata(metadata.getOrDefault(d.getDocumentInfo().getDocumentId(), new JSONObject())));
        }
        return documents;
    }

    private List<DocumentInfo> listInfo(String sql, String type, String... more) throws SQLException {
        Object[] params = new Object[more.length + 1];
        params[0] = type;
        System.arraycopy(more, 0, params, 1, more.length);
        List<DocumentInfo> infos = new ArrayList<>();
        try (PreparedStatement s = prepare(sql + " ORDER BY \"CREATEDON\"", params); ResultSet r = s.executeQuery()) {
            while (r.next()) {
                infos.add(new DocumentInfo(r.getString(1), type, r.getString(2)));
            }
        }
        return infos;
    }

    // Metadata of one document, or of every document of the type when documentId is null, keyed by document id.
    private Map<String, JSONObject> readMetadata(String type, String documentId) throws SQLException {
        Map<String, JSONObject> byDocument = new LinkedHashMap<>();
        String sql = "SELECT \"DOCUMENTID\", \"METADATAKEY\", \"METADATAVALUE\", \"METADATAVALUEIDX\" FROM " + DOCUMENTMETADATA
                + " WHERE \"TYPE\" = ?" + (documentId == null ? "" : " AND \"DOCUMENTID\" = ?")
                + " ORDER BY \"DOCUMENTID\", \"METADATAKEY\", \"METADATAVALUEIDX\"";
        try (PreparedStatement s = documentId == null ? prepare(sql, type) : prepare(sql, type, documentId);
             ResultSet r = s.executeQuery()) {
            while (r.next()) {
                JSONObject metadata = byDocument.computeIfAbsent(r.getString(1), id -> new JSONObject());
                String key = r.getString(2);
                Object value = new JSONTokener(r.getString(3)).nextValue();
                if (r.getInt(4) == WHOLE_VALUE) {
                    metadata.put(key, value);
                } else {
                    metadata.append(key, value);
                }
            }
        }
        return byDocument;
    }

    private static Long getLong(ResultSet r, int column) throws SQLException {
        long value = r.getLong(column);
        return r.wasNull() ? null : value;
    }

    private void writeMetadata(String type, String documentId, JSONObject metadata) throws SQLException {
        update("DELETE FROM " + DOCUMENTMETADATA + " WHERE \"DOCUMENTID\" = ? AND \"TYPE\" = ?", documentId, type);
        try (PreparedStatement s = prepare("INSERT INTO " + DOCUMENTMETADATA
                + " (\"DOCUMENTID\", \"TYPE\", \"METADATAKEY\", \"METADATAVALUE\", \"METADATAVALUEIDX\") VALUES (?, ?, ?, ?, ?)")) {
            for (String key : metadata.keySet()) {
                Object value = metadata.opt(key);
                if (value instanceof JSONArray && ((JSONArray) value).length() > 0) {
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.length(); i++) {
                        addMetadataRow(s, documentId, type, key, JSONObject.valueToString(array.opt(i)), i);
                    }
                } else {
                    addMetadataRow(s, documentId, type, key, JSONObject.valueToString(value), WHOLE_VALUE);
                }
            }
            s.executeBatch();
        }
    }

    private static void addMetadataRow(PreparedStatement s, String documentId, String type, String key, String value, int index)
            throws SQLException {
        s.setString(1, documentId);
        s.setString(2, type);
        s.setString(3, key);
        s.setString(4, value);
        s.setInt(5, index);
        s.addBatch();
    }

    private void insertInfo(String type, String documentId, String state, long createdOn, String createdBy,
                            long modifiedOn, String modifiedBy) throws SQLException {
        update("INSERT INTO " + DOCUMENTINFO + " (\"DOCUMENTID\", \"TYPE\", \"STATE\", \"CREATEDON\", \"CREATEDBY\", \"MODIFIEDON\", \"MODIFIEDBY\")"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", documentId, type, state, createdOn, createdBy, modifiedOn, modifiedBy);
    }

    private void touchInfo(String type, String documentId, String state, long now, String principal) throws SQLException {
        if (state != null) {
            update("UPDATE " + DOCUMENTINFO + " SET \"STATE\" = ?, \"MODIFIEDON\" = ?, \"MODIFIEDBY\" = ? WHERE \"DOCUMENTID\" = ? AND \"TYPE\" = ?",
                    state, now, principal, documentId, type);
        } else {
            update("UPDATE " + DOCUMENTINFO + " SET \"MODIFIEDON\" = ?, \"MODIFIEDBY\" = ? WHERE \"DOCUMENTID\" = ? AND \"TYPE\" = ?",
                    now, principal, documentId, type);
        }
    }

    private void insertContent(String type, String documentId, String version, String content, long createdOn,
                               String createdBy) throws SQLException {
        update("INSERT INTO " + DOCUMENT + " (\"DOCUMENTID\", \"VERSION\", \"TYPE\", \"DOCUMENTCONTENT\", \"CREATEDON\", \"CREATEDBY\")"
                + " VALUES (?, ?, ?, ?, ?, ?)", documentId, version, type, content, createdOn, createdBy);
    }

    private Optional<String> currentVersion(String type, String documentId) throws SQLException {
        try (PreparedStatement s = prepare("SELECT \"VERSION\" FROM " + CURRENTVERSION + " WHERE \"DOCUMENTID\" = ? AND \"TYPE\" = ?",
                documentId, type);
             ResultSet r = s.executeQuery()) {
            return r.next() ? Optional.of(r.getString(1)) : Optional.empty();
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement s = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Long) {
                s.setLong(i + 1, (Long) params[i]);
            } else {
                s.setString(i + 1, (String) params[i]);
            }
        }
        return s;
    }

    private int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement s = prepare(sql, params)) {
            return s.executeUpdate();
        }
    }

    private <R> R inTransaction(Work<R> work) throws SQLException {
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            R result = work.run();
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    private static DocumentConflictException conflict(String message) {
        return new DocumentConflictException(message, errorResponse(Response.Status.CONFLICT, "conflict"));
    }

    private static DocumentNotFoundException notFound(String type, String documentId) {
        return new DocumentNotFoundException("Document " + type + "/" + documentId + " not found",
                errorResponse(Response.Status.NOT_FOUND, "not_found"));
    }

    static Response errorResponse(Response.Status status, String reason) {
        return Response.status(status).type("application/json")
                .entity(new JSONObject().put("status", status.getStatusCode()).put("reason", reason).toString()).build();
    }
}
