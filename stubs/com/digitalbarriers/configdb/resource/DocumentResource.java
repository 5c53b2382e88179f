// Part of the stand-in for the maker's ConfigDb library (com.digitalbarriers.configdb): the HTTP surface of the
// document store, as ConfigDbClient calls it. Paths are relative to the mount point (/configdb):
//   GET    documents/{type}[?user=]            infos of the type's documents (or of one user's)
//   POST   documents/{type}/query              documents whose metadata matches the JSON filter body
//   GET    documents/{type}/{id}[?state=]      one document (404 when missing or in another state)
//   PUT    documents/{type}/{id}[?principal=]  save: create (no version) or update at the given version (409)
//   DELETE documents/{type}/{id}[?force=true]  remove (404 when missing, unless forced)
//   PUT    documents/{type}/{id}/metadata      replace the metadata
//   GET    backup/{type}                       every document of the type as DocumentSets
package com.digitalbarriers.configdb.resource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.codahale.metrics.MetricRegistry;
import com.digitalbarriers.configdb.ConfigDbModule;
import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.digitalbarriers.configdb.model.DocumentNotFoundException;
import com.digitalbarriers.configdb.repository.DocumentRepositoryClobImpl;
import com.digitalbarriers.utils.rest.RestErrorException;
import com.digitalbarriers.utils.rest.factories.JacksonObjectMapperFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class DocumentResource {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentResource.class);

    private interface Work<R> {
        R run(DocumentRepositoryClobImpl repository) throws SQLException, IOException;
    }

    private final ObjectMapper mapper = JacksonObjectMapperFactory.newObjectMapper();
    private final ConfigDbModule module;
    private final MetricRegistry registry;

    public DocumentResource(ConfigDbModule module, MetricRegistry registry) {
        this.module = module;
        this.registry = registry;
    }

    @GET
    @Path("documents/{type}")
    public String list(@PathParam("type") String type, @QueryParam("user") String user) {
        return withRepository(repository -> json(user == null ? repository.list(type) : repository.listForUser(type, user)));
    }

    @POST
    @Path("documents/{type}/query")
    @Consumes(MediaType.APPLICATION_JSON)
    public String query(@PathParam("type") String type, String filter) {
        JSONObject metadataFilter = filter == null || filter.trim().isEmpty() ? new JSONObject() : new JSONObject(filter);
        return withRepository(repository -> {
            List<Document<JsonNode>> documents = new ArrayList<>();
            for (Document<String> document : repository.findByMetadata(type, metadataFilter)) {
                documents.add(toJson(document));
            }
            return json(documents);
        });
    }

    @GET
    @Path("documents/{type}/{id}")
    public String find(@PathParam("type") String type, @PathParam("id") String id, @QueryParam("state") String state) {
        return withRepository(repository -> {
            Optional<Document<String>> document = repository.find(type, id)
                    .filter(d -> state == null || state.equals(d.getDocumentInfo().getState()));
            if (!document.isPresent()) {
                throw new DocumentNotFoundException("not found", RestErrorException.build(Response.Status.NOT_FOUND, "not_found").getResponse());
            }
            return json(toJson(document.get()));
        });
    }

    @PUT
    @Path("documents/{type}/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public String save(@PathParam("type") String type, @PathParam("id") String id, @QueryParam("principal") String principal,
                       @Context ContainerRequestContext request, String body) {
        return withRepository(repository -> {
            Document<JsonNode> document = mapper.readValue(body, new TypeReference<Document<JsonNode>>() {});
            String state = document.getDocumentInfo() == null ? null : document.getDocumentInfo().getState();
            String content = mapper.writeValueAsString(document.getDocumentContent());
            String newVersion = repository.save(type, id, document.getVersion(), state, content, document.getMetadata(),
                    principal(principal, request));
            return saveResult(repository, type, id, newVersion);
        });
    }

    @PUT
    @Path("documents/{type}/{id}/metadata")
    @Consumes(MediaType.APPLICATION_JSON)
    public String updateMetadata(@PathParam("type") String type, @PathParam("id") String id, @QueryParam("principal") String principal,
                                 @Context ContainerRequestContext request, String body) {
        return withRepository(repository -> {
            String version = repository.updateMetadata(type, id, new JSONObject(body), principal(principal, request));
            return saveResult(repository, type, id, version);
        });
    }

    @DELETE
    @Path("documents/{type}/{id}")
    public Response delete(@PathParam("type") String type, @PathParam("id") String id, @QueryParam("force") boolean force) {
        boolean removed = withRepository(repository -> repository.delete(type, id));
        if (!removed && !force) {
            throw new DocumentNotFoundException("not found", RestErrorException.build(Response.Status.NOT_FOUND, "not_found").getResponse());
        }
        return Response.noContent().build();
    }

    @GET
    @Path("backup/{type}")
    public String backup(@PathParam("type") String type) {
        return withRepository(repository -> json(repository.getAll(type)));
    }

    private String saveResult(DocumentRepositoryClobImpl repository, String type, String id, String version)
            throws SQLException, IOException {
        ConfigDbClient.SaveResult result = new ConfigDbClient.SaveResult();
        result.info = repository.find(type, id).map(Document::getDocumentInfo).orElse(new DocumentInfo(id, type, null));
        result.newVersion = version;
        return json(result);
    }

    private static String principal(String principal, ContainerRequestContext request) {
        if (principal != null && !principal.isEmpty()) {
            return principal;
        }
        return (String) request.getProperty(BearerTokenFilter.PRINCIPAL_PROPERTY);
    }

    private Document<JsonNode> toJson(Document<String> stored) throws IOException {
        Document<JsonNode> document = new Document<>();
        document.setDocumentInfo(stored.getDocumentInfo());
        document.setVersion(stored.getVersion());
        document.setMetadata(stored.getMetadata());
        document.setDocumentContent(mapper.readTree(stored.getDocumentContent()));
        return document;
    }

    private String json(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }

    private <R> R withRepository(Work<R> work) {
        try (Connection connection = module.getConnection()) {
            return work.run(new DocumentRepositoryClobImpl(connection, registry));
        } catch (IOException e) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_document", e);
        } catch (SQLException e) {
            LOG.warn("ConfigDb database error", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "database_error", e);
        }
    }
}
