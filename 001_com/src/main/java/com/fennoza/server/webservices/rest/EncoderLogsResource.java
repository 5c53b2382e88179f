package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.domain.EncoderStatusQuery;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.data.EncoderEventData;
import com.fennoza.server.data.model.dao.EncoderEventsDAO;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.filters.NoJWTAuth;
import com.fennoza.server.webservices.rest.model.encoder.EncoderAccessLogEntry;
import com.fennoza.server.webservices.rest.service.OneTimeTokenService;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

import static com.fennoza.protocol.security.access_control.Permission.PermissionType.MONITOR_ENCODERS;

/**
 * One instance per request, so the injected request, DAO and mapper fields belong to the current
 * call only.
 */
@RequestScoped
public class EncoderLogsResource {
    private static final String ENCODER_LOG_NAME = "encoder_log";
    // subject name used to identify csv request claims
    public static final String CSV_REQUEST = "&csv-request&";
    protected static long RESPONSE_TIMEOUT = 30000;

    private final Provider<PrincipalManagementProvider> principalManagementProvider;
    private final Provider<AccessControlProvider> accessControlProvider;

    @Context
    private HttpServletRequest request;

    @Context
    ObjectMapper mapper;

    @Context
    EncoderEventsDAO encoderEventsDAO;

    public EncoderLogsResource(
            @Context final Provider<PrincipalManagementProvider> principalManagementProvider,
            @Context final Provider<AccessControlProvider> accessControlProvider,
            @Context final ObjectMapper mapper,
            @Context final EncoderEventsDAO encoderEventsDAO,
            @Context final HttpServletRequest request) {
        this.principalManagementProvider = principalManagementProvider;
        this.accessControlProvider = accessControlProvider;
        this.mapper = mapper;
        this.encoderEventsDAO = encoderEventsDAO;
        this.request = request;
    }

    /**
     * Check for the MONITOR_ENCODERS Permissions
     *
     * @param encoderId Identifies the encoder for which the permissions will be checked
     * @return RBACPrincipal corresponding to the requested encoderId
     */
    private RBACPrincipal permissionCheck(final SecurityContext securityContext, String encoderId) {
        // A missing encoder, an unknown encoder and a denied permission all give the same 403
        // "no_permissions", so the response does not reveal whether the encoder exists.
        if (encoderId == null) {
            throw RestErrorException.build(Status.FORBIDDEN, "no_permissions");
        }

        // get our principal, as well as the principal for the encoder we're monitoring
        RBACPrincipal requester = (RBACPrincipal) securityContext.getUserPrincipal();
        RBACPrincipal encoderPrincipal = principalManagementProvider.get()
                .getPrincipal(encoderId)
                .orElseThrow(() -> RestErrorException.build(Status.FORBIDDEN, "no_permissions"));


        List<PermissionType> requiredPermissions = Arrays.asList(MONITOR_ENCODERS);
        if (!accessControlProvider.get().hasAllPermissions(
                requester, encoderPrincipal, requiredPermissions)) {
            // Only the denied case is audited, and the entry is written before the 403 is thrown.
            AuditLog.log(AuditLogType.PERMISSION_DENIED,
                    new PermissionDeniedMetaData(
                            requester.getName(),
                            new String[]{encoderPrincipal.getName()},
                            new String[]{MONITOR_ENCODERS.getTag()},
                            new RestAPIRequestMetaData(
                                    Optional.ofNullable(this.request))));

            throw RestErrorException.build(Status.FORBIDDEN, "no_permissions");
        }

        return encoderPrincipal;
    }

