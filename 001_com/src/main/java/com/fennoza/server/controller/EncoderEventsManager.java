/*
 * Keeps a register of which control clients want events from which encoders. System events,
 * encoder events and commands-as-events go only to interested clients whose principals hold
 * MONITOR_ENCODERS over the sender. registerInterest, removeInterest and purgeClient edit the
 * register. The sending and forwarding methods read it through findAllAllowedClientsInCluster and
 * hand the allowed client names to the controller. The SystemEvent form of recordEvent instead
 * persists the event through the DAO and returns its id, which updateEventSendState and getEvents
 * use later. initCaches must set the static register before any method touches it, and the
 * controller and control lookup are supplied through setters after construction.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.domain.EncoderStatusQuery;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.events.Event;
import com.fennoza.server.cams.CamsComms.CAMSSEND_STATE;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.data.model.dao.EncoderEventsDAO;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class EncoderEventsManager {
    /**
     * Stays null until setController is called; while it is null, sendEvent and the forwarding
     * recordEvent variants deliver nothing.
     */
    private ControllerInterface m_controller = null;
    private EncoderEventsDAO m_encoderEventsDAO;
    private ControlLookup m_controlLookup;
    /**
     * Static, so every instance of this class shares it; it is null until initCaches runs, and
     * every register call fails before then.
     */
    private static EncoderEventsRegister m_clients_register;
    private final PrincipalManagementProvider m_pmp;
    private final AccessControlProvider m_acp;
    /**
     * Wildcard encoder name: a lookup for it matches entries of every encoder instead of a single
     * one.
     */
    public static final String ALL_ENCODERS = "*";

    public EncoderEventsManager(PrincipalManagementProvider pmp, AccessControlProvider acp) {
        m_pmp = pmp;
        m_acp = acp;
    }

    public void setControlLookup(ControlLookup control_lookup) {
        m_controlLookup = control_lookup;
    }

    public void setController(ControllerInterface controller) {
        m_controller = controller;
    }

    public static void initCaches(ClusterServer cluster_server) {
        m_clients_register = cluster_server.getEncoderEventsRegister();
    }

    /**
     * Each call adds one entry holding the encoder, client and event; the event is null when the
     * client registered for the encoder as a whole.
     */
    private synchronized void addToCache(String encoder, ControlID client, String event) {
        RegisteredInterestEntry interest = new RegisteredInterestEntry(encoder, client, event);
        m_clients_register.add(interest);
    }

    public void setEncoderEventsDB(EncoderEventsDAO events_db) {
        m_encoderEventsDAO = events_db;
    }

    private boolean equals(Object a, Object b) {
        if (a == null && b == null) {
            return true;
        }

        if (a != null && b != null) {
            return a.equals(b);
        }

        return true;
    }

    /**
     * Persists the event for the sender and returns the DAO's id. Null input returns -1 without
     * storing anything. A -1 from the DAO or an SQLException becomes a
     * SystemEventProcessException, so a successful call never returns -1.
     */
    @SneakyThrows
    public synchronized long recordEvent(SystemEvent event, RBACPrincipal from) throws SystemEventProcessException {
        if (event == null || from == null) {
            return -1;
        }

        Slf4jLoggerManager.getSystemLogger().debug("Recording SystemEvent event: {}", event.getType());

        try {
            long eventID = storeEvent(event, from);
            if (eventID == -1) {
                throw new SystemEventProcessException("Failed to record system event");
            }
            return eventID;
        } catch (SQLException e) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to record system event", e);
            throw new SystemEventProcessException("Failed to record system event", e);
        }
    }

    /**
     * Forwards a SystemEvent live, without storing it, to clients interested in the sender's own
     * name as encoder. For example, a sender named enc1 reaches clients registered for enc1 whose
     * principals hold MONITOR_ENCODERS over it. Null input or no allowed client sends nothing.
     */
    public synchronized void sendEvent(SystemEvent event, RBACPrincipal from) {
        if (event == null || from == null) {
            return;
        }

        Set<ControlID> allAllowed;
        if (m_controller != null && (allAllowed = findAllAllowedClientsInCluster(from, from.getName()))
                != null && !allAllowed.isEmpty()) {

            // The controller addresses clients by name, so the ControlIDs are reduced to a set of
            // names.
            final Set<String> allowed = allAllowed
                    .stream()
                    .map(ControlID::getName)
                    .collect(Collectors.toSet());
            m_controller.updateSystemEvent(event, allowed);
        }
    }

    /**
     * Keeps the interested clients whose control session resolves to a principal holding
     * MONITOR_ENCODERS over from. A client is dropped when it has no session or when the principal
     * provider does not know its principal name. The result is a new set and is never null.
     */
    private Set<ControlID> findAllAllowedClientsInCluster(RBACPrincipal from, String encoder) {
        Set<ControlID> interestedClientsInCluster = getInterestedClientsInCluster(encoder);
        Set<ControlID> allAllowed = interestedClientsInCluster
                .stream()
                .filter(c -> m_controlLookup.getSession(c)
                        .map(s -> s.principalName)
                        .flatMap(m_pmp::getPrincipal)
                        .map(p -> m_acp.hasAllPermissions(p,
                                from,
                                Permission
                                        .permissions(Permission.PermissionType.MONITOR_ENCODERS)))
                        .orElse(false))
                .collect(Collectors.toSet());
        return allAllowed;
    }

    /**
     * Uses the same filtering as sendEvent, but the encoder is passed in rather than taken from
     * the sender's name, and the controller receives that encoder name with the event.
     */
    public synchronized void recordEvent(RBACPrincipal from, Event event, String encoder) {
        if (event == null || encoder == null) {
            return;
        }

        Set<ControlID> allAllowed;
        if (m_controller != null && (allAllowed = findAllAllowedClientsInCluster(from, encoder))
                != null && !allAllowed.isEmpty()) {

            final Set<String> allowed = allAllowed
                    .stream()
                    .map(ControlID::getName)
                    .collect(Collectors.toSet());
            m_controller.forwardEvent(event, allowed, encoder);
        }
    }

    /**
     * Turns a command issued by from into an event for clients interested in from's name as
     * encoder.
     */
    public synchronized void recordEvent(Command command, RBACPrincipal from) {
        if (command == null || from == null) {
            return;
        }

        Set<ControlID> allAllowed;
        if (m_controller != null && (allAllowed = findAllAllowedClientsInCluster(from, from.getName()))
                != null && !allAllowed.isEmpty()) {

            final Set<String> allowed = allAllowed
                    .stream()
                    .map(ControlID::getName)
                    .collect(Collectors.toSet());
            m_controller.forwardCommandAsEvent(command, allowed, from.getName());
        }
    }

    public void updateEventSendState(long eventId, CAMSSEND_STATE eventSendState) {
        m_encoderEventsDAO.updateEvent(eventId, eventSendState);
    }

    public List<SystemEvent> getEvents(CAMSSEND_STATE eventSendState, int num) {
        return m_encoderEventsDAO.getEvents(eventSendState, num);
    }

    private long storeEvent(SystemEvent event, RBACPrincipal from) throws SQLException {
        return m_encoderEventsDAO.insertEvent(event, from);
    }

    /**
     * The query's encoder name is first resolved to a principal; an unknown encoder yields null
     * rather than an empty result.
     */
    public EncoderStatusQuery getEvents(EncoderStatusQuery query) {
        Optional<RBACPrincipal> op = m_pmp.getPrincipal(query.getEncoder());
        return op.map(p -> m_encoderEventsDAO.getEvents(query, p)).orElse(null);
    }

    public synchronized void purgeClient(ControlID client) {
        // remove from cache
        m_clients_register.removeAllFor(client);
    }

    /**
     * Adds one entry per encoder and event pair. Encoders [A, B] with events [x, y] add four
     * entries; with events null they add (A, null) and (B, null); with an empty, non-null event
     * list they add none. A null client or no encoders adds nothing.
     */
    public void registerInterest(List<String> encoders, ControlID client, List<String> events) {
        if (encoders == null || encoders.size() == 0 || client == null) {
            return;
        }

        for (String encoder : encoders) {
            // Without additional events the client is registered for the encoder alone.
            for (String event : events != null ? events : Collections.singletonList((String) null)) {
                addToCache(encoder, client, event);
            }
        }
    }

    public synchronized void removeInterest(List<String> encoders, ControlID client) {
        m_clients_register.remove(client, encoders);
    }

    /**
     * Returns client names, each once. With "*", entries are matched by event across all encoders;
     * otherwise by both encoder and event. encoder must not be null.
     */
    public Set<String> getInterestedClients(String encoder, String event) {
        Collection<RegisteredInterestEntry> all;
        if (encoder.equals(ALL_ENCODERS)) {
            all = m_clients_register.getAllByEvent(event);
        } else {
            all = m_clients_register.getByEncoderAndEvent(encoder, event);
        }

        return all.stream()
                .map(RegisteredInterestEntry::getClient)
                .map(ControlID::getName)
                .collect(Collectors.toSet());
    }

    /**
     * With "*", every client in the register counts, whatever it registered for; otherwise only
     * clients with an entry for that encoder count.
     */
    private Set<ControlID> getInterestedClientsInCluster(String encoder) {
        if (ALL_ENCODERS.equals(encoder)) {
            return m_clients_register.getAllClients()
                    .stream()
                    .collect(Collectors.toSet());
        } else {
            return m_clients_register.getAllByEncoder(encoder)
                    .stream()
                    .map(RegisteredInterestEntry::getClient)
                    .collect(Collectors.toSet());
        }
    }

    public ControllerInterface getController() {
        return m_controller;
    }

    public ControlLookup getControlLookup() {
        return m_controlLookup;
    }

    /**
     * Storage for interest entries, obtained from the cluster server in initCaches; the manager
     * only adds, removes and queries through it.
     */
    public interface EncoderEventsRegister {
        void add(RegisteredInterestEntry interest);

        void removeAllFor(ControlID client);

        void remove(ControlID client, List<String> encoders);

        Collection<RegisteredInterestEntry> getAllByEvent(String event);

        Collection<RegisteredInterestEntry> getAllByEncoder(String encoder);

        Collection<RegisteredInterestEntry> getByEncoderAndEvent(String encoder, String event);

        Collection<ControlID> getAllClients();
    }
}
