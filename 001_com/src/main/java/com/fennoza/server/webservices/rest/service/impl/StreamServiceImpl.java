/*
 * Manages the streams owned by encoder principals: adding, renaming or enabling, deleting and
 * looking them up, with storage going through a StreamServiceStreamsCache over a StreamDAO opened
 * as the system principal. Public edits first consult the encoder's capabilities (whether streams
 * are editable and how many are allowed) and check name uniqueness, then write, audit-log and tell
 * the principal change notifier. The notifier must be set through setPrincipalChangeNotifier
 * before any add, update or delete, since those paths call it directly. An encoder's index 0
 * stream takes the encoder's own UUID and name; an encoder with no stored streams gets such a
 * default either stored by createDefaultForEncoder or only in the list getForEncoder returns.
 * Lookup failures arrive from the cache as CompletionException and are wrapped as StreamException.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.controller.PrincipalChangeNotifier;
import com.fennoza.server.data.model.dao.StreamDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.logging.model.beans.StreamChangeMetaData;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.streams.UuidGen;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

/**
 * Provides an implementation of {@link StreamService}
 *
 */
public class StreamServiceImpl implements StreamService {

    /**
     * Provides a map of input to RBAC capabilities
     */
    private final Function<RBACPrincipal, Optional<EncoderCapabilities>> encoderCapabilities;
    /**
     * Resolves principals by name or UUID for name checks and for finding a stream's encoder.
     */
    private final PrincipalManagementProvider pmp;
    /**
     * Null until setPrincipalChangeNotifier is called; add, update and delete paths dereference
     * it.
     */
    private PrincipalChangeNotifier principalChangeNotifier;
    private StreamServiceStreamsCache streams;
    
    /**
     * Creates a new instance using the specified {@link PrincipalManagementProvider}
     * @param pmp PrincipalManagementProvider to use
     * @param clusterServerId Cluster server ID
     * @param metricsSupplier provides access to the metrics collector
     * @param encoderCaps function that provides a map of input to RBAC capabilities
     */
    public StreamServiceImpl(PrincipalManagementProvider pmp, int clusterServerId, Supplier<Metrics> metricsSupplier, Function<RBACPrincipal, Optional<EncoderCapabilities>> encoderCaps) {
        this.pmp = pmp;
        // The metrics supplier is read once here; the DAO acts as RBACPrincipal.SYSTEM for the
        // given cluster server.
        this.streams = new StreamServiceStreamsCache(new StreamDAO(clusterServerId, RBACPrincipal.SYSTEM, metricsSupplier.get()));
        this.encoderCapabilities = encoderCaps;
    }
    
    @Override
    public void setPrincipalChangeNotifier(PrincipalChangeNotifier notifier) {
        this.principalChangeNotifier = notifier;
    }
    
    @Override
    public String getStreamName(StreamID streamId) throws StreamException {
        // An unknown stream UUID falls back to the owner's name; streamId.getOwner() is evaluated
        // even when the stream is found, since the method reference binds its receiver
        // immediately.
        return get(streamId.getStreamUUID())
                .map(EVStream::getName)
                .orElseGet(streamId.getOwner()::getName);
    }
    
    /**
     * Returns the EncoderCapabilities for a RBACPrincipal.
     * @param rp RBACPrincipal
     * @return EncoderCapabilities for {@code rp}.
     */
    protected Optional<EncoderCapabilities> getCapabilities(RBACPrincipal rp) {
        return this.encoderCapabilities.apply(rp);
    }

