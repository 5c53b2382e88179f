/*
 * Runs protocol jobs end to end against the server's real control listeners. Class loading
 * configures ListenersHarness, the class rule starts the licensed web server, and the listeners
 * start once before all tests and stop once after them. Most tests build Peer clients from a role,
 * a login and a password, log them in, and send requests addressed either to "server" or to an
 * encoder's name. Replies come back from request or ask, and forwarded messages are read with
 * next() or by polling the peer's received queue. Every test closes its peers in a finally block
 * so that later tests do not meet sessions left over from earlier ones.
 */
package com.fennoza.server.protocol;

import com.fennoza.protocol.BufferPool;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.ev_realtime.PacketTracker;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.GenerateDevicePassword;
import com.fennoza.protocol.xml.commands.GetLicense;
import com.fennoza.protocol.xml.commands.GetLicenseInfo;
import com.fennoza.protocol.xml.commands.GetSettings;
import com.fennoza.protocol.xml.commands.GetStream;
import com.fennoza.protocol.xml.commands.PTZControl;
import com.fennoza.protocol.xml.commands.Publish;
import com.fennoza.protocol.xml.commands.Reboot;
import com.fennoza.protocol.xml.commands.RegisterInterest;
import com.fennoza.protocol.xml.commands.StreamInfo;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.events.ConfigChanged;
import com.fennoza.server.connector.Connector;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.protocol.evp.SocketController;
import com.fennoza.server.webservices.LicensedWebServer;
import com.fennoza.utils.configuration.SettingNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.fennoza.server.protocol.ListenersHarness.ADMIN_PASSWORD;
import static com.fennoza.server.protocol.ListenersHarness.ENCODER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Protocol jobs against the server's real listeners, started behind the licence gate. */
public class ProtocolJobsTest {

    @ClassRule
    public static final LicensedWebServer SERVER = new LicensedWebServer();

    static {
        // A static initializer runs when the class is loaded, so the harness is configured before
        // the class rule starts the server and before @BeforeClass starts the listeners.
        ListenersHarness.configure();
    }

    @BeforeClass
    public static void startListeners() throws Exception {
        // JUnit applies class rules around @BeforeClass, so the web server is already running when
        // the listeners start.
        ListenersHarness.start();
    }

    @AfterClass
    public static void stopListeners() {
        ListenersHarness.stop();
    }

    @Test
    public void encoderRegistersAndViewerLogsInBrowsesAndControls() throws Exception {
        // The peers differ only by role and credentials: wrong gives a bad password, and
        // unlicensed asks for the viewer role, which needs a licence.
        Peer encoder = new Peer("encoder", ENCODER, ListenersHarness.ENCODER_PASSWORD);
        Peer viewer = new Peer("manager", "admin", ADMIN_PASSWORD);
        Peer wrong = new Peer("manager", "admin", "not-the-password");
        Peer unlicensed = new Peer("viewer", "admin", ADMIN_PASSWORD);
        try {
            // Passing false logs in over the plain control port; the secure-port test passes true
            // and then checks isSecure.
            assertTrue(encoder.login(false));
            Publish publish = new Publish();
            publish.setStreamName(ENCODER);
            publish.setStreamType("video");
            // The encoder has to publish its stream before the viewer lists encoders, or the name
            // would be missing from the listing.
            Response published = encoder.request(publish, "server");
            // The error is also passed as the assertion message, so a failure shows the server's
            // reason.
            assertNull(published.getError(), published.getError());

            assertTrue(viewer.login(false));
            StreamInfo info = new StreamInfo();
            info.listAllEncoders(true);
            Response listed = viewer.request(info, "server");
            // The whole reply text is the assertion message, so a failed match shows what the
            // server listed.
            assertTrue(listed.getOriginalText(), listed.getOriginalText().contains("<name>" + ENCODER + "</name>"));

            // Without a licence the encoder holds no camera licence, so no stream is opened on it.
            GetStream get = new GetStream();
            get.setStreamName(ENCODER);
            get.setTransport("tcp");
            assertEquals("exceeds_camera_license", viewer.request(get, "server").getError());

            // PTZ from the viewer reaches the encoder (ptz_control has no reply, so it goes last).
            encoder.scheduler.addMessageListener(viewer.scheduler.getMyName(), encoder);
            PTZControl ptz = new PTZControl();
            ptz.setOperation((byte) 3);
            viewer.scheduler.sendMessage(ptz, ENCODER, null);
            // The encoder receives the command itself, not a reply, which is why this check can
            // only be the last exchange with the encoder.
            assertEquals("ptz_control", ((Command) encoder.next()).getCommandName());

            assertFalse(wrong.login(false));
            // SCRAM login takes a separate path from the peers; success means the reply has no
            // error and holds a uuid element.
            Response scram = ScramClient.login("admin", ADMIN_PASSWORD);
            assertTrue(scram.getOriginalText(), scram.getError() == null && scram.getOriginalText().contains("<uuid>"));
            // The same SCRAM login with a wrong password must fail with authentication_failed
            // rather than succeed or time out.
            assertEquals("authentication_failed", ScramClient.login("admin", "not-the-password").getError());
            // The viewer role needs a viewer licence (none without a licence); a manager needs none.
            assertFalse(unlicensed.login(false));
        } finally {
            // All four peers are closed even when an assertion fails, including the ones whose
            // login was refused.
            encoder.close();
            viewer.close();
            wrong.close();
            unlicensed.close();
        }
    }

