/*
 * Serves the server's access log over REST, either as a JSON array streamed page by page or as a
 * CSV download fetched in two steps. Every query path first runs permissionCheck, which needs
 * SYSTEM_ALERTS on the named users or encoders, or on SYSTEM when none are named. The /csv-request
 * step packs the query parameters and a one-time token into a JWT whose subject is CSV_REQUEST.
 * The /csv step, marked @NoJWTAuth, accepts that JWT as a query parameter, checks its subject and
 * spends the token, then streams CSV. Both output paths build their AccessLogQuery through
 * buildAccessLogQuery and read entries from AccessLogDAO.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.domain.AccessLogQuery;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.dao.AccessLogDAO;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.filters.NoJWTAuth;
import com.fennoza.server.webservices.rest.service.OneTimeTokenService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

/**
 * Request scoped, so a new instance and its constructor side effect exist for each request.
 */
@RequestScoped
public class AccessLogResource {

    /**
     * Both providers are resolved through get() at each check, not held as instances.
     */
    private final Provider<PrincipalManagementProvider> principalManagementProvider;
    private final Provider<AccessControlProvider> accessControlProvider;

    /**
     * Used as the JWT subject when the CSV request token is made, and compared on /csv, so a JWT
     * with any other subject is rejected there.
     */
    public static final String CSV_REQUEST = "&csv-request&";

    /**
     * 30 * 1000 milliseconds, i.e. 30 seconds.
     */
    protected static long RESPONSE_TIMEOUT = (long)(30 * 1000);

  /**
   * Sets the "target_principal" request property to SYSTEM for each request this resource serves,
   * before any resource method runs.
   */
  @Inject
    public AccessLogResource(Provider<PrincipalManagementProvider> principalManagementProvider, Provider<AccessControlProvider> accessControlProvider, ContainerRequestContext context) {
        this.principalManagementProvider = principalManagementProvider;
        this.accessControlProvider = accessControlProvider;
        context.setProperty("target_principal", RBACPrincipal.SYSTEM);
    }

    /**
     * The three string parameters must be present but may be empty. Missing numeric parameters
     * arrive as 0 under JAX-RS rules for primitives. The permission check runs before the stream
     * is built, so a denial yields 403 with no body. The DAO query itself runs only when the
     * entity is written.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response serverAccessLog(
            @Context AccessLogDAO dao,
            @Context SecurityContext securityContext,

            //Query parameters ----------------
            // Username of connecting client
            @QueryParam("user_name")String userName,
            // Name or UUID of requested device
            @QueryParam("encoder")String encoder,
            // Name of the access log action to filter by
            @QueryParam("filter")String filter,
            // Start of the time range
            @QueryParam("start_ts")long startTs,
            // End of the time range
            @QueryParam("end_ts")long endTs,
            // Maximum number of results, no limit if not positive
            @QueryParam("max_result_count")int maxResultCount) {
        // Only null is rejected here; empty strings pass and mean "no filter" further on.
        if(userName == null || encoder == null || filter == null)
            throw new WebApplicationException(Response.Status.BAD_REQUEST);

        RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();
        permissionCheck(userName, encoder, user);

        // The lambda captures the request's DAO and parameters; nothing is queried until Jersey
        // writes the response.
        StreamingOutput stream = os -> queryAndwriteJson(os, dao, userName, encoder, filter, startTs,endTs, maxResultCount);
        return Response.ok(stream).build();
    }

    /**
     * A username list takes precedence: if user_name is non-blank the encoder list is not checked
     * at all. Example: user_name="" and encoder="cam1,cam2" checks cam1 and cam2. If both are
     * blank, the caller needs SYSTEM_ALERTS on SYSTEM itself.
     */
    private void permissionCheck(String userName, String encoder, RBACPrincipal user) {
        boolean hasUsername = !StringUtils.isBlank(userName);
        boolean hasEncoder = !StringUtils.isBlank(encoder);

        if (!hasUsername && !hasEncoder) {
            if (!accessControlProvider.get().hasAllPermissions(user, RBACPrincipal.SYSTEM, PermissionType.SYSTEM_ALERTS)) {
                throwPremissionDenied();
            }
            return;
        }

        if (hasUsername) {
            checkPrincipalNameList(userName, user);
        } else {
            checkPrincipalNameList(encoder, user);
        }
    }

