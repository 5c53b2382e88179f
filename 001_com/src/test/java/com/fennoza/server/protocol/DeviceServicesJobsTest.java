/*
 * Runs device-facing jobs end to end against the real listeners: a licensed web server started as
 * a class rule, one TCP encoder connected through ListenersHarness with firmware below 6.0.0, and
 * a manager viewer logged in as admin. Requests go as protocol messages from the viewer or the
 * encoder to "server". answer plays the encoder: it replies to REST tunnel commands and queues
 * every other command in told, where tests poll for what the server sent. A relay on loopback port
 * 9080 stands between the REST tunnel and the web server, and all this static state is shared by
 * every test and closed in stop.
 */
package com.fennoza.server.protocol;

import com.fennoza.protocol.domain.ArchiveBookmarkInfo;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.AddArchiveBookmark;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.DeleteArchiveBookmark;
import com.fennoza.protocol.xml.commands.EncoderDeepSleep;
import com.fennoza.protocol.xml.commands.GetArchiveBookmarks;
import com.fennoza.protocol.xml.commands.GetDeepSleepTime;
import com.fennoza.protocol.xml.commands.GetLastOperationsMessageId;
import com.fennoza.protocol.xml.commands.GetOperationsMessage;
import com.fennoza.protocol.xml.commands.GetOperationsMessageBlock;
import com.fennoza.protocol.xml.commands.Operations;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.server.firmware.FirmwareRepo;
import com.fennoza.server.firmware.FirmwareUpdateTracker;
import com.fennoza.server.webservices.LicensedWebServer;
import com.fennoza.utils.firmware.CreatePackage;
import com.fennoza.utils.firmware.FirmwareStatus;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.fennoza.server.protocol.ListenersHarness.ADMIN_PASSWORD;
import static com.fennoza.server.protocol.ListenersHarness.ENCODER;
import static com.fennoza.server.protocol.ListenersHarness.ENCODER_PASSWORD;
import static com.fennoza.server.protocol.ListenersHarness.MUX_ENCODER;
import static com.fennoza.server.protocol.ListenersHarness.controller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Bookmarks, firmware update, REST tunnel, operations messages and deep sleep over the real listeners. */
public class DeviceServicesJobsTest {

    @ClassRule
    public static final LicensedWebServer SERVER = new LicensedWebServer();

    static {
        // Runs when the class loads, after the rule object is constructed but before JUnit starts
        // it.
        ListenersHarness.configure();
    }

    /**
     * Opened once in connect and shared by every test, so state one test leaves on the server is
     * visible to the next.
     */
    private static Peer encoder, viewer;
    private static ServerSocket relay;
    /** What the encoder was told to do, in order. */
    private static final BlockingQueue<Command> told = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void connect() throws Exception {
        // Firmware older than 6.0.0: the legacy licence check runs.
        encoder = ListenersHarness.connectEncoder("5.9.0", "caps-p15", DeviceServicesJobsTest::answer);
        // The relay is up before any test sends a REST command that is forwarded to the web API.
        relay9080();
        viewer = new Peer("manager", "admin", ADMIN_PASSWORD);
        assertTrue(viewer.login(false));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The peers close first, then the relay, whose closing ends its accept loop, and the
        // listeners last.
        encoder.close();
        viewer.close();
        relay.close();
        ListenersHarness.stop();
    }

    /** The encoder's side: answers what the server asks of it and notes the rest. */
    private static void answer(Command c) {
        // Every REST command the server tunnels to the encoder gets this 200 reply saying archive
        // bookmarks are unsupported, which matches the bookmark test's premise that the server
        // keeps them.
        if (c.getCommandName().equals("rest_api_command")) {
            ((RestApiCommand) c).setContent("{\"supports_archive_bookmarks\":false}");
            ((RestApiCommand) c).setStatus(200);
        } else {
            // rest_api_command never reaches told, so the queue holds only commands the tests look
            // for.
            told.add(c);
        }
    }