    @Test
    public void internalSessionRoutesEachQueuedCommandOnce() throws Exception {
        Peer encoder = new Peer("encoder", ENCODER, ListenersHarness.ENCODER_PASSWORD);
        // The internal session acts as the admin principal and reuses the harness's login, policy,
        // key and controller objects.
        InternalControlSession internal = new InternalControlSession(ListenersHarness.logins.get(), ListenersHarness.pmp,
                ListenersHarness.acp, ListenersHarness.controller, ListenersHarness.pmp.getPrincipal("admin").get(),
                ListenersHarness.policies, ListenersHarness.keys, null);
        try {
            assertTrue(encoder.login(false));
            // The session must be open before commands are queued, and its ID name is only used
            // for routing after that.
            internal.open();
            encoder.scheduler.addMessageListener(internal.getID().getName(), encoder);
            // Two rounds: each queued reboot must reach the encoder once before the next one is
            // queued.
            for (int i = 0; i < 2; i++) {
                internal.queueCommand(new Reboot(), ENCODER);
                assertEquals("reboot", ((Command) encoder.next()).getCommandName());
            }
            // Once both reboots have arrived, two seconds with nothing more in the queue shows
            // that no command was delivered a second time.
            assertNull(encoder.received.poll(2, TimeUnit.SECONDS));
        } finally {
            // The internal session is closed before the encoder, so the encoder never outlives a
            // session that is still routing to it.
            internal.close();
            encoder.close();
        }
    }

    @Test
    public void encoderEventReachesInterestedViewerAndLicenceMessagesAnswer() throws Exception {
        Peer encoder = new Peer("encoder", ENCODER, ListenersHarness.ENCODER_PASSWORD);
        Peer viewer = new Peer("manager", "admin", ADMIN_PASSWORD, ENCODER, "server", "");
        try {
            assertTrue(encoder.login(false));
            assertTrue(viewer.login(false));
            RegisterInterest interest = new RegisterInterest();
            interest.addEncoder(ENCODER);
            // Interest must be registered before the alarm is sent, because the server forwards
            // events only to viewers that asked for that encoder.
            assertNull(viewer.request(interest, "server").getError());
            SystemEvent alarm = new SystemEvent();
            alarm.setType(SystemEvent.SystemEventType.SE_ALARM_EVENT);
            alarm.setTime(System.currentTimeMillis());
            alarm.setSource(ENCODER);
            // The alarm goes to the server, not to the viewer; the viewer gets it only through the
            // server's forwarding.
            assertNull(encoder.request(alarm, "server").getError());
            // The received event's type is a string, so it is compared with the enum's toString.
            assertEquals(SystemEvent.SystemEventType.SE_ALARM_EVENT.toString(), ((SystemEvent) viewer.next()).getType());

            // Licence and device-password messages answer as the (absent) licence says.
            assertTrue(viewer.request(new GetLicenseInfo(), "server").getOriginalText().contains("<license_class>Unlicensed</license_class>"));
            // The encoder asks for a licence and is refused with not_licensed, since no licence is
            // installed.
            assertEquals("not_licensed", encoder.request(new GetLicense(), "server").getError());
            GenerateDevicePassword password = new GenerateDevicePassword();
            password.setSupportedVersions("1");
            // A device password is bound to a licensed custom host id, which the licence check refuses.
            assertEquals("not_authenticated", encoder.request(password, "server").getError());
        } finally {
            encoder.close();
            viewer.close();
        }
    }

