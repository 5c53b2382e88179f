package com.fennoza.server.data.model.dao;

import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.domain.AccessLogQuery;
import com.fennoza.server.data.model.bean.EncoderConnectMetadata;
import com.fennoza.server.data.model.bean.LoginInfo;
import com.fennoza.server.data.model.bean.ViewerConnectMetadata;
import com.fennoza.server.data.model.generated.app.QAccesslog;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.database.DBDialect;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mysema.commons.lang.CloseableIterator;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.Tuple;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.StatementOptions;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import java.sql.SQLException;

/**
 * Handles the access log table data operations.
 */
public class AccessLogDAO extends QueryDSLDB
{
   // query the hires stream as well as the main stream
   private static final String HIRES_STREAM_SUFFIX = "-hires";
   // queries for archive uptake from dest recorder stream
   private static final String ARCHIVE_STREAM_SUFFIX = "-archive";
   /**
    * Suffixes are appended to a searched action object so one exact search also finds that
    * object's derived streams.
    */
   private static final String PASSTHRU_STREAM_SUFFIX = "-passthru";
   private static final String PTZ_STREAM_SUFFIX = "-telemetry";
   private static final String UPDATE_STREAM_SUFFIX = "-update";

   //  queries for ip passthru uptake from dest recorder streams 0 to 3
   private static final String IPPASSTHRU0_STREAM_SUFFIX = "-ippassthru0";
   private static final String IPPASSTHRU1_STREAM_SUFFIX = "-ippassthru1";
   private static final String IPPASSTHRU2_STREAM_SUFFIX = "-ippassthru2";
   private static final String IPPASSTHRU3_STREAM_SUFFIX = "-ippassthru3";

   private static final String GOP_TRANSFER_STREAM_SUFFIX = "-goptransfer";

   /**
    * JDBC fetch-size hint so rows are pulled in batches of 100 rather than all at once.
    */
   private static final int MAX_FETCH_SIZE = 100;

   private final QAccesslog accesslog = QAccesslog.accesslog;

   // object mapper for metadata entry is re-used for each instance of the dao
   private ObjectMapper m_object_mapper = new ObjectMapper();

   /**
    * Every query from this DAO goes against the app schema, set once at construction.
    */
   public AccessLogDAO(DatabaseConnectionPool pool, DBDialect dialect, Metrics metrics)
   {
      super(pool, dialect, metrics);
      setSchema(QueryDSLDB.SCHEMA_APP);
   }

   /**
    * Log and publish a specified entry
    *
    * @param logEntryInfo the log entry to make
    * @param metadata the metadata object, stored as JSON
    */
   public void publish(AccessLogInfo logEntryInfo, Object metadata)
   {
      // Row fields come from parameter positions 2 to 7 of the entry, in column order.
      doTransaction((factory) -> {

         SQLInsertClause insertClause = factory.insert(accesslog)
               .set(accesslog.datetime, new Timestamp(logEntryInfo.getTimestamp()))
               .set(accesslog.username, logEntryInfo.getParameterString(2))
               .set(accesslog.usersource, logEntryInfo.getParameterString(3))
               .set(accesslog.userapp, logEntryInfo.getParameterString(4))
               .set(accesslog.action, logEntryInfo.getParameterString(5))
               .set(accesslog.actionobject, logEntryInfo.getParameterString(6))
               .set(accesslog.actiondest, logEntryInfo.getParameterString(7));
         // If the metadata can't be serialised to JSON, the failure is only logged at debug level
         // and the row is still inserted with no metadata.
         try
         {
            if (metadata != null)
            {
               String objectAsString = m_object_mapper.writeValueAsString(metadata);
               insertClause.set(accesslog.metadata, objectAsString);
            }
         }
         catch (Exception e)
         {
            Slf4jLoggerManager.getSystemLogger().debug("Failed to build metadata entry for log entry {} {}", logEntryInfo, metadata);

         }
         return insertClause.execute();
      });
   }

