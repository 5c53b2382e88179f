/*
 * Sends HTTP requests to two services whose base URLs come from the cams_url_prefix and
 * messaging_server_url_prefix configuration properties, and carries a signed token in a
 * Current-JWT cookie. processRequest and buildSSE use the single client made by the constructor
 * and target the first URL. sendToMessagingServer targets the second URL with a client it builds
 * and closes itself. Paths for the first two pass through normalizePath, while the messaging path
 * is used as given.
 */
package com.fennoza.server.cams;

import com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider;
import com.digitalbarriers.utils.security.JWTCache;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.webservices.rest.util.UserAgentFilter;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.tuple.Tuple2;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.media.sse.SseFeature;

public class CamsRestClient {

    /**
     * Used in milliseconds for both the connect and read timeouts in processRequest, so each gets
     * 30 seconds; buildSSE and sendToMessagingServer set no timeout.
     */
    private static final int CAMS_HTTP_REQUEST_TIMEOUT = 30000;

    private final String m_cams_url_prefix;
    private final String ms_url_prefix;
    private final CamsPermissions m_cams_permissions;
    private final JWTManager m_jwt_manager;
    private final JWTCache m_jwt_cache;
    private final Client m_client;

    public CamsRestClient(CamsPermissions permissions, JWTManager jwt_manager) {
        m_jwt_manager = jwt_manager;
        m_cams_url_prefix = Configuration.getProperty("cams_url_prefix");
        ms_url_prefix = Configuration.getProperty("messaging_server_url_prefix");
        m_cams_permissions = permissions;
        m_jwt_cache = new JWTCache(m_jwt_manager);
        m_client = buildClient();
    }

    private Client buildClient(){
        // A new Client is built on every call. The constructor builds the one shared by
        // processRequest and buildSSE; sendToMessagingServer closes the one it builds.
        Client client = ClientBuilder.newClient();
        client.register(UserAgentFilter.class);
        // Boolean.valueOf gives false for a missing property, so request logging is on only when
        // debug.camsclient is set to true, in any letter case.
        boolean debugCamsClient = Boolean.valueOf(System.getProperty("debug.camsclient"));
        if (debugCamsClient) {
            // Add the logging filter for debugging
            client.register(new LoggingFilter(Logger.getAnonymousLogger(), true));
        }
        client.register(JacksonObjectMapperProvider.class);
        client.register(SseFeature.class);

        return client;
    }


    /**
     * Returns an unsent builder for a server-sent event stream; the caller performs the request,
     * as SSEClientLoop does with get. The token is signed afresh on each call for the fixed
     * subject SYSTEM with no extra claims, so each reconnect carries a new one.
     */
    public Invocation.Builder buildSSE(String path){
        Client client = m_client;

        path = normalizePath(path);
        WebTarget target = client.target(m_cams_url_prefix).path(path);
        Invocation.Builder messageRequest = target.request(SseFeature.SERVER_SENT_EVENTS_TYPE);

        // Build request and return
        String subject = "SYSTEM";
        Map<String, Object> claims = m_cams_permissions.createCamsPermissions(new HashMap<>(), subject);
        String jwt = m_jwt_manager.createJWTFromClaims(claims, subject, 15.0F);

        messageRequest.cookie("Current-JWT", jwt);
        return messageRequest;
    }