    /**
     * Fetches encoder event logs
     *
     * @param eventType   Type of event, {@link EncoderLogUtils#SUPPORTED_EVENT_TYPES is used}
     * @param startTs     Start time in unix time
     * @param endTs       End time in unix time
     * @param resultLimit Max number of results to produce. Leave 0 for unlimited
     * @return Response containing data of encoder event logs. This data will be of content type JSON
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @SuppressWarnings("RestParamTypeInspection")
    public Response encoderLog(@Context final SecurityContext securityContext,
                               @QueryParam("encoder") String encoderId,
                               @QueryParam("filter") String eventType,
                               @QueryParam("start_ts") long startTs,
                               @QueryParam("end_ts") long endTs,
                               @DefaultValue("0") @QueryParam("max_result_count") int resultLimit) {
        // A negative limit is rejected here, although queryAndwriteJson itself would treat it as
        // unlimited.
        if (encoderId == null || eventType == null || resultLimit < 0) {
            throw new WebApplicationException(Status.BAD_REQUEST);
        }

        RBACPrincipal requestedEncoder = permissionCheck(securityContext, encoderId);

        // The query does not run in this method. It runs only when the response body is written,
        // so errors raised there surface while streaming, not as a failed call here.
        StreamingOutput streamedJsonValue = output -> queryAndwriteJson(output,
                requestedEncoder, eventType, startTs, endTs, resultLimit);

        return Response.ok(streamedJsonValue).build();
    }

    /**
     * Prepare and stream the json to be returned in the response
     *
     * @param output          The output stream to write to
     * @param requestedEncoder The encoder to retrieve events from
     * @param eventType       Type of event, {@link EncoderLogUtils#SUPPORTED_EVENT_TYPES is used}
     * @param startTs         Start time in unix time
     * @param endTs           End time in unix time
     * @param resultLimit     Max number of results to produce. 0 or negative for unlimited
     */
    public void queryAndwriteJson(OutputStream output, RBACPrincipal requestedEncoder,
                                  String eventType, long startTs, long endTs, int resultLimit) {
        Writer jsonWriter = new BufferedWriter(new OutputStreamWriter(output));

        try {

            // Worked values: resultLimit 0 gives totalLimit Integer.MAX_VALUE and pageLimit 5000.
            // resultLimit 300 gives 300 and 300. resultLimit 12000 gives 12000 and 5000.
            final int totalLimit = resultLimit > 0 ? resultLimit : Integer.MAX_VALUE;
            final int pageLimit = resultLimit > 0 && resultLimit <= 5000 ? resultLimit : 5000;

            EncoderStatusQuery encoderEventsQuery;
            List<EncoderEventData> eventsPage;
            int page = 0;
            int resultTotal = 0;
            int entriesWritten = 0;

            jsonWriter.write("[");

            // Paging stops when a page comes back shorter than pageLimit, or once the running
            // total reaches totalLimit. The check is made only after a whole page has been
            // written.
            do {
                encoderEventsQuery = buildStatusQuery(
                        requestedEncoder, eventType, startTs, endTs, page++, pageLimit);

                encoderEventsQuery = encoderEventsDAO.getEvents(encoderEventsQuery,
                        requestedEncoder);

                eventsPage = encoderEventsQuery.getEncoderStatus();
                List<EncoderLogInfo> normalized = EncoderLogInfo.normalize(
                        requestedEncoder.getName(), eventsPage);

                resultTotal += eventsPage.size();

                // Each entry of every page is written as an element of a single JSON array, with
                // a comma between consecutive entries.
                for (EncoderLogInfo info : normalized) {
                    if (entriesWritten++ > 0) {
                        jsonWriter.write(",");
                    }
                    jsonWriter.write(mapper.writeValueAsString(new EncoderAccessLogEntry(info)));
                }
                // Flushing after each page sends rows to the client as they are fetched instead of
                // holding the whole result in memory.
                jsonWriter.flush();
            } while (eventsPage.size() == pageLimit && resultTotal < totalLimit);

            jsonWriter.write("]");
            jsonWriter.flush();
        } catch (Exception e) {
            // Do not leak any exceptions. A logger report is sufficient as a reference related to the request failure
            Slf4jLoggerManager.getSystemLogger().error("Error creating csv access log", e);
            throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/csv-request")
    @SuppressWarnings("RestParamTypeInspection")
    public Map<String, String> csvEncoderLogRequest(@Context final SecurityContext securityContext,
                                                    @Context final OneTimeTokenService ottService,
                                                    @Context final JWTManager jwtManager,
                                                    @QueryParam("encoder") final String encoderId,
                                                    @QueryParam("filter") final String eventType,
                                                    @QueryParam("start_ts") final long startTs,
                                                    @QueryParam("end_ts") final long endTs,
                                                    @DefaultValue("0") @QueryParam("max_result_count") final int resultLimit) {

        if (encoderId == null || eventType == null) {
            throw new BadRequestException("Missing request parameters.");
        }

        // make sure the requester has permissions for the given encoder
        permissionCheck(securityContext, encoderId);

        // The same principal is named in the "requester" claim and owns the one-time token issued
        // below.
        RBACPrincipal principal = (RBACPrincipal) securityContext.getUserPrincipal();
        // the returned JWT will be valid for 30 minutes, and its one-time token can be used
        // only once during its validity.
        long validUntil = Clock.systemUTC().instant().plus(30L, ChronoUnit.MINUTES)
                .getEpochSecond();

        // The token carries the whole query, because the /csv endpoint has no JWT auth and
        // rebuilds the query from these claims alone. The numeric claims are read back there as
        // Long.
        Map<String, Object> jwtClaims = new HashMap<>();
        jwtClaims.put("requester", principal.getName());
        jwtClaims.put("encoder", encoderId);
        jwtClaims.put("filter", eventType);
        jwtClaims.put("start_ts", startTs);
        jwtClaims.put("end_ts", endTs);
        jwtClaims.put("max_result_count", resultLimit);
        // The one-time token is consumed on first use at /csv, so each issued request JWT can
        // download the CSV at most once.
        jwtClaims.put("ott", ottService.createToken("ENCODER_LOG", principal, validUntil));

        return Collections.singletonMap("request", jwtManager.createJWTFromClaims(
                jwtClaims, CSV_REQUEST, 30.0F));
    }

    /**
     * Will deliver a CSV document containing the encoder log
     */
    @GET
    @Produces({"application/octet-stream"})
    @Path("/csv")
    @NoJWTAuth
    public Response csvEncoderLog(@Context final EncoderEventsDAO encoderEventsDAO,
                                  @Context final JWTManager jwtManager,
                                  @Context final OneTimeTokenService ottService,
                                  @QueryParam("request") final String requestToken) {

        // A blank token is rejected before any parsing is attempted.
        if (StringUtils.isBlank(requestToken)) {
            throw RestErrorException.build(Status.BAD_REQUEST, "no_request_token");
        }
        JwtClaims claims = jwtManager.getClaims(requestToken);
        String encoderId;
        String eventType;
        long startTs;
        long endTs;
        int maxResultCount;

        try {
            // The checks short-circuit in this order, so useToken, which consumes the one-time
            // token, runs only after the claims exist and the subject matches CSV_REQUEST.
            if (claims == null || !StringUtils.equals(claims.getSubject(), CSV_REQUEST)
                    || !claims.hasClaim("ott") || !ottService.useToken("ENCODER_LOG",
                    UUID.fromString(claims.getClaimValueAsString("ott")))) {
                throw new WebApplicationException("token_validation_failed", Status.UNAUTHORIZED);
            }

            encoderId = claims.getClaimValueAsString("encoder");
            eventType = claims.getClaimValueAsString("filter");
            startTs = claims.getClaimValue("start_ts", Long.class);
            endTs = claims.getClaimValue("end_ts", Long.class);
            // max_result_count was stored as an int but comes back as a Long and is narrowed with
            // intValue(). A claim of the wrong type raises MalformedClaimException, which is
            // reported as 400.
            maxResultCount = claims.getClaimValue("max_result_count", Long.class).intValue();
        } catch (MalformedClaimException mce) {
            throw new WebApplicationException("token_validation_failed", mce,
                    Status.BAD_REQUEST);
        }

        // Permissions were checked when the token was issued. Here only the encoder's existence is
        // checked again, and an encoder that no longer resolves gives 404.
        return principalManagementProvider.get()
                .getPrincipal(encoderId)
                .map(principal -> {
                    StreamingOutput streamedCsvValue = output -> queryAndwriteCsv(output, principal,
                            eventType, startTs, endTs, maxResultCount);
                    ContentDisposition disposition = ContentDisposition.type("attachment")
                            .fileName(encoderId + "-access-log.csv")
                            .build();
                    return Response.ok(streamedCsvValue, "text/csv; charset=US-ASCII; headers=present")
                            .header("Content-Disposition", disposition)
                            .build();
                }).orElseThrow(() -> RestErrorException.build(Status.NOT_FOUND, "not_found"));
    }

    protected void queryAndwriteCsv(OutputStream output, RBACPrincipal principal, String eventType,
                                    long startTs, long endTs, int maxResultCount) {

        Writer csvWriter = new BufferedWriter(new OutputStreamWriter(output));
        // Columns are written in the order listed. TYPE parses the stored primary_key string as an
        // int and prints the SystemEvent type name. PARAMS spreads each entry across two cells.
        LogInfoCsvExporter csvExporter = new LogInfoCsvExporter(
                new LogInfoCsvExporter.LogInfoColumnDefinition(
                        "TIMESTAMP", "timestamp"),
                new LogInfoCsvExporter.LogInfoColumnDefinition(
                        "DATETIME", "timestamp", LogInfoCsvExporter.BASIC_TIMESTAMP_FORMATTER),
                new LogInfoCsvExporter.LogInfoColumnDefinition(
                        "ENCODER", "encoder"),
                new LogInfoCsvExporter.LogInfoColumnDefinition(
                        "DOMAIN", "domain"),
                new LogInfoCsvExporter.LogInfoColumnDefinition(
                        "TYPE", "primary_key",
                        value -> Collections.singletonList(SystemEvent.getType(
                                Integer.parseInt((String) value)).toString())),
                new LogInfoCsvExporter.LogInfoColumnDefinition(
                        "PARAMS", "params",
                        value -> {
                            // The map is flattened to key, value, key, value in the map's
                            // iteration order. For example, {a=1, b=2} becomes [a, 1, b, 2].
                            @SuppressWarnings("unchecked")
                            Map<String, String> params = (Map<String, String>) value;
                            List<String> kv = new ArrayList<>(params.size());
                            params.entrySet().stream()
                                    .flatMap(e -> Stream.of(e.getKey(), e.getValue()))
                                    .collect(Collectors.toCollection(() -> kv));
                            return kv;
                        }
                ));

        try {
            // write the csv header first
            csvWriter.write(csvExporter.getCsvHeader());
            // The header is flushed before the query runs, so a query with no matching events
            // still produces a header-only CSV.
            csvWriter.flush();

            // consumer to process each result returned from the query batch
            Consumer<EncoderEventData> csvWriterConsumer = eventInfo -> {
                try {
                    csvWriter.write(csvExporter.getCsvContent(
                            EncoderLogInfo.normalize(principal.getName(), eventInfo)));
                    // Rows are flushed one at a time as the DAO hands them to the consumer.
                    csvWriter.flush();
                } catch (IOException e) {
                    Slf4jLoggerManager.getSystemLogger()
                            .warn("Error writing csv access log", e);
                    // Consumer cannot throw a checked IOException, so it is wrapped here. The
                    // outer catch then logs it again and rethrows it as a 500.
                    throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
                }
            };

            // build and run the status query
            EncoderStatusQuery encoderEventsQuery = buildStatusQuery(
                    principal, eventType, startTs, endTs, 0, maxResultCount);

            encoderEventsDAO.getEvents(encoderEventsQuery, principal, csvWriterConsumer);
        } catch (Exception e) {
            // Do not leak any exceptions. A logger report is sufficient as a reference related to the request failure
            Slf4jLoggerManager.getSystemLogger().error("Error creating csv access log", e);
            throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Build a {@link EncoderStatusQuery} with the given params.
     *
     * @param requestedEncoder RBAC principal identifying the encoder whose events are queried.
     * @param eventType String identifying the event to fetch.
     *                  {@link EncoderLogUtils#SUPPORTED_EVENT_TYPES}.
     * @param startTs long start timestamp of the timerange to query.
     * @param endTs long end timestamp of the timerange to query.
     * @param page int identifying the page to fetch.
     * @param limit int indicating the number of results per page.
     * @return {@link EncoderStatusQuery}.
     */
    public EncoderStatusQuery buildStatusQuery(RBACPrincipal requestedEncoder, String eventType,
               long startTs, long endTs, int page, int limit) {
        EncoderStatusQuery encoderEventsQuery = new EncoderStatusQuery();

        encoderEventsQuery.setPageNo(page);
        encoderEventsQuery.setResultsPerPage(limit);
        encoderEventsQuery.setRetrieveAll(true);
        encoderEventsQuery.setEncoder(requestedEncoder.getName());

        // "Any" (index 0) and the empty string apply no type filter. Any other label is mapped to
        // a SystemEvent type name, and a label that matches no entry leaves the primary key null.
        // eventType must not be null; both request endpoints reject a missing filter before it
        // reaches here.
        if (!eventType.equals(EncoderLogUtils.SUPPORTED_EVENT_TYPES[0]) && !eventType.isEmpty()) {
            eventType = EncoderLogUtils.getEventType(eventType);
            EncoderEventData eventData = new EncoderEventData();
            eventData.setPrimaryKey(eventType);
            encoderEventsQuery.setQueryParams(eventData);
        }

        encoderEventsQuery.setTimeRange(startTs, endTs);

        return encoderEventsQuery;
    }
}