   /**
    * Fetch the access log entries matching the query and store them in it
    * @param logQuery the query parameters, also receives the results
    * @return the number of entries found
    */
   public int getLogEntries(final AccessLogQuery logQuery)
   {
      // The results total is the size of this page, not the count of all matching rows.
      return doTransaction((factory) -> {

         List<AccessLogInfo> logEntries = new ArrayList<>();

         SQLQuery<Tuple> sqlQuery = getQueryStatement(factory, logQuery);
         sqlQuery.setStatementOptions(StatementOptions.builder().setFetchSize(MAX_FETCH_SIZE).build());

         //noinspection OverlyLongLambda
         sqlQuery.fetch().forEach(tuple -> logEntries.add(getLogInfoFromResult(tuple)));

         logQuery.setResults(logEntries);
         logQuery.setResultsTotal(logEntries.size());

         return logEntries.size();
      });
   }

   /**
    * Streams matches to the consumer one at a time while the transaction is open. The consumer
    * runs inside it, and try-with-resources closes the cursor even if the consumer throws.
    */
   public void getLogEntries(final AccessLogQuery logQuery, Consumer<AccessLogInfo> consumer)
   {
      doTransactionVoid((factory) -> {

         SQLQuery<Tuple> sqlQuery = getQueryStatement(factory, logQuery);
         sqlQuery.setStatementOptions(StatementOptions.builder().setFetchSize(MAX_FETCH_SIZE).build());

         try (CloseableIterator<Tuple> iterator = sqlQuery.iterate())
         {
            while (iterator.hasNext())
            {
               Tuple tuple = iterator.next();
               AccessLogInfo logInfo = getLogInfoFromResult(tuple);
               consumer.accept(logInfo);
            }
         }
      });


   }

   /**
    * Returns at most maxEntries logins for the user strictly after startTimeMillis, newest first.
    * A null datetime becomes 0, and unreadable metadata leaves the metadata null but still returns
    * the login.
    */
   @SuppressWarnings("OverlyLongLambda")
   public List<LoginInfo> getUserLogins(String username, long startTimeMillis, int maxEntries)
   {
      return doReadOnlyTransaction(queryFactory ->
                  queryFactory.select(accesslog.datetime, accesslog.usersource, accesslog.metadata)
                        .from(accesslog)
                        .where(accesslog.username.eq(username).and(accesslog.datetime.after(new Timestamp(startTimeMillis))))
                        .orderBy(accesslog.datetime.desc())
                        .limit(maxEntries)
                        .fetch()
                        .stream().map(tuple -> {

                     Timestamp timestamp = tuple.get(accesslog.datetime);
                     long datetimeMillis = timestamp != null ? timestamp.getTime() : 0;
                     String userSource = tuple.get(accesslog.usersource);
                     String metadata = tuple.get(accesslog.metadata);
                     ViewerConnectMetadata meta = null;
                     try
                     {
                        if (StringUtils.isNotEmpty(metadata))
                        {
                           meta = m_object_mapper.readValue(metadata, ViewerConnectMetadata.class);
                        }
                     }
                     catch (IOException e)
                     {
                        // oh well we couldn't get the metadata
                     }
                     return new LoginInfo(datetimeMillis, userSource, meta);
                  }).collect(Collectors.toList())

      );
   }

   /**
    * Takes the user's newest row of any action. Returns null when the user has no rows, and null
    * metadata when it is empty or not valid JSON.
    */
   @SuppressWarnings("OverlyLongLambda")
   public LoginInfo getLastEncoderLogin(String username)
   {
      Tuple tuple = doReadOnlyTransaction((queryFactory) ->
         queryFactory.select(accesslog.datetime, accesslog.usersource, accesslog.metadata)
            .from(accesslog)
            .where(accesslog.username.eq(username))
            .orderBy(accesslog.datetime.desc())
            .limit(1)
            .fetchOne());
      if (tuple == null)
      {
         return null;
      }
      Timestamp timestamp = tuple.get(accesslog.datetime);
      long datetimeMillis = timestamp != null ? timestamp.getTime() : 0;
      String userSource = tuple.get(accesslog.usersource);
      String metadata = tuple.get(accesslog.metadata);
      EncoderConnectMetadata meta = null;
      try
      {
         if (StringUtils.isNotEmpty(metadata))
         {
            meta = m_object_mapper.readValue(metadata, EncoderConnectMetadata.class);
         }
      }
      catch (IOException e)
      {
         // oh well we couldn't get the metadata
      }
      return new LoginInfo(datetimeMillis, userSource, meta);
   }