    /**
     * Sends one request that accepts JSON and returns the raw Response for the caller to read and
     * close. Each query key is added with all its values, so a key holding a and b yields two
     * parameters of that name. A target that is not blank becomes the jwt_target claim. Any method
     * other than GET, PUT, POST or DELETE throws IllegalArgumentException before sending, and
     * payload is ignored for GET and DELETE.
     */
    public Response processRequest(String method, String path, Multimap<String, Object> queryParameters, Entity<?> payload, String subject, String target) {
        path = normalizePath(path);
        Client client = m_client;
        WebTarget webTarget = client.target(m_cams_url_prefix).path(path);

        if (queryParameters != null) {
            for (String key : queryParameters.keySet()) {
                webTarget = webTarget.queryParam(key, queryParameters.get(key).toArray());
            }
        }
        // Set a timeout for the request.
        webTarget.property(ClientProperties.CONNECT_TIMEOUT, CAMS_HTTP_REQUEST_TIMEOUT);
        webTarget.property(ClientProperties.READ_TIMEOUT, CAMS_HTTP_REQUEST_TIMEOUT);

        Map<String, Object> extraClaims = new HashMap<>();
        if(StringUtils.isNotBlank(target)) {
            extraClaims.put("jwt_target", target);
        }


        // Use the JWT cache to avoid creating new JWTs on every request
        String jwt = m_jwt_cache.get(subject, () -> m_cams_permissions.createCamsPermissions(extraClaims, subject), 15L);

        Invocation.Builder request = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        request.cookie("Current-JWT", jwt);

        Response result;
        switch (method) {
            case "GET":
                result = request.get();
                break;
            case "PUT":
                result = request.put(payload);
                break;
            case "POST":
                result = request.post(payload);
                break;
            case "DELETE":
                result = request.delete();
                break;
            default:
                throw new IllegalArgumentException("unknown method" + method);
        }
        return result;
    }

    /**
     * Calls the general overload with an untyped response form and keeps only the status, dropping
     * any body.
     */
    public <M> Response.StatusType sendToMessagingServer(String method, String path, M payload) {
        return this.<M, Object> sendToMessagingServer(method, path, payload, new GenericType<Object>() {
        }).left;
    }

    /**
     * Returns the status together with the body read as responseForm when there is one, or with an
     * empty Optional when there is not. Any failure, including an unsupported method, is logged
     * and not thrown; if no response arrived, the status is 500 Internal Server Error. A received
     * response and the per-call client are closed in finally blocks.
     */
    public <M, R> Tuple2<Response.StatusType, Optional<R>> sendToMessagingServer(String method, String path, M payload, GenericType<R> responseForm) {

        Client client = buildClient();
        Response response = null;

        try {

            String subject = "SYSTEM";
            Map<String, Object> claims = m_cams_permissions.createCamsPermissions(new HashMap<>(), subject);
            String jwt = m_jwt_manager.createJWTFromClaims(claims, subject, 15.0F);

            WebTarget target = client.target(ms_url_prefix).path(path);
            Invocation.Builder messageRequest = target.request(MediaType.APPLICATION_JSON_TYPE);
            messageRequest.cookie("Current-JWT", jwt);

            
            // Only PUT and POST are supported
            switch (method) {
                case "PUT":
                    response = messageRequest.put(Entity.entity(payload, MediaType.APPLICATION_JSON_TYPE));
                    break;
                case "POST":
                    response = messageRequest.post(Entity.entity(payload, MediaType.APPLICATION_JSON_TYPE));
                    break;
                default:
                    throw new IllegalArgumentException("unknown or unsupported method" + method);
            }

            try {
                if (response.hasEntity()) {
                    R responsePayload = response.readEntity(responseForm);
                    // The status is read before the finally block closes the response, and a null
                    // payload becomes an empty Optional.
                    return new Tuple2(response.getStatusInfo(), Optional.ofNullable(responsePayload));
                }
            } finally {
                response.close();
            }

        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to send message to messaging server.", e);
        } finally {
            client.close();
        }

        // Reached when there was no body or an exception was caught. A status already received is
        // kept, so a 204 reply returns 204 with no payload.
        Response.StatusType statusToReturn = (response != null) ? response.getStatusInfo() : Response.Status.INTERNAL_SERVER_ERROR;
        return new Tuple2<>(statusToReturn, Optional.empty());
    }


    /**
     * Throws IllegalStateException on null and adds a missing leading slash, so cameras becomes
     * /cameras while /cameras stays unchanged.
     */
    private String normalizePath(String path){
        if(path == null) {
            throw new IllegalStateException ("Path cannot be null");
        }

        if(! path.startsWith("/")) {
            path = "/" + path;
        }

        return path;
    }
}
