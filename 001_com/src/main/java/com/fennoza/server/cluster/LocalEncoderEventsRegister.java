/*
 * Keeps encoder-event registrations in a concurrent in-memory set on this node only, and answers
 * each lookup by filtering the set with a stream. In the encoder lookups, an encoder of '*' acts
 * as a wildcard.
 */
package com.fennoza.server.cluster;

import com.fennoza.server.controller.EncoderEventsManager;
import com.fennoza.server.controller.RegisteredInterestEntry;
import com.fennoza.server.protocol.id.ControlID;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class LocalEncoderEventsRegister implements EncoderEventsManager.EncoderEventsRegister {

    private final Set<RegisteredInterestEntry> cache;

    public LocalEncoderEventsRegister() {
        // The concurrent key set allows adds, removes and scans from several threads at once;
        // entries that are equal under RegisteredInterestEntry.equals are stored once.
        this.cache = ConcurrentHashMap.newKeySet();
    }

    @Override
    public void add(RegisteredInterestEntry encoderEvent) {
        this.cache.add(encoderEvent);
    }

    @Override
    public void removeAllFor(ControlID client) {
        // A null client returns at once instead of reaching the equals call in getAllByClient.
        if (client == null) {
            return;
        }
        // Matches are collected into a list first, so removal starts only after the scan has
        // finished.
        Collection<RegisteredInterestEntry> encoderEvents = getAllByClient(client);
        encoderEvents.forEach(cache::remove);
    }

    private Collection<RegisteredInterestEntry> getAllByClient(ControlID client) {
        return this.cache.stream().filter(e -> client.equals(e.getClient())).collect(Collectors.toList());

    }

    @Override
    public void remove(ControlID client, List<String> encoderNamesList) {
        Collection<RegisteredInterestEntry> eventsForClient = getAllByClient(client);

        eventsForClient.stream().filter(e -> encoderNamesList.contains(e.getEncoder())).forEach(cache::remove);
    }

    @Override
    public Collection<RegisteredInterestEntry> getAllByEvent(String eventId) {
        return this.cache.stream().filter(e -> eventId.equals(e.getEvent()))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<RegisteredInterestEntry> getAllByEncoder(String encoderId) {
        // Entries registered for '*' are returned for every encoder id.
        return this.cache.stream().filter(e -> encoderId.equals(e.getEncoder()) || e.getEncoder().equals("*"))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<RegisteredInterestEntry> getByEncoderAndEvent(String encoderId, String eventId) {
        return this.cache.stream()
                .filter(e -> (encoderId.equals(e.getEncoder()) || e.getEncoder().equals("*")) && eventId.equals(e.getEvent()))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<ControlID> getAllClients() {
        // Clients are not de-duplicated: a client with three entries appears three times.
        return this.cache.stream().map(RegisteredInterestEntry::getClient).collect(Collectors.toList());
    }

}