   /**
    * The caller owns the returned iterator and must close it to release the cursor and its
    * connection. Column order matches the positional reads in getLogInfoFromResult.
    */
   public CloseableIterator<Tuple> getAll() throws SQLException
   {
      final SQLQueryFactory queryFactory = queryFactory(true);
      final CloseableIterator<Tuple> rows;
      try {
         rows = queryFactory.select(accesslog.datetime, accesslog.username,
            accesslog.usersource, accesslog.userapp,
            accesslog.action, accesslog.actionobject,
            accesslog.actiondest).from(accesslog).orderBy(accesslog.datetime.desc()).iterate();
      } catch (RuntimeException e) {
         dispose(queryFactory, true);
         throw e;
      }
      return new CloseableIterator<Tuple>() {
         @Override
         public boolean hasNext() { return rows.hasNext(); }

         @Override
         public Tuple next() { return rows.next(); }

         @Override
         public void close() {
            try {
               rows.close();
            } finally {
               dispose(queryFactory, true);
            }
         }
      };
   }

   /**
    * Reads by position, so it depends on the select order of datetime, username, usersource,
    * userapp, action, actionobject, actiondest.
    */
   private AccessLogInfo getLogInfoFromResult(Tuple tuple)
   {
      AccessLogInfo ali = new AccessLogInfo();

      ali.setTimestamp(tuple.get(0, Timestamp.class).getTime());
      ali.setUsername(tuple.get(1, String.class));
      ali.setUserSource(tuple.get(2, String.class));
      ali.setUserApp(tuple.get(3, String.class));
      ali.setActionString(tuple.get(4, String.class));
      ali.setActionObject(tuple.get(5, String.class));
      ali.setActionDest(tuple.get(6, String.class));
      return ali;
   }

   /**
    * JDBC columns are 1-based. Timestamp.valueOf needs the JDBC escape form, e.g. "2020-01-02
    * 03:04:05", and checked SQLExceptions escape unchecked.
    */
   @SneakyThrows
   private AccessLogInfo getLogInfoFromResult(ResultSet tuple)
 throws SQLException {
      AccessLogInfo ali = new AccessLogInfo();
      ali.setTimestamp(Timestamp.valueOf(tuple.getString(1)).getTime());
      ali.setUsername(tuple.getString(2));
      ali.setUserSource(tuple.getString(3));
      ali.setUserApp(tuple.getString(4));
      ali.setActionString(tuple.getString(5));
      ali.setActionObject(tuple.getString(6));
      ali.setActionDest(tuple.getString(7));
      return ali;
   }

   /**
    * Get a query statement with the parameters described in the logQuery
    * @param queryFactory access to querydsl
    * @param logQuery request object containing the query parameters
    * @return a query statement ready to be executed
    */
   @SuppressWarnings("ConstantConditions")
   private SQLQuery<Tuple> getQueryStatement(SQLQueryFactory queryFactory,
                                             AccessLogQuery logQuery)
   {
      BooleanBuilder logFilters = new BooleanBuilder();
      buildFilters(logQuery, logFilters);

      // With no positive page size there is effectively no limit. For example, page 2 with 25 per
      // page gives offset 50 and limit 25, and page size 0 gives offset 0.
      long limit = (logQuery.getResultsPerPage() > 0) ? logQuery.getResultsPerPage() : Long.MAX_VALUE;
      return queryFactory.select(accesslog.datetime, accesslog.username,
         accesslog.usersource, accesslog.userapp,
         accesslog.action, accesslog.actionobject,
         accesslog.actiondest).from(accesslog).
         where(logFilters)
            .orderBy(accesslog.datetime.desc())
            .offset(logQuery.getPageNo() * logQuery.getResultsPerPage())
            .limit(limit);
   }

