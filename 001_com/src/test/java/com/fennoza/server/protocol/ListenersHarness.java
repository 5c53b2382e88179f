/*
 * Starts the server's TCP and UDP control listeners in a test JVM where the web server is already
 * running. It pulls the controller's collaborators out of private fields with get, wires them to
 * each other, then initialises each listener. configure must run before the controller starts,
 * because the timeouts are read at that point. start must run before any client connects, and stop
 * releases the connector and cancels the mux handler. The static fields give tests the controller,
 * login-manager supplier, principal and access providers, policy manager and key delegate.
 * connectEncoder adds a fake TCP encoder that answers the server's commands on a background
 * thread.
 */
package com.fennoza.server.protocol;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.buffer.BufferManager;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.PortPurpose;
import com.fennoza.server.cluster.Protocol;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.connector.Connector;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.StreamStateManager;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.licensing.LicenceChecker;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.mux_handler.MuxHandler;
import com.fennoza.server.receiver.Receiver;
import com.fennoza.server.router.Router;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.sender.Sender;
import com.fennoza.server.webservices.LicensedWebServer;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.protocol.limit.RateLimiter;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;

/**
 * The rest of NetworkServer's licensed branch on top of LicensedWebServer (which stops short of the
 * encoder/viewer side): the receiver, sender, router, connector (TCP 9300/9301, UDP 2048) and the mux
 * handler (UDP 9300), started as initialise starts them. The licence check is never passed.
 */
final class ListenersHarness {
    /**
     * The TCP Peer uses ENCODER and MuxProbe uses MUX_ENCODER, so each registers as its own
     * principal. start gives both the same password and resets the admin's password to
     * ADMIN_PASSWORD.
     */
    static final String ENCODER = "enc1", MUX_ENCODER = "enc2", ENCODER_PASSWORD = "Enc0der-Pass!", ADMIN_PASSWORD = "Adm1n-Pass!x";

    /**
     * These stay null until start has run; tests read them afterwards to build their own sessions.
     */
    static Controller controller;
    /**
     * Tests call get() at each use, so each call reads whatever the controller's field supplies at
     * that moment.
     */
    static Supplier<LoginManager> logins;
    static PrincipalManagementProvider pmp;
    static AccessControlProvider acp;
    static PolicyManager policies;
    static PublicKeysDelegate keys;
    /**
     * Kept only for stop; stop before start throws NullPointerException because both fields are
     * still null.
     */
    private static Connector connector;
    private static MuxHandler mux;

    private ListenersHarness() {
    }

    /**
     * The server name the clients address, and keep-alives after 1 s of silence with a session silent
     * for 6 s closed; read when the controller starts.
     */
    static void configure() {
        // The name must match the "server" address that Peer and MuxProbe send their control
        // messages to.
        Configuration.setProperty("server_name", "server");
        Configuration.setProperty("keep_alive_check_interval", "1000");
        Configuration.setProperty("control_active_timeout", "1000");
        Configuration.setProperty("control_dead_timeout", "6000");
        Configuration.setProperty("tcp_connect_timeout", "5000");
    }

