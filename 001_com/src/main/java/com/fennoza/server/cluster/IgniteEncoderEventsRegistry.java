/*
 * Stores clients' registrations of interest in encoder events in an Ignite cache shared by the
 * whole cluster. The constructor builds a replicated, transactional cache keyed by each entry's
 * calculated key. It declares encoderName, client and event as indexed query fields, and the
 * lookups run SQL against those fields. Each removal first queries a client's entries and then
 * deletes each one by key and value. In the encoder lookups, an encoderName of '*' is a wildcard
 * that matches any encoder.
 */
package com.fennoza.server.cluster;

import com.fennoza.server.controller.EncoderEventsManager;
import com.fennoza.server.controller.RegisteredInterestEntry;
import com.fennoza.server.protocol.id.ControlID;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.QueryIndex;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.cache.query.SqlQuery;
import org.apache.ignite.configuration.CacheConfiguration;

public class IgniteEncoderEventsRegistry implements EncoderEventsManager.EncoderEventsRegister {

    /**
     * getOrCreateCache with this name returns the cache if it already exists in the cluster, and
     * then that cache's configuration stays in effect.
     */
    private static final String ENCODER_EVENT_REGISTRY = "ENCODER_EVENT_REGISTRY";

    private IgniteCache<String, RegisteredInterestEntry> cache;

    public IgniteEncoderEventsRegistry(Ignite cluster) {
        CacheConfiguration<String, RegisteredInterestEntry> cacheConfiguration = new CacheConfiguration<>();
        // REPLICATED keeps a full copy of the registry on every node.
        cacheConfiguration.setCacheMode(CacheMode.REPLICATED);
        cacheConfiguration
                .setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
        cacheConfiguration.setName(ENCODER_EVENT_REGISTRY);

        // Maps the String key and the RegisteredInterestEntry value to a SQL table named after the
        // value type, which the queries below select from.
        QueryEntity sessions = new QueryEntity(String.class.getName(), RegisteredInterestEntry.class.getName());

        // Only the fields listed here can be used in the SQL conditions below, and each name must
        // match a field of the value class.
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("encoderName", String.class.getName());
        fields.put("client", ControlID.class.getName());
        fields.put("event", String.class.getName());
        sessions.setFields(fields);

        sessions.setIndexes(Arrays.asList(
                new QueryIndex("encoderName"),
                new QueryIndex("client"),
                new QueryIndex("event")));

        cacheConfiguration.setQueryEntities(Collections.singleton(sessions));

        this.cache = cluster.getOrCreateCache(cacheConfiguration);
    }

    @Override
    public void add(RegisteredInterestEntry encoderEvent) {
        // The key is derived from the entry itself, so adding an entry whose calculated key
        // already exists replaces the earlier one.
        cache.put(encoderEvent.calculateKey(), encoderEvent);
    }

    @Override
    public void removeAllFor(ControlID client) {
        Collection<RegisteredInterestEntry> encoderEvents = getAllByClient(client);
        encoderEvents.stream().forEach(e -> {
            // The two-argument remove deletes only while the key still maps to an equal entry, so
            // a registration replaced after the query stays.
            cache.remove(e.calculateKey(), e);
        });
    }

    private Collection<RegisteredInterestEntry> getAllByClient(ControlID client) {
        SqlQuery<String, RegisteredInterestEntry> query = new SqlQuery<>(RegisteredInterestEntry.class,
                "client = ?");
        // Returns values only, in a new list, which is empty when the client has no registrations.
        return cache.query(query.setArgs(client)).getAll().stream().map(Cache.Entry::getValue)
                .collect(Collectors.toList());
    }

    @Override
    public void remove(ControlID client, List<String> encoderNamesList) {
        Collection<RegisteredInterestEntry> eventsForClient = getAllByClient(client);

        eventsForClient.stream()
                .filter(e -> encoderNamesList.contains(e.getEncoder())).forEach(e -> {
                    cache.remove(e.calculateKey(), e);
                });
    }

    @Override
    public Collection<RegisteredInterestEntry> getAllByEvent(String eventId) {

        SqlQuery<String, RegisteredInterestEntry> query = new SqlQuery<>(RegisteredInterestEntry.class,
                "event = ?");
        return cache.query(query.setArgs(eventId)).getAll().stream().map(Cache.Entry::getValue)
                .collect(Collectors.toList());

    }

    @Override
    public Collection<RegisteredInterestEntry> getAllByEncoder(String encoderId) {
        SqlQuery<String, RegisteredInterestEntry> query = new SqlQuery<>(RegisteredInterestEntry.class,
                "encoderName = ? OR encoderName = '*'");
        return cache.query(query.setArgs(encoderId)).getAll().stream().map(Cache.Entry::getValue)
                .collect(Collectors.toList());

    }

    @Override
    public Collection<RegisteredInterestEntry> getByEncoderAndEvent(String encoderId, String eventId) {
        SqlQuery<String, RegisteredInterestEntry> query = new SqlQuery<>(RegisteredInterestEntry.class,
                "(encoderName = ? OR encoderName = '*') AND event = ?");
        return cache.query(query.setArgs(encoderId, eventId)).getAll().stream().map(Cache.Entry::getValue)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<ControlID> getAllClients() {
        // DISTINCT returns each client once, even when it has several registrations.
        SqlFieldsQuery sql = new SqlFieldsQuery("SELECT DISTINCT client FROM RegisteredInterestEntry");
        List<List<?>> distinct = cache.query(sql).getAll();
        // each result row holds a single column: the client
        return distinct.stream().map(row -> (ControlID) row.get(0)).collect(Collectors.toList());
    }

}