   /**
    * Build the chain of filters
    * @param logQuery containing the query parameters to turn into filters
    * @param logFilters the builder the filters are added to
    */
   private void buildFilters(AccessLogQuery logQuery, BooleanBuilder logFilters)
   {
      AccessLogInfo queryParameters = logQuery.getQueryParams();
      // No filter at all, and so every row, unless some query parameter is set or a start time is
      // given.
      if (queryParameters.size() > 0 || logQuery.getStartTimeRange() != 0)
      {
         long ts = queryParameters.getTimestamp();
         if (ts != 0)
         {
            logFilters = logFilters.and(accesslog.datetime.eq(new Timestamp(ts)));
         }
         String username = queryParameters.getUsername();
         if (username != null)
         {
            logFilters = logFilters.and(accesslog.username.eq(username));
         }
         String usersource = queryParameters.getUserSource();
         if (usersource != null)
         {
            logFilters = logFilters.and(accesslog.usersource.eq(usersource));
         }
         String userapp = queryParameters.getUserApp();
         if (userapp != null)
         {
            logFilters = logFilters.and(accesslog.userapp.eq(userapp));
         }
         String actionString = queryParameters.getActionString();
         if (actionString != null)
         {
            logFilters = logFilters.and(accesslog.action.eq(actionString));
         }
         String actionObject = queryParameters.getActionObject();
         if (actionObject != null)
         {
            // A trailing "*" becomes an SQL prefix match, e.g. "cam1*" becomes LIKE "cam1%". The
            // same pattern is also tried against usernames of encoder connect, disconnect and
            // login-fail rows.
            if (actionObject.endsWith("*"))
            {
               actionObject = actionObject.substring(0, actionObject.length() - 1) + "%";
               // when we search an object (stream) we also want to include any actions by that username
               // e.g., to include Encoder actions with username something like ENC0017FDEAD345:123ABC
               logFilters = logFilters.and((new BooleanBuilder())
                     .andAnyOf(accesslog.actionobject.like(actionObject),
                           encoderUserActions().and(accesslog.username.like(actionObject))));
            }
            else
            {
               // An exact name matches itself and each suffixed variant, e.g. "cam1" also matches
               // "cam1-hires" and "cam1-ippassthru2".
               logFilters = logFilters.and((new BooleanBuilder())
                     .and(accesslog.actionobject.eq(actionObject))
                     .or(accesslog.actionobject.eq(actionObject + HIRES_STREAM_SUFFIX))
                     .or(accesslog.actionobject.eq(actionObject + PASSTHRU_STREAM_SUFFIX))
                     .or(accesslog.actionobject.eq(actionObject + PTZ_STREAM_SUFFIX))
                     .or(accesslog.actionobject.eq(actionObject + UPDATE_STREAM_SUFFIX))
                     .or(accesslog.actionobject.eq(actionObject + ARCHIVE_STREAM_SUFFIX))
                     .or(accesslog.actionobject.eq(actionObject + IPPASSTHRU0_STREAM_SUFFIX))
                     .or(accesslog.actionobject.eq(actionObject + IPPASSTHRU1_STREAM_SUFFIX))
                     .or(accesslog.actionobject.eq(actionObject + IPPASSTHRU2_STREAM_SUFFIX))
                     .or(accesslog.actionobject.eq(actionObject + IPPASSTHRU3_STREAM_SUFFIX))
                     .or(accesslog.actionobject.eq(actionObject + GOP_TRANSFER_STREAM_SUFFIX))
                     // allow the object to be matched to the username exactly
                     // so that we can get the encoder login/logout entries and connection failures
                     .or(encoderUserActions().and(accesslog.username.eq(actionObject))));
            }
         }
         String actionDest = queryParameters.getActionDest();
         if (actionDest != null)
         {
            logFilters = logFilters.and(accesslog.actiondest.eq(actionDest));
         }
         // BooleanBuilder.and adds to the same builder, so both bounds land in logFilters, and the
         // range is inclusive at both ends.
         long fromDate = logQuery.getStartTimeRange();
         if (fromDate != 0)
         {
            BooleanBuilder dateFilter = logFilters.and(accesslog.datetime.goe(new Timestamp(fromDate)));
            long toDate = logQuery.getEndTimeRange();
            if (toDate == 0)
            {
               // An open end means up to now, and it is written back so the caller sees the window
               // actually used.
               toDate = System.currentTimeMillis();
               logQuery.setEndTimeRange(toDate);
            }
            dateFilter.and(accesslog.datetime.loe(new Timestamp(toDate)));
         }
      }
   }

