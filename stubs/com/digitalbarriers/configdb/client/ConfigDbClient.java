// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.client.ConfigDbClient:
// the HTTP + JSON client of the ConfigDb document store (see resource.DocumentResource for the paths), sending the
// caller's JWT as a bearer token. Store errors arrive as the unchecked DocumentException family (404 ->
// DocumentNotFoundException, 409 -> DocumentConflictException); a store that cannot be reached gives Jersey's
// ProcessingException.
package com.digitalbarriers.configdb.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentConflictException;
import com.digitalbarriers.configdb.model.DocumentException;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.digitalbarriers.configdb.model.DocumentNotFoundException;
import com.digitalbarriers.configdb.model.DocumentSet;
import com.digitalbarriers.utils.rest.factories.JacksonObjectMapperFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.glassfish.jersey.client.ClientProperties;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigDbClient<T> {

    public static class SaveResult {
        public DocumentInfo info;
        public String newVersion;
    }

    private static final Client CLIENT = ClientBuilder.newClient()
            .property(ClientProperties.CONNECT_TIMEOUT, 10_000)
            .property(ClientProperties.READ_TIMEOUT, 60_000);

    private static final ObjectMapper MAPPER = JacksonObjectMapperFactory.newObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String urlPrefix;
    private final Class<T> type;

    public ConfigDbClient(String urlPrefix, Class<T> type) {
        this.urlPrefix = urlPrefix;
        this.type = type;
    }

    public SaveResult save(Document<?> document, String jwt) {
        return save(document, null, jwt);
    }

    /**
     * Creates the document when it has no version, else updates it if the store still holds that version.
     * The principal is recorded as the one who made the change (the token's subject when null).
     */
    public SaveResult save(Document<?> document, String principal, String jwt) {
        DocumentInfo info = document.getDocumentInfo();
        WebTarget target = document(info).queryParam("principal", principal);
        return read(send(target, jwt, "PUT", write(document)), SaveResult.class);
    }

    public Document<T> findDocument(DocumentInfo info, String jwt) {
        return read(send(document(info), jwt, "GET", null), documentType(type));
    }

    /**
     * Like findDocument, but only a document in the info's state is found.
     */
    public Document<T> findDocumentByState(DocumentInfo info, String jwt) {
        return read(send(document(info).queryParam("state", info.getState()), jwt, "GET", null), documentType(type));
    }

    public void delete(DocumentInfo info, String jwt) {
        delete(info, null, false, jwt);
    }

    public void delete(DocumentInfo info, String principal, String jwt) {
        delete(info, principal, false, jwt);
    }

    /**
     * Removes the document; with force, a document that is already gone is not an error.
     */
    public void delete(DocumentInfo info, String principal, boolean force, String jwt) {
        WebTarget target = document(info).queryParam("principal", principal);
        if (force) {
            target = target.queryParam("force", true);
        }
        check(send(target, jwt, "DELETE", null)).close();
    }

    public List<Document<T>> listConfigUsingMetadata(String documentType, JSONObject filter, String jwt) {
        return query(documentType, filter, jwt, type);
    }

    public List<DocumentInfo> listConfig(String documentType, String jwt) {
        return read(send(root().path("documents").path(documentType), jwt, "GET", null), new TypeReference<List<DocumentInfo>>() {});
    }

    /**
     * The documents of the type that belong to the user.
     */
    public List<DocumentInfo> listConfigForUser(String documentType, String jwt, String user) {
        WebTarget target = root().path("documents").path(documentType).queryParam("user", user);
        return read(send(target, jwt, "GET", null), new TypeReference<List<DocumentInfo>>() {});
    }

    /**
     * The documents of the type grouped by each encoder their "encoders" metadata names.
     */
    public Map<String, List<Document<T>>> getDocsForEncoders(String documentType, String jwt) {
        Map<String, List<Document<T>>> byEncoder = new LinkedHashMap<>();
        for (Document<T> document : listConfigUsingMetadata(documentType, new JSONObject(), jwt)) {
            JSONArray encoders = document.getMetadata() == null ? null : document.getMetadata().optJSONArray("encoders");
            if (encoders != null) {
                for (int i = 0; i < encoders.length(); i++) {
                    byEncoder.computeIfAbsent(encoders.optString(i), e -> new ArrayList<>()).add(document);
                }
            }
        }
        return byEncoder;
    }

    /**
     * Replaces the document's metadata; the result carries its current version.
     */
    public Optional<SaveResult> updateMetaData(DocumentInfo info, JSONObject metadata, String principal, String jwt) {
        WebTarget target = document(info).path("metadata").queryParam("principal", principal);
        return Optional.of(read(send(target, jwt, "PUT", metadata.toString()), SaveResult.class));
    }

    public List<DocumentSet<JSONObject>> backup(String documentType, String jwt) {
        return read(send(root().path("backup").path(documentType), jwt, "GET", null),
                new TypeReference<List<DocumentSet<JSONObject>>>() {});
    }

    /**
     * Ids of the policies scoped to the principal (domain) with this UUID.
     */
    public List<String> getPolicyDocsForUUID(String jwt, String uuid) {
        List<String> ids = new ArrayList<>();
        for (Document<JSONObject> document : query("policy_config", new JSONObject().put("policyScope", uuid), jwt, JSONObject.class)) {
            ids.add(document.getDocumentInfo().getDocumentId());
        }
        return ids;
    }

    /**
     * Ids of the encoder schedule actions of the domain with this UUID.
     */
    public List<String> getEncoderScheduleActionDocsForDomain(String jwt, String domainUuid) {
        List<String> ids = new ArrayList<>();
        for (Document<JSONObject> document : query("encoder_schedule_action", new JSONObject(), jwt, JSONObject.class)) {
            JSONObject content = document.getDocumentContent();
            if (content != null && domainUuid.equals(content.optString("domain", null))) {
                ids.add(document.getDocumentInfo().getDocumentId());
            }
        }
        return ids;
    }

    private <C> List<Document<C>> query(String documentType, JSONObject filter, String jwt, Class<C> contentType) {
        WebTarget target = root().path("documents").path(documentType).path("query");
        JavaType listType = MAPPER.getTypeFactory().constructCollectionType(List.class, documentType(contentType));
        return read(send(target, jwt, "POST", filter == null ? "{}" : filter.toString()), listType);
    }

    private static JavaType documentType(Class<?> contentType) {
        return MAPPER.getTypeFactory().constructParametricType(Document.class, contentType);
    }

    private WebTarget root() {
        return CLIENT.target(urlPrefix);
    }

    private WebTarget document(DocumentInfo info) {
        return root().path("documents").path(info.getType()).path(info.getDocumentId());
    }

    private static Response send(WebTarget target, String jwt, String method, String body) {
        Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);
        if (jwt != null) {
            request = request.header(HttpHeaders.AUTHORIZATION, "Bearer " + jwt);
        }
        return body == null ? request.method(method) : request.method(method, Entity.json(body));
    }

    private static Response check(Response response) {
        int status = response.getStatus();
        if (status >= 200 && status < 300) {
            return response;
        }
        String body = response.hasEntity() ? response.readEntity(String.class) : "";
        response.close();
        Response copy = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(body).build();
        String message = "ConfigDb request failed with status " + status + ": " + body;
        if (status == Response.Status.NOT_FOUND.getStatusCode()) {
            throw new DocumentNotFoundException(message, copy);
        }
        if (status == Response.Status.CONFLICT.getStatusCode()) {
            throw new DocumentConflictException(message, copy);
        }
        throw new DocumentException(message, copy);
    }

    private static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Document cannot be written as JSON", e);
        }
    }

    private static <R> R read(Response response, Class<R> valueType) {
        return read(response, MAPPER.getTypeFactory().constructType(valueType));
    }

    private static <R> R read(Response response, TypeReference<R> valueType) {
        return read(response, MAPPER.getTypeFactory().constructType(valueType));
    }

    private static <R> R read(Response response, JavaType valueType) {
        String body;
        try {
            body = check(response).readEntity(String.class);
        } finally {
            response.close();
        }
        try {
            return MAPPER.readValue(body, valueType);
        } catch (IOException e) {
            throw new DocumentException("ConfigDb answer cannot be read: " + e.getMessage(),
                    Response.status(Response.Status.BAD_GATEWAY).build());
        }
    }
}
