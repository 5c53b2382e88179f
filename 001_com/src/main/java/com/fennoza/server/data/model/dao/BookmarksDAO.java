/*
 * Persists archive bookmarks (encoder, camera input, name, description, time) in the app schema
 * and turns rows back into ArchiveBookmark objects. Inserts return the database-generated id.
 * Reads project one fixed column map and convert every row through buildArchiveBookmarkFromRow.
 * Deletes use a template ArchiveBookmarkInfo: each field that is set narrows the match, and -200
 * marks a numeric field as unset.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.protocol.domain.ArchiveBookmark;
import com.fennoza.protocol.domain.ArchiveBookmarkInfo;
import com.fennoza.server.data.model.generated.app.QBookmarks;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QMap;
import com.querydsl.core.types.dsl.BooleanExpression;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class BookmarksDAO extends QueryDSLDB {

    /**
     * Query path for the bookmarks table; the insertBookmark(ArchiveBookmark) parameter of the
     * same name shadows it inside that one method.
     */
    private final QBookmarks bm = QBookmarks.bookmarks;

    public BookmarksDAO(int connections, Metrics metrics) {
        super(connections, metrics);
        setSchema(SCHEMA_APP);
    }

    public int insertBookmark(final ArchiveBookmark bm) {
        return insertBookmark(bm.getBookmarkInfo());
    }

    /**
     * executeWithKey returns the generated id column. A null key becomes -1, so callers must treat
     * -1 as "no id".
     */
    public int insertBookmark(final ArchiveBookmarkInfo abi) {

        Integer id;
        id = doTransaction(queryFactory ->
            queryFactory.insert(bm)
                    .set(bm.encoderId, abi.getEncoderId())
                    .set(bm.cameraId, abi.getCameraInputId())
                    .set(bm.description, abi.getDescription())
                    .set(bm.name, abi.getName())
                    .set(bm.datetime, new Timestamp(abi.getTime()))
                    .executeWithKey(bm.id)
        );

        return id != null ? id : -1;
    }

    /**
     * Returns null when no bookmark has this id.
     */
    public ArchiveBookmark getBookmark(int id) {

        Map<Expression<?>, ?> row;
        row = doTransaction(queryFactory ->
            queryFactory.select(columns(bm)).from(bm)
                    .where(bm.id.eq(id))
                    .fetchOne()
        );
        if(row==null)
            return null;

        return buildArchiveBookmarkFromRow(row);
    }

    public List<ArchiveBookmark> getBookmarksByEncoder(UUID id)  {

        List<Map<Expression<?>, ?>> rows;
        rows = doTransaction(queryFactory ->
            queryFactory.select(columns(bm)).from(bm)
                    .where(bm.encoderId.eq(id))
                    .fetch()
        );
        if(rows==null)
            return null;

        return rows
                .stream()
                .map(this::buildArchiveBookmarkFromRow)
                .collect(Collectors.toList());
    }

    /**
     * A row must match both the encoder and the camera input to be returned.
     */
    public List<ArchiveBookmark> getBookmarksByEncoderCameraId(UUID id, int cameraId) {

        List<Map<Expression<?>, ?>> rows;
        rows = doTransaction(queryFactory ->
            queryFactory.select(columns(bm)).from(bm)
                    .where(bm.encoderId.eq(id).and(bm.cameraId.eq(cameraId)))
                    .fetch()
        );
        if(rows==null)
            return null;

        return rows
                .stream()
                .map(this::buildArchiveBookmarkFromRow)
                .collect(Collectors.toList());
    }

    /**
     * Returns the number of rows deleted. Example: encoderId E and cameraId 2, with name null and
     * the time and id at -200, deletes every bookmark on camera 2 of encoder E. A template with
     * every field unset deletes all bookmarks.
     */
    public long deleteBookmarks(final ArchiveBookmarkInfo toDelete) {

        return doTransaction( queryFactory ->
                queryFactory.delete(bm).where(bookmarkFilter(toDelete)).execute()
        );
    }

    /**
     * The selected keys must match those read in buildArchiveBookmarkFromRow.
     */
    @NotNull
    private static QMap columns(QBookmarks bm) {
        return Projections.map(
                bm.encoderId,
                bm.cameraId,
                bm.description,
                bm.name,
                bm.datetime,
                bm.id
        );
    }

    private ArchiveBookmark buildArchiveBookmarkFromRow(Map<Expression<?>, ?> bookmarkDetails) {
        ArchiveBookmarkInfo abi = new ArchiveBookmarkInfo(
                (Integer) bookmarkDetails.get(bm.id),
                (String) bookmarkDetails.get(bm.name),
                (String) bookmarkDetails.get(bm.description),
                ((Timestamp) bookmarkDetails.get(bm.datetime)).getTime(),
                (UUID) bookmarkDetails.get(bm.encoderId),
                (Integer) bookmarkDetails.get(bm.cameraId));
        return new ArchiveBookmark(abi);
    }

    private Predicate bookmarkFilter(final ArchiveBookmarkInfo abi) {
        // id IS NOT NULL acts as an always-true base, so each optional condition below can be
        // chained with and().
        BooleanExpression filter = bm.id.isNotNull();

        UUID encoderId = abi.getEncoderId();
        if (encoderId != null) {
            filter = filter.and(bm.encoderId.eq(encoderId));
        }
        int cameraId = abi.getCameraInputId();
        // -200 means "any camera"; every other value, including 0 and negatives, is matched
        // exactly.
        if (cameraId != -200) {
            filter = filter.and(bm.cameraId.eq(cameraId));
        }
        String name = abi.getName();
        if (name != null) {
            filter = filter.and(bm.name.eq(name));
        }
        long time = abi.getTime();
        // Time is matched exactly to the millisecond after conversion to Timestamp.
        if (time != -200L) {
            filter = filter.and(bm.datetime.eq(new Timestamp(time)));
        }
        int id = abi.getId();
        if (id != -200) {
            filter = filter.and(bm.id.eq(id));
        }
        return filter;
    }
}