   /**
    * Actions whose username, not action object, names the encoder.
    */
   @NotNull
   private BooleanBuilder encoderUserActions()
   {
      return (new BooleanBuilder())
            .andAnyOf(accesslog.action.eq(AccessLogInfo.accessLogActionToString(AccessLogInfo.AccessLogAction.CONNECT_ENCODER)),
                  accesslog.action.eq(AccessLogInfo.accessLogActionToString(AccessLogInfo.AccessLogAction.DISCONNECT_ENCODER)),
                  accesslog.action.eq(AccessLogInfo.accessLogActionToString(AccessLogInfo.AccessLogAction.LOGIN_FAIL)));
   }

   public long countLogEntries()
   {
      return doTransaction(this::countLogEntries);
   }

   private long countLogEntries(SQLQueryFactory queryFactory)
   {
      return queryFactory.select(accesslog.datetime).from(accesslog).fetchCount();
   }

   /**
    * Clean oldest entries after the specified max total entries
    * @param limit   How many records to remove
    * @param keepMax The minimum number entries to keep
    * @return The number of entries we deleted (0 is no rows were deleted)
    */
   @SuppressWarnings({"ConstantConditions", "OverlyLongLambda"})
   public int reapOldestLogEntries(long limit, long keepMax)
   {

      // Counting and selection share one transaction so the delete works from the counted rows.
      return doTransaction((queryFactory) -> {

         long size = countLogEntries(queryFactory);
         if (size <= keepMax)
         {
            return 0;
         }

         // These values should always be > 1
         //  size - limit = results to keep (if delta is >= 0), otherwise we have fewer than limit to delete
         long delta = (size - limit);

         // Never drop below keepMax. For example, with size 1000 and keepMax 800, limit 100
         // deletes 100, and limit 300 gives delta 700, so it deletes only 200.
         long toDelete = (delta < keepMax) ? (size - keepMax) : limit;

         List<Timestamp> oldest = queryFactory.select(accesslog.datetime)
            .from(accesslog)
            .orderBy(accesslog.datetime.asc())
            .fetch()
            .stream()
            .limit(toDelete)
            .collect(Collectors.toList());

         // Now delete the oldest entries
         oldest.forEach(ts -> {
            // Matching is by exact timestamp, so every row sharing one of these timestamps is
            // removed.
            queryFactory.delete(accesslog)
               .where(accesslog.datetime.eq(ts)).execute();
         });

         return oldest.size();
      });

   }

   /**
    * Delete up to the specified number (typically a page at a time) of messages older than the specified reference date
    * @param referenceInstant the from timestamp, delete messages older than this date
    * @param concurrency the maximum number of messages to delete
    * @return the number of success deleted
    */
   public long deleteOlderThan(Instant referenceInstant, int concurrency)
   {
      // At most `concurrency` timestamps older than the reference are picked. Deletion matches by
      // timestamp, so every row carrying a picked timestamp goes, and 0 is returned when none are
      // older.
      Long deleted = doTransaction(queryFactory -> {
         List<Timestamp> timestamps = queryFactory.select(accesslog.datetime).from(accesslog)
            .where(accesslog.datetime.lt(Timestamp.from(referenceInstant)))
            .limit(concurrency)
            .fetch()
            .stream()
            .collect(Collectors.toList());
         return timestamps.isEmpty() ? 0 :
                   queryFactory.delete(accesslog).where(accesslog.datetime.in(timestamps)).execute();
      });
      if (deleted == null) {
         Slf4jLoggerManager.getSystemLogger().warn("Failed to delete access log entries older than " + referenceInstant);
         return 0L;
      }
      return deleted;

   }

   @Override
   public String toString()
   {
      return "AccessLogDAO";
   }

}