    /**
     * Splits on commas and trims each name, so "alice, bob" checks "alice" and "bob". A name that
     * no principal matches falls back to needing the permission on SYSTEM. The first name that is
     * denied throws, and later names are not checked.
     */
    private void checkPrincipalNameList(String principalNames, RBACPrincipal user) {
        for (String name : principalNames.split(",")) {
            boolean permitted = principalManagementProvider.get().getPrincipal(name.trim())
                    .map(target -> accessControlProvider.get().hasAllPermissions(user, target, PermissionType.SYSTEM_ALERTS))
                    .orElseGet(() -> accessControlProvider.get().hasAllPermissions(user, RBACPrincipal.SYSTEM, PermissionType.SYSTEM_ALERTS));
            if (!permitted) {
                throwPremissionDenied();
            }
        }
    }

    /**
     * Throws rather than returns, giving a 403 whose body carries "permission_required" and the
     * SYSTEM_ALERTS tag.
     */
    private void throwPremissionDenied() {
        throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_required", Collections.singleton(PermissionType.SYSTEM_ALERTS.getTag()));
    }

    /**
     * Writes one JSON array by fetching pages from the DAO and splicing each page's items in. The
     * same column definitions as the CSV path map AccessLogInfo fields by index. TIMESTAMP and
     * DATETIME both read field 1, the latter formatted.
     */
    public void queryAndwriteJson(OutputStream outputStream, AccessLogDAO dao, String userName, String encoder, String filter, long startTs, long endTs, int maxResultCount)
    {
        // OutputStreamWriter here uses the platform default charset. The writer is flushed after
        // each page so output reaches the client as it is produced.
        Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        LogInfoJsonExporter exporter = new LogInfoJsonExporter(
                new LogInfoCsvExporter.LogInfoColumnDefinition("TIMESTAMP", 1),
                new LogInfoCsvExporter.LogInfoColumnDefinition("DATETIME", 1, LogInfoCsvExporter.BASIC_TIMESTAMP_FORMATTER),
                new LogInfoCsvExporter.LogInfoColumnDefinition("USERNAME", 2), // Username
                new LogInfoCsvExporter.LogInfoColumnDefinition("USERSOURCE", 3),
                new LogInfoCsvExporter.LogInfoColumnDefinition("USERAPP", 4),
                new LogInfoCsvExporter.LogInfoColumnDefinition("ACTION", 5), // Action performed on server
                new LogInfoCsvExporter.LogInfoColumnDefinition("ACTIONOBJ", 6),
                new LogInfoCsvExporter.LogInfoColumnDefinition("ACTIONDEST", 7)
                );

        try {
            int p = 0;
            AccessLogQuery query;
            int total = 0;

            // A positive maxResultCount caps the total, and a zero or negative one means no cap.
            final int maxTotal = maxResultCount > 0 ? maxResultCount : Integer.MAX_VALUE;
            // Pages are at most 5000 entries. Example: 200 gives pageSize 200 and one page. 0
            // gives pageSize 5000 and pages until a short one. 12000 gives pageSize 5000, and the
            // loop stops after page 2, whose total of 15000 is the first to reach 12000.
            final int pageSize = maxResultCount > 0 && maxResultCount <= 5000 ? maxResultCount : 5000;

            writer.write("[");
            do {
                query = buildAccessLogQuery(userName, filter ,encoder, startTs, endTs, p++, pageSize);
                // The DAO fills the results into the query object, and the next lines read them
                // back from it.
                dao.getLogEntries(query);
                total += query.getResults().size();

                String text = exporter.toJson(query.getResults()).toString();

                // Strip the page's enclosing brackets so all pages form one JSON array
                if (text.length() > 2) {
                    // p was already incremented when the query was built, so p > 1 means an
                    // earlier page exists. An empty page always ends the loop, so only the first
                    // page can be skipped here, and a comma never follows nothing.
                    if (p > 1) {
                        writer.write(",");
                    }
                    writer.write(text.substring(1, text.length() - 1));
                    writer.flush();
                }
            } while (query.getResults().size() == pageSize && total < maxTotal);
            writer.write("]");
            writer.flush();
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Error creating csv access log", e);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The csv content can be retrieved with a GET request to the /csv endpoint using the response JWT as the request parameter.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/csv-request")
    public Map<String,String> csvServerAccessLog(
            @Context JWTManager jwtManager,
            @Context SecurityContext securityContext,
            @Context OneTimeTokenService oneTimeTokenService,

            //Query parameters ----------------
            // Username of connecting client
            @QueryParam("user_name")String userName,
            // Name or UUID of requested device
            @QueryParam("encoder")String encoder,
            // Name of the access log action to filter by
            @QueryParam("filter")String filter,
            // Start of the time range
            @QueryParam("start_ts")long startTs,
            // End of the time range
            @QueryParam("end_ts")long endTs,
            // Maximum number of results, no limit if not positive
            @QueryParam("max_result_count")int maxResultCount) {
        if(userName == null || encoder == null || filter == null)
            throw new BadRequestException("Missing request parameters.");

        // Permission is checked here, at token issue, because the /csv step does not repeat it.
        final RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();
        permissionCheck(userName, encoder, user);

        // The one-time token expires 30 minutes from now, as epoch seconds in UTC.
        final long expirationTimeStamp = Clock.systemUTC().instant().plus(30, ChronoUnit.MINUTES).getEpochSecond();
        Map<String,Object> resultParams = new HashMap<>();
        resultParams.put("requester", user.getName());
        resultParams.put("user_name", userName);
        resultParams.put("encoder", encoder);
        resultParams.put("filter", filter);
        resultParams.put("start_ts", startTs);
        resultParams.put("end_ts", endTs);
        resultParams.put("max_result_count", maxResultCount);
        // The "ACCESS_LOG" tag must match the one passed to useToken on /csv.
        resultParams.put("ott", oneTimeTokenService.createToken("ACCESS_LOG", user, expirationTimeStamp));

        // Signs the parameters with subject CSV_REQUEST and passes 60f * 0.5f, i.e. 30, as the
        // lifetime argument.
        String csvRequestToken = jwtManager.createJWTFromClaims(resultParams, CSV_REQUEST, 60f * 0.5f );
        return Collections.singletonMap("request", csvRequestToken);
    }

    /**
     * Downloads the access log using the previous request token from /csv-request
     */
    @GET
    @Produces("application/octet-stream")
    @Path("/csv")
    @NoJWTAuth
    public Response csvServerAccessLog(
            @Context AccessLogDAO dao,
            @Context JWTManager jwt,
            @Context OneTimeTokenService oneTimeTokenService,

            //Query parameters ----------------
            @QueryParam("request")String requestToken
        ) {

        // A blank token fails fast with 400 before any JWT parsing.
        if(StringUtils.isBlank(requestToken)) throw RestErrorException.build(Response.Status.BAD_REQUEST, "no_request_token");
        final JwtClaims claims = jwt.getClaims(requestToken);

        try {
            // The conditions short-circuit left to right. useToken is reached only after the
            // claims exist, the subject matches and an "ott" claim is present, and its false
            // result rejects with 401.
            if (claims == null || !StringUtils.equals(claims.getSubject(), CSV_REQUEST)
                    || !claims.hasClaim("ott")
                    || !oneTimeTokenService.useToken("ACCESS_LOG", UUID.fromString(claims.getClaimValueAsString("ott")))) {
                throw new WebApplicationException("token_validation_failed", Response.Status.UNAUTHORIZED);
            }

            String userName = claims.getClaimValueAsString("user_name");
            String encoder = claims.getClaimValueAsString("encoder");
            String filter = claims.getClaimValueAsString("filter");
            // Numeric claims are read back as Long. max_result_count was stored as an int, so it
            // is read as Long and narrowed.
            long startTs = claims.getClaimValue("start_ts", Long.class);
            long endTs = claims.getClaimValue("end_ts", Long.class);
            int maxResultCount = claims.getClaimValue("max_result_count", Long.class).intValue();

            StreamingOutput stream = os -> queryAndwriteCsv(os, dao, userName, encoder, filter, startTs, endTs, maxResultCount);

            ContentDisposition contentDisposition = ContentDisposition
                    .type("attachment")
                    .fileName("access-log.csv")
                    .build();

            // Served as an attachment named access-log.csv with a text/csv type.
            return Response
                    .ok(stream, "text/csv; charset=US-ASCII; headers=present")
                    .header("Content-Disposition", contentDisposition)
                    .build();
        } catch (MalformedClaimException e) {
            // Claims of the wrong type map to 400, unlike the 401 given for a failed token check.
            throw new WebApplicationException("token_validation_failed", e, Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Writes the CSV header, then streams each entry as a row through a DAO callback in a single
     * query, page 0. maxResultCount is passed through as the page size without the 5000 clamp the
     * JSON path applies.
     */
    public void queryAndwriteCsv(OutputStream outputStream, AccessLogDAO dao, String userName, String encoder, String filter, long startTs, long endTs, int maxResultCount)
    {
        Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        LogInfoCsvExporter exporter = new LogInfoCsvExporter(
                new LogInfoCsvExporter.LogInfoColumnDefinition("TIMESTAMP", 1),
                new LogInfoCsvExporter.LogInfoColumnDefinition("DATETIME", 1, LogInfoCsvExporter.BASIC_TIMESTAMP_FORMATTER),
                new LogInfoCsvExporter.LogInfoColumnDefinition("USERNAME", 2), // Username
                new LogInfoCsvExporter.LogInfoColumnDefinition("USERSOURCE", 3),
                new LogInfoCsvExporter.LogInfoColumnDefinition("USERAPP", 4),
                new LogInfoCsvExporter.LogInfoColumnDefinition("ACTION", 5), // Action performed on server
                new LogInfoCsvExporter.LogInfoColumnDefinition("ACTIONOBJ", 6),
                new LogInfoCsvExporter.LogInfoColumnDefinition("ACTIONDEST", 7)
        );

        try {
            writer.write(exporter.getCsvHeader());
            writer.flush();

            // Consumer cannot throw checked exceptions, so an IOException is logged and rethrown
            // as a 500. Each row is flushed as soon as it is written.
            Consumer<AccessLogInfo> callback = (info) -> {
                try {
                    writer.write(exporter.getCsvContent(info));
                    writer.flush();
                }
                catch(IOException ioe) {
                    Slf4jLoggerManager.getSystemLogger().warn("Error writing csv access log", ioe);
                    throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
                }
            };

            AccessLogQuery query = buildAccessLogQuery(userName, filter ,encoder, startTs, endTs, 0, maxResultCount);
            dao.getLogEntries(query, callback);
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Error creating csv access log", e);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Callers pass filter as action and encoder as actionObject. A non-empty action must exactly
     * match an AccessLogAction constant name, such as "LOGIN_FAIL". Any other value gives a 400.
     */
    private AccessLogQuery buildAccessLogQuery(String userName, String action,
            String actionObject, long startTs, long endTs, int pageNo, int pageSize) {

        final AccessLogQuery query = new AccessLogQuery();
        query.setPageNo(pageNo);
        query.setResultsPerPage(pageSize);
        final AccessLogInfo paramInfo = new AccessLogInfo();
        if (!action.isEmpty()) {
            try {
                AccessLogInfo.AccessLogAction actionEnum = AccessLogInfo.AccessLogAction.valueOf(action);
                if (actionEnum != null) {
                    paramInfo.setAction(actionEnum);
                }
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Invalid filter value.");
            }
        }

        // For these actions the action object is searched as the username
        switch (paramInfo.getAction()) {
            // For these actions the encoder value stands in for the username only when user_name
            // is empty. Either way the action object is dropped. Example: filter LOGIN_FAIL,
            // user_name "" and encoder "bob" query username "bob" with no action object.
            case LOGIN_FAIL:
            case CONNECT_ENCODER:
            case DISCONNECT_ENCODER:
                if (userName.length() == 0 && actionObject.length() > 0) {
                    userName = actionObject;
                }
                actionObject = null;
        }

        // Empty values are left unset, so they do not narrow the query.
        if (userName != null && !userName.isEmpty()) {
            paramInfo.setUsername(userName);
        }
        if (actionObject != null && !actionObject.isEmpty()) {
            paramInfo.setActionObject(actionObject);
        }

        // The range is passed through unchanged, including 0 when start_ts or end_ts was absent.
        query.setTimeRange(startTs, endTs);

        query.setQueryParams(paramInfo);
        return query;
    }
}