    @Test
    public void settingsAreAnsweredFromTheCache() throws Exception {
        Peer encoder = new Peer("encoder", ENCODER, ListenersHarness.ENCODER_PASSWORD);
        Peer viewer = new Peer("manager", "admin", ADMIN_PASSWORD);
        try {
            assertTrue(encoder.login(false));
            assertTrue(viewer.login(false));
            String viewerName = viewer.scheduler.getMyName();
            encoder.scheduler.addMessageListener(viewerName, encoder);
            // ask blocks until the encoder answers, and the test thread itself has to play the
            // encoder, so the first request runs on another thread.
            CompletableFuture<Response> first = CompletableFuture.supplyAsync(() -> viewer.ask(new GetSettings(), ENCODER));
            Command asked = (Command) encoder.next();
            assertEquals("get_settings", asked.getCommandName());
            EncoderSettings settings = new EncoderSettings();
            settings.put("video_input_1_name", "gate");
            // The received command is answered in place: the settings are filled into the same
            // GetSettings object and sent back as the response.
            GetSettings answer = (GetSettings) asked;
            answer.setEncoderSettings(settings);
            answer.setSequenceNumber(7);
            // The response is addressed to the viewer's scheduler name, which is how the server
            // matches it to the pending ask.
            encoder.scheduler.sendResponse(new Response(answer, viewerName, ENCODER), viewerName);
            // The wait is bounded at 20 s, so a lost response fails the test instead of hanging
            // it.
            assertTrue(first.get(20, TimeUnit.SECONDS).getOriginalText().contains("gate"));

            // The second request is answered by the server from its cache; the encoder is not asked.
            assertTrue(viewer.request(new GetSettings(), ENCODER).getOriginalText().contains("gate"));
            // The second request was answered without the encoder: nothing reaches it within one
            // second.
            assertNull(encoder.received.poll(1, TimeUnit.SECONDS));

            // The encoder dropped a stream under a video section the cached settings do not hold, and renamed the input.
            ConfigChanged changed = new ConfigChanged() {
                @Override
                protected boolean createEvent(MessagePrinter printer) {
                    printer.addXML("<delete><video><stream id='1'/></video></delete>");
                    return super.createEvent(printer);
                }
            };
            // Besides the deletion, the event renames video input 1 from gate to yard.
            changed.getAddMap().put(new SettingNode("video_input_1_name"), "yard");
            // The event carries sequence number 8, after the 7 used for the settings response.
            changed.setSequenceNumber(8);
            encoder.scheduler.sendEvent(changed);
            String cached = "";
            // The cache is updated asynchronously, so the test polls up to 50 times at 100 ms,
            // about 5 s, until the new name appears.
            for (int i = 0; i < 50 && !cached.contains("yard"); i++) {
                Thread.sleep(100);
                cached = viewer.request(new GetSettings(), ENCODER).getOriginalText();
            }
            assertTrue(cached, cached.contains("yard"));
        } finally {
            encoder.close();
            viewer.close();
        }
    }

