/*
 * Runs one real control client per instance. The constructor starts an AutoSelector and builds a
 * MessageScheduler aimed at ports 9300 and 9301 under the name "server". It replaces the
 * scheduler's listener map so that commands from senders nobody listens to land in strangers
 * instead of being lost. Commands, events and closes from listened-to senders go into received,
 * which next reads. request sends one command and waits up to 20 s for its response. login chooses
 * secure or plain TCP through process-wide configuration, then waits for the authentication
 * callback, with the peer acting as its own credential and crypto callback.
 */
package com.fennoza.server.protocol;

import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.highlevel.AutoSelector;
import com.fennoza.protocol.highlevel.MessageScheduler;
import com.fennoza.protocol.highlevel.events.AuthenticationListener;
import com.fennoza.protocol.highlevel.events.ChannelEventListener;
import com.fennoza.protocol.highlevel.events.CommsListener;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The tree's own control client (MessageScheduler on an AutoSelector) as an encoder or a viewer. */
class Peer implements AuthenticationListener, ChannelEventListener, CryptoModuleCallback {
    final AutoSelector selector = new AutoSelector();
    final MessageScheduler scheduler;
    /**
     * Completed once, by authenticated or getNewPassword; later completions are ignored, so a
     * second login on the same peer returns the first result at once.
     */
    final CompletableFuture<Boolean> authenticated = new CompletableFuture<>();
    /**
     * Holds Command objects, EventWrapper objects and the string "closed" in one queue.
     */
    final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    /** Messages from senders no listener was added for (the server, REST's internal sessions), with their sender. */
    final BlockingQueue<Message> strangers = new LinkedBlockingQueue<>();
    private final String user, password;

    Peer(String role, String user, String password, String... listenTo) {
        this.user = user;
        this.password = password;
        // The selector is initialised and started before the scheduler is built on it.
        selector.init();
        selector.start();
        // The double-brace subclass swaps m_message_listeners in its instance initialiser, which
        // runs before any listener is added below.
        scheduler = new MessageScheduler(selector, "127.0.0.1", 9300, 9301, "server", role) {{
            m_message_listeners = new java.util.concurrent.ConcurrentHashMap<String, ChannelEventListener>() {
                @Override
                public ChannelEventListener get(Object from) {
                    // get never returns null: an unknown sender gets a throwaway listener that
                    // forwards only commands, dropping events and closes.
                    ChannelEventListener known = super.get(from);
                    return known != null ? known : new ChannelEventListener() {
                        public void eventReceived(EventWrapper evt) { }
                        // The Message is addressed to user and comes from the sender, so getFrom
                        // later gives the address to reply to.
                        public void messageReceived(Command cmd) { strangers.add(new Message(cmd, user, (String) from)); }
                        public void channelClosed() { }
                    };
                }
            };
        }};
        scheduler.setAuthenticationListener(this);
        scheduler.setCryptoCallback(this);
        // Only an encoder fixes its name to user; other roles keep the name the scheduler is
        // given, which tests read back through getMyName.
        if (role.equals("encoder")) scheduler.setMyName(user);
        // Only the senders listed here deliver into received.
        for (String from : listenTo) {
            scheduler.addMessageListener(from, this);
        }
    }

    /** Sends a command and waits for its response. */
    Response request(Command command, String to) throws Exception {
        CompletableFuture<Response> answer = new CompletableFuture<>();
        CommsListener listener = new CommsListener() {
            public void statusUpdate(int status) {
                // Any status other than FINISHED, CONNECTED or CONNECTING fails the wait, carrying
                // that status number.
                if (status != FINISHED && status != CONNECTED && status != CONNECTING) answer.completeExceptionally(new IllegalStateException("status " + status));
            }
            public void responseReceived(Response response) { answer.complete(response); }
            public void messageSent(Message message) { }
        };
        // The previous request's sender is dropped just after its answer is handed over.
        while (!scheduler.sendMessage(command, to, listener)) {
            Thread.sleep(10);
        }
        // Throws TimeoutException after 20 s; a status failure arrives wrapped in
        // ExecutionException.
        return answer.get(20, TimeUnit.SECONDS);
    }

    /** request() for use in a lambda. */
    Response ask(Command command, String to) {
        // Checked exceptions are wrapped so that supplyAsync can call this method.
        try {
            return request(command, to);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Connects to 9301 (SA negotiated first) or to 9300, and logs in. */
    boolean login(boolean secure) throws Exception {
        // The two properties are process-wide and exactly one is enabled, so each login sees its
        // own choice only if peers log in one at a time.
        Configuration.setProperty("allow_secure_tcp", Boolean.toString(secure));
        Configuration.setProperty("allow_non_secure_tcp", Boolean.toString(!secure));
        scheduler.connect();
        // Throws TimeoutException if neither authenticated nor getNewPassword fires within 20 s.
        return authenticated.get(20, TimeUnit.SECONDS);
    }

    /** The next message, event or close this peer got, skipping keep-alives. */
    Object next() throws InterruptedException {
        Object o;
        do {
            // Each poll waits up to 20 s and returns null if nothing arrived; keep_alive commands
            // are skipped.
            o = received.poll(20, TimeUnit.SECONDS);
        } while (o instanceof Command && ((Command) o).getCommandName().equals("keep_alive"));
        return o;
    }

    void close() {
        // The scheduler is stopped before it is closed.
        scheduler.stop();
        scheduler.close();
    }

    // The client trusts the server key on first sight, as a device does before it is pinned.
    public String getEntityID() { return user; }
    public String getServerKey(String id) { return null; }
    public boolean verifyNewServerKey(String id, String key, String fingerprint, String entity) { return true; }
    public boolean verifyServerKeyChange(String id, String key, String fingerprint, String entity) { return true; }
    public String getKey(EVKeyName name) { return null; }
    public void storeKey(EVKeyName name, String key) { }
    public void cancel() { }
    public String sign(byte[] data) { return null; }

    /**
     * Answers the scheduler's credential request with the user and password given to the
     * constructor.
     */
    public void getUsernamePassword() { scheduler.sendUsernamePassword(user, password); }
    public void authenticated(boolean success) { authenticated.complete(success); }
    /**
     * A request for a new password counts as a failed login.
     */
    public void getNewPassword() { authenticated.complete(false); }
    public void eventReceived(EventWrapper evt) { received.add(evt); }
    public void messageReceived(Command cmd) { received.add(cmd); }
    /**
     * The string "closed" marks the close in received; tests compare it with equals.
     */
    public void channelClosed() { received.add("closed"); }
}