    /** The REST tunnel forwards to the web API on localhost:9080; here that port relays to the test's web server. */
    private static void relay9080() throws Exception {
        // Fixed port on the loopback address with a backlog of 50.
        relay = new ServerSocket(9080, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    // Each incoming connection gets a fresh connection to the web server's HTTP
                    // port, and two pipes copy each direction on their own threads.
                    Socket in = relay.accept(), out = new Socket("127.0.0.1", LicensedWebServer.httpPort);
                    pipe(in, out);
                    pipe(out, in);
                }
            } catch (Exception closed) {
                // the relay is closed
            }
        });
        // Daemon threads, so the relay never keeps the JVM running.
        accepting.setDaemon(true);
        accepting.start();
    }

    private static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try {
                // Copies until end of stream, then half-closes the destination so the far side
                // sees end of input while the other direction can still flow; any failure ends
                // only this direction.
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (Exception closed) {
                // either side closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void bookmarksAreStoredListedAndDeleted() throws Exception {
        // Asked of the server, kept in its database for the encoder (which stores none itself); answers come from the server.
        AddArchiveBookmark add = new AddArchiveBookmark();
        // The last argument is the camera input; the refusal further down, with -1, shows the
        // server checks it.
        add.setBookmarkInfo(new ArchiveBookmarkInfo(-1, "gate-opened", "lorry at the gate", 1_700_000_000_000L, ENCODER, 1));
        // A null error means the server accepted the bookmark.
        assertNull(viewer.request(add, "server").getError());

        GetArchiveBookmarks get = new GetArchiveBookmarks();
        get.setEncoderName(ENCODER);
        // The response is rebuilt into the command to read the list it carries.
        GetArchiveBookmarks listed = (GetArchiveBookmarks) viewer.request(get, "server").createCommand();
        assertEquals(1, listed.getBookmarks().size());
        ArchiveBookmarkInfo stored = listed.getBookmarks().get(0).getBookmarkInfo();
        assertEquals("gate-opened", stored.getName());

        DeleteArchiveBookmark delete = new DeleteArchiveBookmark();
        stored.setEncoderName(ENCODER);
        delete.setBookmarkInfo(stored);
        // Deleting the listed record removes exactly one row, and listing again finds none.
        assertEquals(1, ((DeleteArchiveBookmark) viewer.request(delete, "server").createCommand()).getDeletedCount());
        assertEquals(0, ((GetArchiveBookmarks) viewer.request(get, "server").createCommand()).getBookmarks().size());

        // A bookmark without a camera input, or a request without an encoder, is refused.
        add.setBookmarkInfo(new ArchiveBookmarkInfo(-1, "no-camera", "", 1_700_000_000_000L, ENCODER, -1));
        assertEquals("invalid_parameter", viewer.request(add, "server").getError());
        // A request naming no encoder is refused as not_authorized, not as an invalid parameter.
        assertEquals("not_authorized", viewer.request(new GetArchiveBookmarks(), "server").getError());
        // None of these requests led the server to send the encoder a command outside the REST
        // tunnel.
        assertTrue(told.isEmpty());
    }

    @Test
    public void restApiCommandsAreAnsweredOrForwardedToTheWebApi() throws Exception {
        // Answered by the server itself: the encoders whose alarm rules a user manages; a standalone
        // server has no other servers to offer.
        RestApiCommand managed = new RestApiCommand("/users/admin/encoders", "GET", "", RestApiCommand.ENDPOINT_SERVER);
        // The server answers this path itself, and the list includes the test encoder.
        String content = ((RestApiCommand) viewer.request(managed, "server").createCommand()).getContent();
        assertTrue(content, content.contains(ENCODER));
        RestApiCommand servers = new RestApiCommand("/servers", "GET", "", RestApiCommand.ENDPOINT_SERVER);
        assertEquals("not_supported", viewer.request(servers, "server").getError());

        RestApiCommand encoders = new RestApiCommand("/encoders", "GET", "", RestApiCommand.ENDPOINT_SERVER);
        // This path goes through the relay to the web API; status 200 with the encoder listed
        // shows the request was forwarded.
        RestApiCommand forwarded = (RestApiCommand) viewer.request(encoders, "server").createCommand();
        assertEquals(200, forwarded.getStatus());
        assertTrue(forwarded.getContent(), forwarded.getContent().contains(ENCODER));

        // An encoder reaches its own resources, and only the listed ones.
        RestApiCommand policy = new RestApiCommand("/encoder/policies/effective/ENCODER_ALARM_ARMING_POLICY", "GET", "", RestApiCommand.ENDPOINT_SERVER);
        // The content is the failure message, so a refusal shows the server's reason.
        RestApiCommand own = (RestApiCommand) encoder.request(policy, "server").createCommand();
        assertEquals(own.getContent(), 200, own.getStatus());
        RestApiCommand reboot = new RestApiCommand("/encoder/reboot/encoder", "POST", "", RestApiCommand.ENDPOINT_SERVER);
        // The reboot path is outside what an encoder may reach, even for itself.
        assertEquals("not_authorized", encoder.request(reboot, "server").getError());
    }

    @Test
    public void missingUserConfigurationIsNotFound() throws Exception {
        RestApiCommand get = new RestApiCommand("/userconfig/" + java.util.UUID.randomUUID(), "GET", "", RestApiCommand.ENDPOINT_SERVER);
        // A random UUID names no stored configuration.
        assertEquals("not_found", viewer.request(get, "server").getError());
    }

    @Test
    public void operationsMessagesReachTheRecipientAndStayInTheMailbox() throws Exception {
        // A second manager session, given the viewer's scheduler name as its fourth argument.
        Peer crew = new Peer("manager", "admin", ADMIN_PASSWORD, viewer.scheduler.getMyName());
        try {
            assertTrue(crew.login(false));
            Operations ops = new Operations();
            ops.setName("patrol");
            ops.setSender(viewer.scheduler.getMyName());
            ops.setRecipients(crew.scheduler.getMyName());
            ops.setTimestamp(System.currentTimeMillis());
            ops.setMessageText("north gate clear");
            Response sent = viewer.request(ops, "server");
            // The first message of the operation gets id 0, which shows only in the raw text of
            // the response.
            assertTrue(sent.getOriginalText(), sent.getError() == null && sent.getOriginalText().contains("<msg_id>0</msg_id>"));
            // The recipient receives the message pushed to it, not just a stored copy.
            assertEquals("north gate clear", ((Operations) crew.next()).getMessageText());

            GetLastOperationsMessageId last = new GetLastOperationsMessageId();
            last.setOpName("patrol");
            // The mailbox reports 0 as the last id, so the message was stored as well as
            // delivered.
            assertEquals(0, ((GetLastOperationsMessageId) crew.request(last, "server").createCommand()).getLastMsgId());
            GetOperationsMessage one = new GetOperationsMessage();
            one.setName("patrol");
            one.setMessageID(0);
            assertEquals("north gate clear", ((Operations) crew.request(one, "server").createCommand()).getMessageText());
            GetOperationsMessageBlock block = new GetOperationsMessageBlock();
            block.setOpName("patrol");
            block.setLastMessageId(0);
            block.setCountRequested(5);
            // Asking for up to five messages from id 0 retrieves one, the only message stored.
            assertTrue(crew.request(block, "server").getOriginalText().contains("<count_retrieved>1</count_retrieved>"));
        } finally {
            crew.close();
        }
    }

    @Test
    public void deepSleepIsSentToTheEncoderAndWakingEndsIt() throws Exception {
        String path = "/rest/encoders/" + ENCODER + "/sleep";
        // The admin REST call sets a wake time one hour ahead and must return 200.
        LicensedWebServer.admin("PUT", path, new JSONObject().put("sleepTime", System.currentTimeMillis() + 3_600_000L), 200);
        // Waits up to 20 seconds for the command the server sends the encoder; commands from
        // earlier tests do not remain in told, since none of them queue any.
        EncoderDeepSleep sleep = (EncoderDeepSleep) told.poll(20, TimeUnit.SECONDS);
        // The encoder is told to check in again after the policy's poll time (15 minutes by default).
        assertEquals(900, sleep.getNextCheckTime());
        // The encoder's own query reports the same 900 seconds.
        assertTrue(encoder.request(new GetDeepSleepTime(), "server").getOriginalText().contains("<remaining_time>900</remaining_time>"));

        // A sleep time of 0 ends the sleep.
        LicensedWebServer.admin("PUT", path, new JSONObject().put("sleepTime", 0), 200);
        // Ending the sleep sends the encoder a second command carrying -200, and the remaining
        // time drops to 0.
        assertEquals(-200, ((EncoderDeepSleep) told.poll(20, TimeUnit.SECONDS)).getNextCheckTime());
        assertTrue(encoder.request(new GetDeepSleepTime(), "server").getOriginalText().contains("<remaining_time>0</remaining_time>"));
    }

    @Test
    public void firmwareIsCheckedAndItsUploadStopsAtTheCameraLicence() throws Exception {
        byte[] image = new byte[3000];
        // A fixed seed gives the same 3000-byte image on every run.
        new Random(15).nextBytes(image);
        // The harness reads the controller's private fields by name.
        FirmwareRepo repo = ListenersHarness.get(controller, "firmwareRepo");
        FirmwareUpdateTracker tracker = ListenersHarness.get(controller, "firmwareUpdateTracker");
        // Optional.empty() means the package was accepted and stored as mk4-7.2.0.fw.
        assertEquals(Optional.empty(), repo.writeFirmware(new ByteArrayInputStream(firmware(image, CreatePackage.checksum(image))), "mk4-7.2.0.fw"));
        // A package whose image does not match its manifest is refused.
        assertEquals(Optional.of("invalid_firmware_file"), repo.writeFirmware(new ByteArrayInputStream(firmware(image, "0123")), "bad.fw"));

        // The probe is closed when the block ends, including on failure.
        try (MuxProbe mux = new MuxProbe()) {
            // Admits the mux encoder with the shared encoder password.
            mux.admit(MUX_ENCODER, ENCODER_PASSWORD);
            // bad.fw was refused by writeFirmware above, so the controller cannot find it.
            assertEquals(FirmwareStatus.FIRMWARE_NOT_FOUND, controller.updateFirmware(MUX_ENCODER, "bad.fw", 800, encoder -> true));
            // Firmware goes only over the UDP mux, so the TCP encoder gets none.
            assertEquals(FirmwareStatus.ERROR, controller.updateFirmware(ENCODER, "mk4-7.2.0.fw", 800, encoder -> true));
            // OK only means the update was accepted; the checks below see how far it gets.
            assertEquals(FirmwareStatus.OK, controller.updateFirmware(MUX_ENCODER, "mk4-7.2.0.fw", 800, encoder -> true));
            // The update channel's open_stream needs a camera licence (none without a licence): it is
            // refused before it is sent, so the upload never starts. (Two round trips through the
            // controller's queue pass the update's own queued steps.)
            for (int i = 0; i < 2; i++) {
                // A deep-sleep-time query serves only as a round trip through the controller's
                // queue.
                mux.request(new Message(new GetDeepSleepTime(), "server", MUX_ENCODER).createMessage());
            }
            // held contains every unit the probe received, and none of them may be an open_stream
            // message.
            assertTrue(mux.held.stream().noneMatch(unit -> unit instanceof Message && ((Message) unit).getCommandName().equals("open_stream")));
            // Since the upload never started, the tracker still shows CONNECTING for the mux
            // encoder.
            assertEquals("CONNECTING", tracker.findStateForEncoder(MUX_ENCODER).getCurrentState());
        }
    }

    /** A firmware package (MK4 kind: a zip of info.xml and firmware.bin) whose manifest gives that md5. */
    private static byte[] firmware(byte[] image, String md5) throws Exception {
        // The manifest gives release 7.2.0, kind MK4, the caller's md5 and the image length;
        // writeFirmware refuses the package when the md5 does not match the image.
        String info = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<releases version='1.0'>\n  <release>\n    <firmware_release value=\"7.2.0\"/>\n"
                + "    <version value=\"70200\"/>\n    <kind value=\"MK4\"/>\n    <md5 value=\"" + md5 + "\"/>\n    <size value=\"" + image.length
                + "\"/>\n    <no_crypto value=\"true\"/>\n  </release>\n</releases>\n";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // info.xml is written first, then firmware.bin; try-with-resources finishes the zip before
        // its bytes are taken.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("info.xml"));
            out.write(info.getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("firmware.bin"));
            out.write(image);
        }
        return zip.toByteArray();
    }
}