    @Test
    public void encoderRegistersOverUdpMux() throws Exception {
        String encoder = ListenersHarness.MUX_ENCODER;
        Peer viewer = new Peer("manager", "admin", ADMIN_PASSWORD);
        // Try-with-resources closes the mux probe even if admission or the listing assertion
        // fails.
        try (MuxProbe mux = new MuxProbe()) {
            // Deflate4 both ways; the server admits the encoder (hello hands it a session and a link
            // sender id, BASIC authenticate), and it publishes its stream.
            mux.admit(encoder, ListenersHarness.ENCODER_PASSWORD);

            assertTrue(viewer.login(false));
            StreamInfo info = new StreamInfo();
            info.listAllEncoders(true);
            Response listed = viewer.request(info, "server");
            // The published stream is listed under the encoder's entry.
            assertTrue(listed.getOriginalText(), java.util.regex.Pattern.compile("(?s)<encoder>\\s*<name>" + encoder
                    + "</name>(?:(?!</encoder>).)*<stream>\\s*<name>" + encoder + "</name>").matcher(listed.getOriginalText()).find());
        } finally {
            viewer.close();
        }
    }

    @Test
    public void udpPacketsStillGoOutAfterASendThatFails() throws Exception {
        // The connector is read by reflection from the controller's m_connector field, so the UDP
        // socket controller can be driven directly.
        Connector connector = ListenersHarness.get(ListenersHarness.controller, "m_connector");
        SocketController udp = (SocketController) connector.getUDPConnectionManager();
        // The receiving socket takes a free port on loopback, so no fixed port is needed.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With a 5 s timeout, a second packet that never arrives makes receive throw instead
            // of blocking forever.
            peer.setSoTimeout(5000);
            // The first send throws (the address is not resolved); the packet after it is still sent.
            ByteBuffer lost = BufferPool.instance().getFromPool();
            lost.put((byte) 1).flip();
            // An unresolved address makes the send throw; the test then checks that the controller
            // still sends the next packet.
            udp.sendPacket(lost, InetSocketAddress.createUnresolved("localhost", peer.getLocalPort()));
            ByteBuffer sent = BufferPool.instance().getFromPool();
            sent.put((byte) 2).flip();
            udp.sendPacket(sent, peer.getLocalSocketAddress());
            DatagramPacket got = new DatagramPacket(new byte[8], 8);
            peer.receive(got);
            // Only the second packet, holding 2, reaches the peer; the first never left.
            assertEquals(2, got.getData()[0]);
        }
    }

    @Test
    public void aPacketArrivingTwiceNowAndThenKeepsAStreamTracked() throws Exception {
        // For each of 30 consecutive sequence numbers, the first arrival counts as new and an
        // immediate duplicate is rejected, so repeated duplicates must not stop the stream being
        // tracked.
        PacketTracker tracker = new PacketTracker();
        SequenceNumber seq = new SequenceNumber(0);
        for (int i = 0; i < 30; i++, seq = seq.increment()) {
            assertTrue(tracker.packetReceived(null, seq));
            assertFalse(tracker.packetReceived(null, seq));
        }
    }

    @Test
    public void secureControlPortNegotiatesAnSA() throws Exception {
        Peer viewer = new Peer("manager", "admin", ADMIN_PASSWORD);
        try {
            assertTrue(viewer.login(true));
            assertTrue(viewer.scheduler.isSecure());
        } finally {
            viewer.close();
        }
    }

    @Test
    public void keepAlivesKeepASessionAndSilenceClosesIt() throws Exception {
        Peer alive = new Peer("manager", "admin", ADMIN_PASSWORD);
        // The extra "server" argument is passed through to Peer as given.
        Peer silent = new Peer("manager", "admin", ADMIN_PASSWORD, "server");
        try {
            assertTrue(alive.login(false));
            assertTrue(silent.login(false));
            // Stopping the silent peer's scheduler ends its keep-alives while the server still
            // holds the session.
            silent.scheduler.stop();
            // next() yields the string closed once the server has dropped the silent session.
            assertEquals("closed", silent.next());
            // The peer that kept sending keep-alives is still served after the other session has
            // been closed.
            assertNull(alive.request(new StreamInfo(), "server").getError());
        } finally {
            alive.close();
            silent.close();
        }
    }
}
