package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.generated.app.QTmsStatus;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DAO for the 'tms_status' table.
 */
public class TmsStatusDAO extends QueryDSLDB {

    private final QTmsStatus tmsStatus = QTmsStatus.tmsStatus;

    public TmsStatusDAO(int poolSize, Metrics metrics) {
        super(poolSize, metrics);
        setSchema(SCHEMA_APP);
    }

    /**
     * put TMS's status change to the history, first removing all but the 10 earliest objects for one TMS.
     * @param tms tms id
     * @param when timestamp
     * @param status status object
     * @return put result
     */
    public long putStatus(UUID tms, long when, JSONObject status) {
        return doTransaction(queryFactory -> {

            // Skips the 10 oldest rows for this TMS and collects the timestamps of the rest, which
            // are then deleted. With 12 rows stored, the 2 newest are removed and the new status
            // is inserted, leaving 11.
            List<Timestamp> needRemoveTs = queryFactory
                .from(tmsStatus)
                .orderBy(tmsStatus.timestamp.asc())
                .where(tmsStatus.tms.eq(tms))
                .offset(10)
                .select(tmsStatus.timestamp)
                .fetch();

            queryFactory
                .delete(tmsStatus)
                .where(tmsStatus.tms.eq(tms).and(tmsStatus.timestamp.in(needRemoveTs)))
                .execute();

            // Returns the inserted row count.
            return queryFactory.insert(tmsStatus)
                .set(tmsStatus.tms, tms)
                .set(tmsStatus.timestamp, new Timestamp(when))
                .set(tmsStatus.status, status.toString())
                .execute();
        });

    }

    /**
     * get last known TMS status.
     * @param tms tms id
     * @return status if success or empty if status not found or status is not valid json
     */
    public Optional<JSONObject> getLastStatus(UUID tms) {
        return doTransaction(queryFactory -> {
            // Takes the newest row by timestamp. A missing row, empty text or invalid JSON all
            // give empty.
            String status = queryFactory.from(tmsStatus)
                .select(tmsStatus.status)
                .where(tmsStatus.tms.eq(tms))
                .orderBy(tmsStatus.timestamp.desc())
                .fetchFirst();
            if (!StringUtils.isEmpty(status)) {
                try {
                    return Optional.of(new JSONObject(status));
                } catch (JSONException ignored) {

                }
            }
            return Optional.empty();
        });
    }

    /**
     * get list with all 'present' TMS id.
     * @return list of the TMSs id
     */
    public List<UUID> getAllTMS() {
        // Distinct ids of every TMS with at least one stored status.
        return doTransaction(queryFactory -> queryFactory.from(tmsStatus).select(tmsStatus.tms).distinct().fetch());
    }
}
