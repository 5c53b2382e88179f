/*
 * Runs a whole-database export on a background thread, producing one zip that holds a schema entry
 * and a data entry for each of three record kinds. archiveTo refuses to start while an earlier
 * worker is still alive; otherwise it builds and starts a new worker and returns at once. The
 * worker records progress in the shared status object and runs one DatabaseArchiveItemWriter per
 * kind, in a fixed order, over suppliers built here. It closes the access-log cursor afterwards
 * whether the run succeeded or failed. That cursor is passed from getAccessLogs to the worker's
 * cleanup through a field.
 */
package com.fennoza.server.data.archive;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.server.data.archive.record.AccessLogRecord;
import com.fennoza.server.data.archive.record.CamsNotificationRecord;
import com.fennoza.server.data.archive.record.DomainInfo;
import com.fennoza.server.data.archive.record.SystemEventParamRecord;
import com.fennoza.server.data.archive.record.SystemEventRecord;
import com.fennoza.server.data.model.dao.AccessLogDAO;
import com.fennoza.server.data.model.dao.CamsArchiveDao;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.mysema.commons.lang.CloseableIterator;
import com.querydsl.core.Tuple;

import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class DatabaseArchiveServiceImpl implements DatabaseArchiveService {

    Logger logger = Slf4jLoggerManager.getSystemLogger();

    @Context
    private AccessLogDAO accessLogDAO;

    @Context
    private CamsArchiveDao camsArchiveDao;

    @Context
    private PrincipalManagementProvider pmp;

    @Context
    DatabaseArchiveStatus status;

    /**
     * Last thread started by archiveTo, or one injected with setWorker; only its liveness is ever
     * checked.
     */
    private Thread worker = null;

    /**
     * Cursor opened by getAccessLogs and kept here so the worker can close it once the archive
     * ends.
     */
    private CloseableIterator<Tuple> accessLogIterator = null;

    public DatabaseArchiveServiceImpl() {
    }

    @Override
    public synchronized void archiveTo(OutputStream outputStream) {
        // A finished or never-started thread is not alive, so it is simply replaced; only a
        // running one gives the CONFLICT error.
        if (worker != null && worker.isAlive()) {
            throw RestErrorException.build(Response.Status.CONFLICT, "Archive already in progress");
        }
        worker = createWorkerThread(outputStream);
        worker.start();
    }

    public void setStatus(DatabaseArchiveStatus status) {
        this.status = status;
    }

    @Override
    public DatabaseArchiveStatus getStatus() {
        return status;
    }

    /**
     * Creat a Thread to do the actual work on a different thread
     *
     * @param outputStream <B>Must not be null</B>
     * @return Thread
     */
    public Thread createWorkerThread(OutputStream outputStream) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    status.setStatus("Running");
                    status.setStartTime(System.currentTimeMillis());
                    status.setEndTime(0L);
                    // Closing the ZipOutputStream finishes the zip and also closes the caller's
                    // outputStream.
                    try (final ZipOutputStream zs = new ZipOutputStream(outputStream)) {
                        // Entries are written in the order camsNotification, systemEvent,
                        // accessLog, each as a schema file followed by a data file; a failure
                        // stops the remaining writers.
                        new DatabaseArchiveItemWriter<>(getCamsNotifications(),
                                CamsNotificationRecord.class,
                                zs,
                                "camsNotification")
                                .write();
                        new DatabaseArchiveItemWriter<>(getSystemEvents(),
                                SystemEventRecord.class,
                                zs,
                                "systemEvent")
                                .write();
                        new DatabaseArchiveItemWriter<>(getAccessLogs(),
                                AccessLogRecord.class,
                                zs,
                                "accessLog")
                                .write();
                        status.setStatus("Complete");
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("Failed to create database archive", e);
                        status.setStatus("Failed");
                    } finally {
                        // The end time is stamped on success and on failure alike.
                        status.setEndTime(System.currentTimeMillis());
                        if (accessLogIterator != null) {
                            // The field is cleared before closing, so it never refers to an
                            // already closed cursor.
                            final CloseableIterator<Tuple> toClose = accessLogIterator;
                            accessLogIterator = null;
                            toClose.close();
                        }
                    }
                }
                catch (Throwable t) { throw sneakyThrow(t); }
            }
        });
    }

    /**
     * Set the worker thread.
     *
     * @param worker the worker thread
     */
    protected void setWorker(Thread worker) {
        this.worker = worker;
    }

    protected SqlSupplier<AccessLogRecord> getAccessLogs() throws SQLException {
        // The supplier never closes this cursor itself; it stays open until the worker's finally
        // block closes it through accessLogIterator.
        final CloseableIterator<Tuple> iterator = accessLogDAO.getAll();
        accessLogIterator = iterator;
        return () -> {
            // A null cursor is treated as empty, so the access log data entry becomes [].
            if (iterator != null && iterator.hasNext()) {
                Tuple t = iterator.next();
                AccessLogRecord accessLog = new AccessLogRecord();
                // The tuple's column order is fixed: 0 is the timestamp, converted to epoch
                // millis, then user name, source, app, action, object and destination.
                accessLog.setDateTime(t.get(0, Timestamp.class).getTime());
                accessLog.setUserName(t.get(1, String.class));
                accessLog.setUserSource(t.get(2, String.class));
                accessLog.setUserApp(t.get(3, String.class));
                accessLog.setAction(t.get(4, String.class));
                accessLog.setActionObject(t.get(5, String.class));
                accessLog.setActionDest(t.get(6, String.class));
                return accessLog;
            }
            return null;
        };
    }

    protected SqlSupplier<SystemEventRecord> getSystemEvents() throws SQLException {
        final SqlSupplier<SystemEventRecord> systemEventsRS = camsArchiveDao.getAllBaseSystemEvents();
        // Both streams are read in step, so the params stream must list each event's params, in
        // event order, right after those of the previous event.
        final SqlSupplier<SystemEventParamRecord> paramRS = camsArchiveDao.getSystemEventParams();
        return () -> {
            SystemEventRecord event;
            if ((event = systemEventsRS.getNext()) != null) {
                // Events with zero params consume nothing from the params stream and keep params
                // null.
                if (event.getParamsCount() > 0) {
                    event.setParams(readParms(paramRS, event.getId(), event.getParamsCount()));
                }
                // A non-empty domainId must be a UUID string, or UUID.fromString throws
                // IllegalArgumentException. If no principal is found, the domain stays null and is
                // omitted from the JSON.
                if (!StringUtils.isEmpty(event.getDomainId())) {
                    pmp.getPrincipal(UUID.fromString(event.getDomainId())).ifPresent(p -> event.setDomain(new DomainInfo(
                            p.getUuid(),
                            p.getName(),
                            p.getComment()
                    )));
                }
            }
            // Returns null once the event stream is exhausted, which ends the writer's loop.
            return event;
        };

    }

    /**
     * Pulls exactly paramCount params, each of which must belong to eventId. For event 7 with
     * count 2, rows with event ids 7, 7, 8 yield the first two and leave row 8 for the next event.
     * Rows 7, 8 throw after the first, failing the whole archive.
     */
    private static List<SystemEventParamRecord> readParms(
            SqlSupplier<SystemEventParamRecord> paramRS,
            long eventId,
            int paramCount
    ) throws SQLException {
        List<SystemEventParamRecord> params = new ArrayList<>();
        for (int i = 0; i < paramCount; ++i) {
            SystemEventParamRecord param = paramRS.getNext();
            if (param == null || param.getEventId() != eventId) {
                throw new SQLException("Events and Params misaligned");
            }
            params.add(param);
        }
        return params;
    }

    protected SqlSupplier<CamsNotificationRecord> getCamsNotifications() throws SQLException {
        // Passed through from the DAO unchanged.
        return camsArchiveDao.getCamsNotifications();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
