/*
 * Reads and writes rows of the app schema's stream table, building each EVStream from a row's
 * index, stream id, encoder id, name and enabled flag. Every public method returns early on null
 * or empty input (blank for names) without touching the database, and otherwise runs its query
 * through one QueryDSLDB transaction helper, so failures surface as SQLException. Single-row
 * lookups pick the row with the highest index when several match. The single add can assign the
 * first free index for the stream's encoder before inserting, while the batch add inserts indices
 * exactly as given.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.generated.app.QStream;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.streams.EVStream;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import java.sql.SQLException;

/**
 * DAO for the Stream table in app database.
 */
public class StreamDAO extends QueryDSLDB {

    private RBACPrincipal owner;

    public StreamDAO(Integer streamMaxPoolSize, RBACPrincipal owner, Metrics metrics) {
        super(streamMaxPoolSize, metrics);
        setSchema(SCHEMA_APP);
        this.owner = owner;
    }

    /**
     * Returns the stream with this stream id. If several rows share the id, the descending index
     * order plus fetchFirst yields the one with the highest index. It is empty when the id is null
     * or no row matches.
     */
    public Optional<EVStream> get(UUID stream) throws SQLException {
        if (stream == null) {
            return Optional.empty();
        }
        QStream qStream = QStream.stream;
        Tuple tuple = doTransactionChecked(con -> con.select(Projections.tuple(
            qStream.index,
            qStream.streamId,
            qStream.encoderId,
            qStream.name,
            qStream.enabled
        ))
            .from(qStream)
            .where(qStream.streamId.eq(stream))
            .orderBy(qStream.index.desc())
            .fetchFirst());
        // fetchFirst gives null when no row matches, so this is the not-found case.
        if (tuple == null) {
            return Optional.empty();
        }
        return Optional.of(
            new EVStream(
                tuple.get(qStream.index),
                tuple.get(qStream.streamId),
                tuple.get(qStream.encoderId),
                tuple.get(qStream.name),
                tuple.get(qStream.enabled)));
    }

    /**
     * Looks up by exact name with the same highest-index rule. Null, empty or whitespace-only
     * names return empty without running a query.
     */
    public Optional<EVStream> get(String name) throws SQLException {
        if (name == null || StringUtils.isBlank(name)) {
            return Optional.empty();
        }
        QStream qStream = QStream.stream;
        Tuple tuple = doTransactionChecked(con -> con.select(Projections.tuple(
            qStream.index,
            qStream.streamId,
            qStream.encoderId,
            qStream.name,
            qStream.enabled
        ))
            .from(qStream)
            .where(qStream.name.eq(name))
            .orderBy(qStream.index.desc())
            .fetchFirst());
        if (tuple == null) {
            return Optional.empty();
        }
        return Optional.of(
            new EVStream(
                tuple.get(qStream.index),
                tuple.get(qStream.streamId),
                tuple.get(qStream.encoderId),
                tuple.get(qStream.name),
                tuple.get(qStream.enabled)));
    }

    /**
     * Returns all streams of one encoder, highest index first. The list is empty when the encoder
     * id is null or it has no streams.
     */
    public List<EVStream> getForEncoder(UUID encoderId) throws SQLException {
        if (encoderId == null) {
            return Collections.emptyList();
        }
        QStream qStream = QStream.stream;
        List<Tuple> tuples = doTransactionChecked(con -> con.select(Projections.tuple(
            qStream.index,
            qStream.streamId,
            qStream.encoderId,
            qStream.name,
            qStream.enabled
        ))
            .from(qStream)
            .where(qStream.encoderId.eq(encoderId))
            .orderBy(qStream.index.desc())
            .fetch());
        List<EVStream> list = new ArrayList<>();
        for (Tuple t : tuples) {
            list.add(new EVStream(
                t.get(qStream.index),
                t.get(qStream.streamId),
                t.get(qStream.encoderId),
                t.get(qStream.name),
                t.get(qStream.enabled)));
        }
        return list;
    }