    /**
     * Each get reads a field by name, so a renamed field fails here with NoSuchFieldException. The
     * web server rule must already have set LicensedWebServer.server.
     */
    static void start() throws Exception {
        NetworkServer server = LicensedWebServer.server;
        controller = server.m_controller;
        logins = get(controller, "m_login_manager");
        pmp = get(controller, "m_pmp");
        acp = get(controller, "m_acp");
        policies = controller.getPolicyManager();
        keys = get(server, "publicKeysDelegate");
        LicenceManager licences = get(controller, "m_licence_manager");
        ClusterServer cluster = get(controller, "m_cluster_server");
        Metrics metrics = get(server, "m_metrics");
        ServerSettingDAO settings = AppDataManager.getInstance().getServerSettingsDB();
        connector = get(controller, "m_connector");
        Receiver receiver = get(controller, "m_receiver");
        Sender sender = get(controller, "m_sender");
        Router router = get(controller, "m_router");

        // Encoders below 6.0.0 are checked by the legacy licence checker, set as initialise sets it.
        LicenceChecker legacy = new LicenceChecker();
        legacy.setLicenceManager(licences);
        // get's result type is inferred from setRecorder's parameter, so a field of another type
        // fails here with ClassCastException.
        legacy.setRecorder(get(server, "m_encoder_settings_store"));
        controller.setLegacyLicenceChecker(legacy);

        // The mux handler is given the connector's own limiter object, so TCP and UDP mux
        // connections draw on the same limit.
        RateLimiter limiter = get(connector, "m_connection_rate_limiter");
        // The mux port comes from configuration for the MUX purpose over UDP.
        mux = new MuxHandler(logins, pmp, acp, limiter, Configuration.getConfiguredPort(PortPurpose.MUX, Protocol.UDP),
                Executors.newCachedThreadPool(), policies, settings, keys, metrics);
        mux.setController(controller);
        mux.setConnector(connector);
        mux.setLicenceManager(licences);
        mux.setUDPConnectionManager(connector.getUDPConnectionManager());
        // This listener is set on the class, not on an instance.
        BufferManager.setLaggersKickedListener(controller);
        connector.setRouterInterface(router);
        connector.setReceiverInterface(receiver);
        connector.setSenderInterface(sender);
        // Stream errors from the receiver, sender and router are all reported to the controller.
        receiver.setStreamErrorListener(controller);
        sender.setStreamErrorListener(controller);
        router.setStreamErrorListener(controller);
        router.setMetrics(metrics);
        sender.setMetrics(metrics);
        mux.setMetrics(metrics);
        // Listeners initialise in order: receiver, sender, router, connector, mux. The first false
        // skips the rest and throws without saying which one failed.
        if (!receiver.initialise() || !sender.initialise() || !router.initialise(cluster.getRouterCache())
                || !connector.initialise(StreamStateManager.instance(), logins, pmp, acp, licences, policies, keys, settings::getFipsEnforce, settings::getExcludedCryptoAlgorithms)
                || !mux.initialise()) {
            throw new IllegalStateException("listeners did not start");
        }

        // The admin's password set through the login manager (BASIC and SCRAM records), and encoder
        // principals as EncodersResource.createEncoder makes them.
        logins.get().setPassword(LicensedWebServer.ADMIN, ADMIN_PASSWORD, false);
        for (String name : new String[]{ENCODER, MUX_ENCODER}) {
            // Each run of start builds a new principal with a random uuid in the administrators
            // group, created and modified by the system principal.
            RBACPrincipal encoder = new RBACPrincipal(java.util.UUID.randomUUID(), name, PrincipalType.Encoder, RBACPrincipal.ADMINISTRATORS_UUID,
                    "", RBACPrincipal.SYSTEM_UUID, RBACPrincipal.SYSTEM_UUID, Instant.now(), Instant.now());
            pmp.addPrincipal(encoder);
            logins.get().setPassword(encoder, ENCODER_PASSWORD);
            // Each encoder gets its default stream record before any client connects.
            controller.getStreamService().createDefaultForEncoder(encoder);
        }
    }

    /**
     * Starts the listeners and connects the fake TCP encoder ENCODER, which reports model S400 with the
     * firmware and capabilities hash given, lets answer fill in the reply to any other command (keep-alives
     * go unanswered), and is returned once the server holds its capabilities.
     */
    static Peer connectEncoder(String firmware, String capabilitiesHash, Consumer<Command> answer) throws Exception {
        // Called before start, so start's admin setPassword runs last and ADMIN_PASSWORD is the
        // password that holds.
        LicensedWebServer.adminToken();   // start then sets another admin password
        start();
        Peer encoder = new Peer("encoder", ENCODER, ENCODER_PASSWORD);
        // The thread drains strangers (commands sent from peers with no listener, such as the
        // server) and replies to each one from ENCODER back to the command's sender.
        Thread answering = new Thread(() -> {
            try {
                while (true) {
                    Message m = encoder.strangers.take();
                    Command c = m.getCommand();
                    // component_info is filled in and sent back; the server stores the
                    // capabilities under this hash, which the wait below polls for.
                    if (c instanceof ComponentInfo) {
                        ((ComponentInfo) c).setModel("S400");
                        ((ComponentInfo) c).setFirmwareVersion(firmware);
                        ((ComponentInfo) c).setCapabilitiesHash(capabilitiesHash);
                    } else if (c.getCommandName().equals("keep_alive")) {
                        // continue skips sendResponse, so keep-alives get no response.
                        continue;
                    } else {
                        // answer changes the command in place, and that same object is then
                        // wrapped in the Response.
                        answer.accept(c);
                    }
                    encoder.scheduler.sendResponse(new Response(c, m.getFrom(), ENCODER), m.getFrom());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and lets the thread end.
                Thread.currentThread().interrupt();
            }
        });
        // As a daemon, the thread blocked in take does not keep the JVM alive after the tests.
        answering.setDaemon(true);
        answering.start();
        // The answering thread runs before login, so commands arriving during admission are
        // answered rather than left in the queue.
        assertTrue(encoder.login(false));
        // Polls at most 200 times, 100 ms apart, about 20 s in total. On timeout it returns the
        // encoder anyway without failing, so a caller relying on the capabilities must check for
        // them itself.
        for (int i = 0; i < 200 && !AppDataManager.getInstance().getCapabilitiesStoreDAO().has(capabilitiesHash); i++) {
            Thread.sleep(100);
        }
        return encoder;
    }

    /**
     * Requires start to have run.
     */
    static void stop() {
        connector.releaseResources();
        mux.cancel();
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first field with
     * that name, so a subclass field hides a superclass field of the same name. The unchecked cast
     * means a wrong type only shows up at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