    @Override
    public void add(EVStream stream, RBACPrincipal asAuthorized) throws StreamException {
        // Missing capabilities raise a JAX-RS NotFoundException (404) rather than a
        // RestErrorException.
        EncoderCapabilities ec = getCapabilities(asAuthorized).orElseThrow(() -> new NotFoundException("Failed to load encoder component info: " + asAuthorized.getName()));
        
        if(!ec.getEditableStreams()) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "editing_streams_not_supported");
        }
        // The limit test is exact equality: with 4 streams allowed, an encoder holding 4 is
        // rejected and one holding 3 may add.
        if(ec.getNumberAllowedStreams() == getCountForEncoder(asAuthorized.getUuid())) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "stream_count_at_maximum");
        }
        // A stream named after its own encoder skips the uniqueness check, which would otherwise
        // fail because a principal of that name exists.
        if(!stream.getName().equals(asAuthorized.getName())) {
            if(!nameCheck(stream.getName())) {
                throw RestErrorException.build(Response.Status.CONFLICT, "duplicate_name_not_permitted");
            }
        }
        try {
            // A stored stream with the same name is removed so the new one replaces it; after a
            // passed name check only a stream whose encoder no longer resolves to a principal can
            // be found, while for an encoder-named stream any stream of that name is replaced.
            Optional<EVStream> old = streams.getByStreamName(stream.getName());
            if(old.isPresent()) {
                streams.deleteStream(old.get());
            }
            if(stream.getName().equals(asAuthorized.getName())) {
                /* A stream named after the encoder is placed at index 0. */
                stream = stream.withIndex(0);
            }
            // Assigns the stream ID, stores the stream and notifies listeners before the audit
            // entry is written.
            addWithoutChecks(stream, asAuthorized);
            AuditLog.log(AuditLog.AuditLogType.STREAM_CHANGE, new StreamChangeMetaData("CREATE",
                    asAuthorized.getName(), stream.getName(), stream.getEnabled()));
        } catch(SQLException ex) {
            // Database failures become a 500 response with the code "exception".
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", ex);
        }
    }
    
    /**
     * Inserts an EVStream for a RBACPrincipal without any limits, restrictions or checks.
     * @param stream EVStream to insert
     * @param asAuthorized Stream owner
     */
    private void addWithoutChecks(EVStream stream, RBACPrincipal asAuthorized) throws SQLException {
        /* Note: The index 0 stream uses the encoder's UUID. */
        final EVStream newStream = stream.withStreamId((stream.getIndex() == 0) ? asAuthorized.getUuid() : UuidGen.generateStreamUuid(stream.getName(), stream.getEncoderId()));
        // The copy with the assigned ID, not the argument, is stored and passed to the notifier,
        // so both see the same ID.
        streams.add(newStream);
        principalChangeNotifier.onStreamChange(asAuthorized, newStream, PrincipalChangeNotifier.ChangeType.ADD);
    }

    @Override
    public void update(EVStream stream, RBACPrincipal asAuthorized) throws StreamException {
        final EncoderCapabilities ec = getCapabilities(asAuthorized).orElseThrow(() -> new NotFoundException("Failed to load encoder component info: " + asAuthorized.getName()));
        if(!ec.getEditableStreams()) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "editing_streams_not_supported");
        }
        // A null name means the name is left unchanged, so uniqueness is checked only when a new
        // name is supplied.
        if(stream.getName() != null) {
            if(!nameCheckForUpdate(stream)) {
                throw RestErrorException.build(Response.Status.CONFLICT, "duplicate_name_not_permitted");
            }
        }
        try {
            // The stream must exist and belong to the caller; a stream of another encoder gives
            // the same not-found result as a missing one.
            EVStream es = streams.getByStreamId(stream.getStreamId())
                    .filter(vs -> vs.getEncoderId().equals(asAuthorized.getUuid()))
                    .orElseThrow(() -> new NotFoundException("Failed to find the stream"));
            // Another stream already holding the requested name is deleted; the stream being
            // updated is excluded so keeping its own name deletes nothing.
            Optional<EVStream> old = streams.getByStreamName(stream.getName()).filter(vs -> !Objects.equals(vs.getStreamId(), stream.getStreamId()));
            if(old.isPresent()) {
                streams.deleteStream(old.get());
            }
            // Only non-null request fields are applied to the stored copy, so its ID, encoder and
            // index are kept.
            if(stream.getEnabled() != null) {
                es = es.withEnabled(stream.getEnabled());
            }
            if(stream.getName() != null) {
                es = es.withName(stream.getName());
            }
            // The index tested is the one in the request, not the stored stream's; the encoder's
            // own name is refused for any index but 0.
            if(stream.getName() != null && stream.getName().equals(asAuthorized.getName()) && stream.getIndex() != 0) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "encoder_name_only_permitted_at_index_0");
            }
            // Writes the merged copy, not the request object.
            streams.update(es);
            AuditLog.log(AuditLog.AuditLogType.STREAM_CHANGE, new StreamChangeMetaData("UPDATE", 
                asAuthorized.getName(), stream.getName(), stream.getEnabled()));
            
            // Listeners receive the merged stream with the applied changes.
            principalChangeNotifier.onStreamChange(asAuthorized, es, PrincipalChangeNotifier.ChangeType.EDIT);
        } catch(CompletionException | SQLException ex) {
            // Here CompletionException is also mapped to a 500 response, unlike the lookup
            // methods, which wrap it as StreamException.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", ex);
        }
    }
    
    @Override
    public void delete(EVStream stream, RBACPrincipal asAuthorized) throws StreamException {
        // A missing or foreign stream gives a 400 with "stream_not_found" here, not the
        // NotFoundException used by update.
        final EVStream es = streams.getByStreamId(stream.getStreamId())
                .filter(vs -> vs.getEncoderId().equals(asAuthorized.getUuid()))
                .orElseThrow(() -> RestErrorException.build(Response.Status.BAD_REQUEST, "stream_not_found"));
        // An encoder's last stored stream cannot be removed through this method;
        // deleteAllForEncoder bypasses this rule.
        if(getCountForEncoder(asAuthorized.getUuid()) == 1) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "deleting_remaining_stream_not_allowed");
        }
        deleteWithoutChecks(es, asAuthorized);
    }
    
    /**
     * Deletes a stream for an encoder without applying rules or checks.
     * @param stream EVStream to delete
     * @param encoder RBACPrincipal to delete for
     */
    private void deleteWithoutChecks(EVStream stream, RBACPrincipal encoder) {
        try {
            // Steps run as delete, audit, notify; a database failure stops before the audit entry
            // and notification.
            streams.deleteStream(stream);
            AuditLog.log(AuditLog.AuditLogType.STREAM_CHANGE, new StreamChangeMetaData("DELETE",
                    encoder.getName(), stream.getName(), stream.getEnabled()));
            principalChangeNotifier.onStreamChange(encoder, stream, PrincipalChangeNotifier.ChangeType.REMOVE);
        } catch(SQLException ex) {
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", ex);
        }
    }

    @Override
    public void deleteAllForEncoder(RBACPrincipal asAuthorized) throws StreamException {
        // Goes through getForEncoder, so for an encoder with nothing stored the unstored default
        // stream is passed to deleteWithoutChecks; the last-stream rule is not applied.
        getForEncoder(asAuthorized).forEach(stream -> deleteWithoutChecks(stream, asAuthorized));
    }

    @Override
    public void createDefaultForEncoder(RBACPrincipal asAuthorized) {
        try {
            // A default is created only when nothing is stored, so repeated calls do nothing once
            // the encoder has streams.
            List<EVStream> each = streams.getForEncoder(asAuthorized.getUuid());
            if(each.isEmpty()) {
                String name = asAuthorized.getName();
                // Built like getForEncoder's default at index 0 and named after the encoder, so
                // addWithoutChecks gives it the encoder's UUID.
                EVStream defaultStream = new EVStream(0, asAuthorized.getUuid(), asAuthorized.getUuid(), name, true);
                addWithoutChecks(defaultStream, asAuthorized);
            }
        } catch(CompletionException | SQLException ex) {
            // Failures are only logged as a warning; the caller is not told.
            Slf4jLoggerManager.getSystemLogger().warn("Failed to create default stream for encoder: {}", asAuthorized.getName(), ex);
        }
    }

    @Override
    public boolean belongsToEncoder(String streamName, RBACPrincipal asAuthorized) throws StreamException {
        try {
            // An unknown stream name gives false.
            return streams.getByStreamName(streamName).map(vs -> vs.getEncoderId().equals(asAuthorized.getUuid())).orElse(false);
        } catch(CompletionException ex) {
            throw new StreamException(ex);
        }
    }

    @Override
    @SneakyThrows
    public List<EVStream> getForEncoder(RBACPrincipal asAuthorized) throws StreamException {
        List<EVStream> each;
        try {
            each = streams.getForEncoder(asAuthorized.getUuid());
            // The default is not stored; a fresh list holding only it is returned, which
            // getCountForEncoder does not see.
            if(each.isEmpty()) {
                String name = asAuthorized.getName();
                final EVStream defaultStream = new EVStream(0, asAuthorized.getUuid(), asAuthorized.getUuid(), name, true);
                each = new ArrayList<>();
                each.add(defaultStream);
            }
        } catch(CompletionException ex) {
            throw new StreamException(ex);
        }
        return each;
    }

    @Override
    @SneakyThrows
    public Optional<EVStream> get(UUID streamUuid) throws StreamException {
        try {
            return streams.getByStreamId(streamUuid);
        } catch(CompletionException ex) {
            throw new StreamException(ex);
        }
    }

    @Override
    @SneakyThrows
    public Optional<EVStream> get(String streamName) throws StreamException {
        try {
            return streams.getByStreamName(streamName);
        } catch(CompletionException ex) {
            throw new StreamException(ex);
        }
    }
    
    @Override
    public Optional<EVStream> get(UUID encoderId, int index) throws StreamException {
        try {
            // Returns the first stream at the index, or empty when none matches.
            return streams.getForEncoder(encoderId).stream().filter(es -> es.getIndex() == index).findFirst();
        } catch(CompletionException ex) {
            throw new StreamException(ex);
        }
    }

    @Override
    @SneakyThrows
    public int getCountForEncoder(UUID encoderUuid) throws StreamException {
        try {
            // Counts only stored streams, so an encoder with none stored counts 0 although
            // getForEncoder returns one.
            return streams.getForEncoder(encoderUuid).size();
        } catch(CompletionException ex) {
            throw new StreamException(ex);
        }
    }

    @Override
    @SneakyThrows
    public boolean nameCheck(String name) throws StreamException {
        try {
            // A name is free only if no principal has it and no stored stream of that name belongs
            // to a resolvable principal; naming a stream after an existing encoder gives false.
            Optional<RBACPrincipal> encoder = pmp.getPrincipal(name);
            Optional<RBACPrincipal> otherEncoder = streams.getByStreamName(name).map(EVStream::getEncoderId).flatMap(pmp::getPrincipal);
            return !encoder.isPresent() && !otherEncoder.isPresent();
        } catch(CompletionException ex) {
            throw new StreamException(ex);
        }
    }
    
    @SneakyThrows
    public boolean nameCheckForUpdate(EVStream stream) throws StreamException {
        try {
            final Optional<EVStream> vstr = streams.getByStreamName(stream.getName());
            final Optional<RBACPrincipal> otherEncoder = vstr.map(EVStream::getEncoderId).flatMap(pmp::getPrincipal);
            // True when no stream has the name, its encoder no longer resolves, or it is the same
            // stream; principal names are not consulted here.
            return !vstr.isPresent() || !otherEncoder.isPresent() || vstr.get().getStreamId().equals(stream.getStreamId());
        } catch(CompletionException ex) {
            throw new StreamException(ex);
        }
    }

    @Override
    public int getIndex(String streamName) throws StreamException {
        // An unknown stream name gives 0, the same as an index 0 stream.
        return get(streamName).map(EVStream::getIndex).orElse(0);
    }

    @Override
    public Optional<String> encoderNameForStream(final String streamName) throws StreamException {
        return encoderForStream(streamName).map(RBACPrincipal::getName);
    }

    @Override
    @SneakyThrows
    public Optional<RBACPrincipal> encoderForStream(final String streamName) throws StreamException {
        try {
            // Empty if the name is unknown or the stream's encoder UUID no longer resolves to a
            // principal.
            return streams.getByStreamName(streamName).flatMap(s -> pmp.getPrincipal(s.getEncoderId()));
        } catch(CompletionException ex) {
            throw new StreamException(ex);
        }
    }
    
    @Override
    public int maxStreamForEncoder(RBACPrincipal asAuthorized) {
        // An encoder without capabilities is treated as allowed one stream.
        return getCapabilities(asAuthorized).map(EncoderCapabilities::getNumberAllowedStreams).orElse(1);
    }

}