    /**
     * Inserts one stream. An index of -1 asks for automatic assignment, and that index is computed
     * inside the same transaction as the insert.
     */
    public void add(EVStream stream) throws SQLException {
        if (stream == null) {
            return;
        }
        doTransactionVoidChecked(con -> {
            EVStream streamToInsert = stream;
            if (stream.getIndex() == -1) {
                QStream qStream = QStream.stream;
                // Fetches the indices this encoder already uses in ascending order, so a single
                // pass can find the lowest gap.
                List<Integer> indices = con.select(qStream.index)
                    .from(qStream)
                    .where(qStream.encoderId.eq(stream.getEncoderId()))
                    .orderBy(qStream.index.asc())
                    .fetch();
                // find the first free index in the ascending sequence
                int i = 0;
                // Advances while each index equals its position and stops at the first mismatch.
                // For example, [0,1,3] gives 2, [0,1,2] gives 3, and no rows gives 0.
                for (Integer index : indices) {
                    if (index != i) {
                        break;
                    }
                    i++;
                }
                // The insert uses the EVStream returned by withIndex, which carries the chosen
                // index.
                streamToInsert = streamToInsert.withIndex(i);
            }
            executeAdd(streamToInsert, con);
        });
    }

    private void executeAdd(@NotNull EVStream stream, SQLQueryFactory con) {
        QStream qStream = QStream.stream;
        con.insert(qStream)
            .set(qStream.index, stream.getIndex())
            .set(qStream.streamId, stream.getStreamId())
            .set(qStream.encoderId, stream.getEncoderId())
            .set(qStream.name, stream.getName())
            .set(qStream.enabled, stream.getEnabled())
            .execute();
    }

    /**
     * Inserts many streams as one batch. Indices are written as given, with no -1 assignment. It
     * returns the stream ids as a set, so a repeated id appears once. Null or empty input returns
     * an empty set without a query.
     */
    public Collection<UUID> add(Collection<EVStream> streams) throws SQLException {
        if (streams == null || streams.isEmpty()) {
            return Collections.emptySet();
        }
        QStream qStream = QStream.stream;
        return doTransactionChecked(con -> {
            Set<UUID> ids = new HashSet<>();
            SQLInsertClause insert = con.insert(qStream);
            for (EVStream stream : streams) {
                insert.set(qStream.index, stream.getIndex())
                    .set(qStream.streamId, stream.getStreamId())
                    .set(qStream.encoderId, stream.getEncoderId())
                    .set(qStream.enabled, stream.getEnabled())
                    .set(qStream.name, stream.getName())
                    .addBatch();
                ids.add(stream.getStreamId());
            }
            // A single execute sends every row queued by addBatch.
            insert.execute();
            return ids;
        });
    }

    public void update(EVStream stream) throws SQLException {
        if (stream == null) {
            return;
        }
        doTransactionVoidChecked(con -> executeUpdate(stream, con));
    }

    /**
     * Partial update matched by stream id. Only a non-null enabled flag or name is written, and
     * index and encoder id are never changed here.
     */
    private void executeUpdate(@NotNull EVStream stream, SQLQueryFactory con) {
        QStream qStream = QStream.stream;
        SQLUpdateClause updateClause = con.update(qStream);
        if (stream.getEnabled() != null) {
            updateClause.set(qStream.enabled, stream.getEnabled());
        }
        if (stream.getName() != null) {
            updateClause.set(qStream.name, stream.getName());
        }
        updateClause.where(qStream.streamId.eq(stream.getStreamId()))
            .execute();
    }

    /**
     * One update clause gathers each stream's set and where conditions as its own batch entry
     * through addBatch. Each entry writes only that stream's non-null name and enabled fields.
     */
    public void update(Set<EVStream> streams) throws SQLException {
        if (streams == null || streams.isEmpty()) {
            return;
        }
        QStream qStream = QStream.stream;
        doTransactionVoidChecked(con -> {
            SQLUpdateClause updateClause = con.update(qStream);
            streams.forEach(stream -> {
                if (stream.getName() != null) {
                    updateClause.set(qStream.name, stream.getName());
                }
                if (stream.getEnabled() != null) {
                    updateClause.set(qStream.enabled, stream.getEnabled());
                }
                updateClause.where(qStream.streamId.eq(stream.getStreamId()));
                updateClause.addBatch();
            });
            // Runs every queued update inside the one transaction.
            updateClause.execute();
        });
    }

    public void delete(UUID stream) throws SQLException {
        if (stream == null) {
            return;
        }
        QStream qStream = QStream.stream;
        doTransactionVoidChecked(con -> con.delete(qStream)
            .where(qStream.streamId.eq(stream))
            .execute());
    }

    /**
     * Removes every row whose stream id is in the set with a single IN query.
     */
    public void delete(Set<UUID> streams) throws SQLException {
        if (streams == null || streams.isEmpty()) {
            return;
        }
        QStream qStream = QStream.stream;
        doTransactionVoidChecked(con -> con.delete(qStream)
            .where(qStream.streamId.in(streams))
            .execute());
    }

}
