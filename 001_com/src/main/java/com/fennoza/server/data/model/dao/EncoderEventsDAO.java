/*
 * Records system events raised for a principal and reads or deletes them again, spreading each
 * event over three tables. The main event table holds one row per event, the params table holds
 * one row per key/value pair, and the type table holds the custom type string, all linked by the
 * generated event id. One read path drains events by their CAMS send state. The other answers
 * paged EncoderStatusQuery requests, either as a whole list or streamed to a consumer, and both
 * share one filter built by getQueryStatement. The PrincipalManagementProvider is used throughout
 * to turn stored principal UUIDs into display names.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.protocol.domain.EncoderStatusQuery;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.commands.SystemEvent.SystemEventType;
import com.fennoza.protocol.xml.data.EncoderEventData;
import com.fennoza.server.cams.CamsComms.CAMSSEND_STATE;
import com.fennoza.server.data.model.generated.app.QEncoderevents;
import com.fennoza.server.data.model.generated.app.QEncodereventsparams;
import com.fennoza.server.data.model.generated.app.QEncodereventstype;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.data.objectstore.ObjectStore;
import com.fennoza.utils.database.DBDialect;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.mysema.commons.lang.CloseableIterator;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.StatementOptions;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import java.sql.SQLException;

public class EncoderEventsDAO extends QueryDSLDB {

    private final QEncoderevents encoder_events = QEncoderevents.encoderevents;
    private final QEncodereventsparams params = QEncodereventsparams.encodereventsparams;
    private final QEncodereventstype type = QEncodereventstype.encodereventstype;
    private final PrincipalManagementProvider pmp;
    /**
     * The object store is never assigned or read by the methods here.
     */
    private ObjectStore objectStore;

    /**
     * Used as the JDBC fetch size for both EncoderStatusQuery reads, so rows arrive from the
     * driver in batches of at most 100.
     */
    private static final int MAX_FETCH_SIZE = 100;

    public EncoderEventsDAO(PrincipalManagementProvider pmp, DatabaseConnectionPool databaseConnectionPool, DBDialect dialect, Metrics metrics) {
        super(databaseConnectionPool, dialect, metrics);
        setSchema(SCHEMA_APP);
        this.pmp = pmp;
    }

    /**
     * The event row, its params and its type row are all written inside one doTransactionChecked
     * callback. The event type is stored as the enum ordinal, so reordering SystemEventType
     * changes the meaning of rows already stored.
     */
    public long insertEvent(SystemEvent event, RBACPrincipal principal) throws SQLException {
        return doTransactionChecked(sqlQueryFactory -> {
            // executeWithKey returns the generated id, which links each params and type row back
            // to this event. New events start in the DEFAULT CAMS send state.
            Long eventId = sqlQueryFactory.insert(encoder_events)
                    .set(encoder_events.datetime, new Timestamp(event.getTime()))
                    .set(encoder_events.type, event.getTypeId().ordinal())
                    .set(encoder_events.source, principal.getUuid())
                    .set(encoder_events.camssend, CAMSSEND_STATE.DEFAULT.ordinal())
                    .set(encoder_events.typestring, event.getTypeString())
                    .executeWithKey(encoder_events.id);

            if (event.getParams() != null) {
                for (Map.Entry<String, String> p : event.getParams().entrySet()) {
                    sqlQueryFactory.insert(params)
                            .set(params.eventId, eventId)
                            .set(params.param, p.getKey())
                            .set(params.value, p.getValue())
                            .execute();
                }
            }
            // The type string is written both to the event row and, when non-null, to the separate
            // type table that getEvents reads for unknown event types.
            if (event.getTypeString() != null) {
                sqlQueryFactory.insert(type)
                        .set(type.eventId, eventId)
                        .set(type.type, event.getTypeString())
                        .execute();
            }
            return eventId;
        });
    }

    public void updateEvent(Long eventId, CAMSSEND_STATE sendState) {
        // The callback returns 1 only so that a null result can signal a failed transaction. The
        // number of rows updated is not checked, so an unknown eventId produces no warning.
        if (doTransaction(sqlQueryFactory -> {
            sqlQueryFactory.update(encoder_events)
                    .set(encoder_events.camssend, sendState.ordinal())
                    .where(encoder_events.id.eq(eventId))
                    .execute();
            return 1;
        }) == null) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to record camssend state for event ");
        }
    }

    public List<SystemEvent> getEvents(CAMSSEND_STATE sendState, int limit) {
        List<SystemEvent> events = doTransaction(sqlQueryFactory -> {
            // No ordering is applied, so which events fill the limit depends on the database.
            List<Tuple> tupleList = sqlQueryFactory
                    .select(encoder_events.all())
                    .from(encoder_events)
                    .where(encoder_events.camssend.eq(sendState.ordinal()))
                    .limit(limit)
                    .fetch();
            List<SystemEvent> result = new ArrayList<>(tupleList.size());
            // Events whose source UUID is not known to pmp are skipped, so the list can be shorter
            // than the rows fetched. Each kept event costs one extra query for its params and, for
            // unknown types, one for its type string.
            tupleList.forEach(t -> pmp.getPrincipal(t.get(encoder_events.source)).ifPresent(p -> {
                SystemEvent sysEvt = new SystemEvent(t.get(encoder_events.id),
                        t.get(encoder_events.datetime),
                        t.get(encoder_events.type),
                        p.getName());

                sqlQueryFactory
                        .select(params.param, params.value)
                        .from(params)
                        .where(params.eventId.eq(sysEvt.getID()))
                        .fetch()
                        .forEach(q -> sysEvt.addParam(q.get(params.param), q.get(params.value)));

                result.add(sysEvt);
                /* Is this an event with a custom type? If so we need the type string. */
                if (sysEvt.getTypeId() == SystemEvent.SystemEventType.SE_UNKNOWN_EVENT) {
                    // fetchOne yields null when no type row exists, leaving the event with a null
                    // type string.
                    String typestring = sqlQueryFactory
                            .select(type.type)
                            .from(type)
                            .where(type.eventId.eq(sysEvt.getID()))
                            .fetchOne();
                    sysEvt.setTypeString(typestring);
                }
            }));
            return result;
        });

        // A failed transaction (null result) is turned into an empty list, so callers never see
        // null.
        return (events == null) ? Collections.emptyList() : events;
    }

    public EncoderStatusQuery getEvents(EncoderStatusQuery esq, RBACPrincipal principal) {
        // The copy is taken before getQueryStatement runs, so an end time filled in there is
        // written to esq, not to this copy.
        EncoderStatusQuery result = new EncoderStatusQuery(esq);
        // The doTransaction result is returned as is, unlike the other readers here, which replace
        // a null result with a default.
        return doTransaction(queryFactory -> {
            SQLQuery<Tuple> queryStatement = getQueryStatement(queryFactory, esq, principal);
            queryStatement.setStatementOptions(StatementOptions.builder().setFetchSize(MAX_FETCH_SIZE).build());
            List<Tuple> eventTuples = queryStatement.fetch();
            String principalName = pmp.getPrincipal(principal.getDomain()).map(RBACPrincipal::getName).orElse("(unknown)");

            List<EncoderEventData> encoderEvents = new ArrayList<>();
            // Tuple indexes 0 to 3 follow the order of columnsToRetrieve: id, datetime, type
            // ordinal and type string. The type ordinal is passed on as its decimal string.
            for (Tuple eventTuple : eventTuples) {
                Map<String, String> eventParams = new HashMap<>();
                queryFactory
                    .select(params.param, params.value)
                    .from(params)
                    .where(params.eventId.eq(eventTuple.get(0, Long.class)))
                    .fetch()
                    .forEach(tuple -> eventParams.put(tuple.get(0, String.class), tuple.get(1, String.class)));

                encoderEvents.add(new EncoderEventData(
                    eventTuple.get(1, java.sql.Timestamp.class).getTime(),
                    eventTuple.get(2, Integer.class).toString(),
                    eventParams,
                    principalName,
                    eventTuple.get(3, String.class)));
            }
            result.setEncoderStatus(encoderEvents);
            return result;
        });
    }

    public void getEvents(EncoderStatusQuery esq, RBACPrincipal principal, Consumer<EncoderEventData> consumer) {
        // Rows are streamed rather than collected, and the consumer runs inside the transaction
        // for each event. While the cursor is open, each row's params are read with a second query
        // on the same factory.
        doTransactionVoid(queryFactory -> {
            String principalName = pmp.getPrincipal(principal.getDomain()).map(RBACPrincipal::getName).orElse("(unknown)");
            SQLQuery<Tuple> queryStatement = getQueryStatement(queryFactory, esq, principal);
            queryStatement.setStatementOptions(StatementOptions.builder().setFetchSize(MAX_FETCH_SIZE).build());
            // try-with-resources closes the iterator and its underlying result set, even if the
            // consumer throws.
            try (CloseableIterator<Tuple> eventTuples = queryStatement.iterate()) {
                while (eventTuples.hasNext()) {
                    Tuple eventTuple = eventTuples.next();
                    Map<String, String> eventParams = new HashMap<>();
                    queryFactory
                        .select(params.param, params.value)
                        .from(params)
                        .where(params.eventId.eq(eventTuple.get(0, Long.class)))
                        .fetch()
                        .forEach(tuple -> eventParams.put(tuple.get(0, String.class), tuple.get(1, String.class)));

                    consumer.accept(new EncoderEventData(
                        eventTuple.get(1, java.sql.Timestamp.class).getTime(),
                        eventTuple.get(2, Integer.class).toString(),
                        eventParams,
                        principalName,
                        eventTuple.get(3, String.class)));
                }
            }
        });
    }

    /**
     * Builds the query statement based on the incoming <code>query</code> object.
     * @param factory the query factory.
     * @param query the query object.
     * @param principal the rbac principal.
     * @return a {@link SQLQuery<Tuple>} query statement.
     */
    private SQLQuery<Tuple> getQueryStatement(SQLQueryFactory factory, EncoderStatusQuery query, RBACPrincipal principal) {
        BooleanBuilder whereBuilder = new BooleanBuilder();
        // Results are always restricted to events whose source is this principal's UUID, whatever
        // else the query asks for.
        whereBuilder = whereBuilder.and(encoder_events.source.eq(principal.getUuid()));

        EncoderEventData encoderEventQueryParams = null;
        if ((encoderEventQueryParams = query.getQueryParams()) != null) {
            String eventType = encoderEventQueryParams.getPrimaryKey();

            if (eventType != null) {
                // The query's primary key is taken as an event type name and matched through its
                // enum ordinal, the same form insertEvent stores.
                SystemEventType eventTypeId = SystemEvent.getTypeId(encoderEventQueryParams.getPrimaryKey());
                whereBuilder = whereBuilder.and(encoder_events.type.eq(eventTypeId.ordinal()));
            }

            // A query that filters on event parameters is rejected with NotImplementedException
            // rather than ignored.
            if (encoderEventQueryParams.getParams() != null && encoderEventQueryParams.getParams().size() > 0) {
                throw new NotImplementedException("EncoderStatusQuery by parameters is not supported.");
            }
        }

        // A start time of 0 means no time filter at all. An end time of 0 means now, and that
        // value is written back into the query object.
        if (query.getStartTimeRange() != 0) {
            long endTime = query.getEndTimeRange();
            if (endTime == 0) {
                endTime = System.currentTimeMillis();
                query.setEndTimeRange(endTime);
            }
            whereBuilder = whereBuilder.and(encoder_events.datetime.goe(new Timestamp(query.getStartTimeRange())))
                    .and(encoder_events.datetime.loe(new Timestamp(endTime)));
        }

        // Without retrieveAll, only one row is returned, which is the newest because of the
        // descending order. With retrieveAll, the page size caps the rows, or there is no cap when
        // the page size is 0.
        long limit = (query.getRetrieveAll() ? Long.MAX_VALUE : 1);
        if (query.getRetrieveAll() && query.getResultsPerPage() > 0) {
            limit = query.getResultsPerPage();
        }

        String principalName = pmp.getPrincipal(principal.getDomain()).
                map(RBACPrincipal::getName).orElse("(unknown)");

        /* List of columns to retrieve. */
        Expression<?>[] columnsToRetrieve = {
            encoder_events.id,
            encoder_events.datetime,
            encoder_events.type,
            encoder_events.typestring };

        // The offset is pageNo × resultsPerPage. For example, page 2 with 25 per page skips 50
        // rows and returns up to 25.
        return factory.select(columnsToRetrieve)
            .from(encoder_events)
            .where(whereBuilder)
            .orderBy(encoder_events.datetime.desc())
            .offset(query.getPageNo() * query.getResultsPerPage())
            .limit(limit);
    }

    /**
     * Deletes at most rowCount of the events older than instant and returns how many were removed,
     * so callers can repeat until it returns 0. For example, with rowCount 500 and 1200 old
     * events, successive calls return 500, 500, 200 and then 0.
     */
    public long deleteOlderThan(Instant instant, int rowCount) {
        Long deleted = doTransaction(queryFactory -> {
            // The ids are selected first and then deleted by id, so the limit applies to the
            // select.
            List<Long> eventIds = queryFactory.select(encoder_events.id)
                    .from(encoder_events)
                    .where(encoder_events.datetime.lt(Timestamp.from(instant)))
                    .limit(rowCount).fetch()
                    .stream().collect(Collectors.toList());
            if (!eventIds.isEmpty()) {
                return queryFactory.delete(encoder_events).where(
                        encoder_events.id.in(eventIds)).execute();
            }
            return 0L;
        });
        // A failed transaction is logged and reported as 0 deletions, which looks the same to the
        // caller as having nothing left to delete.
        if (deleted == null) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to delete encoder events older than " + instant);
            return 0L;
        }
        return deleted;
    }
}
