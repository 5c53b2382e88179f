package com.fennoza.server.protocol;

import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.GetSettings;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.webservices.LicensedWebServer;
import com.fennoza.server.webservices.LicensedWebServer.Reply;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.fennoza.server.protocol.ListenersHarness.ENCODER;
import static com.fennoza.server.webservices.LicensedWebServer.admin;
import static com.fennoza.server.webservices.LicensedWebServer.adminToken;
import static com.fennoza.server.webservices.LicensedWebServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** R11/R12 device settings and reboot through REST, carried out by a connected (fake) encoder over the real listeners. */
public class EncoderSettingsJobsTest {

    @ClassRule
    public static final LicensedWebServer SERVER = new LicensedWebServer();

    static {
        ListenersHarness.configure();
    }

    private static final String CAPABILITIES = "{\"reboot\":{\"encoder_reboot_capable\":true,\"reboot_encoder_type_arg\":\"soft\",\"uses_reboot_event\":false},\"area_of_interest\":true}";
    private static Peer encoder;
    /** What the encoder was told to do, in order. */
    private static final BlockingQueue<Command> told = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void connectEncoder() throws Exception {
        adminToken();   // the harness then sets another admin password
        ListenersHarness.start();
        encoder = new Peer("encoder", ENCODER, ListenersHarness.ENCODER_PASSWORD);
        Thread answering = new Thread(EncoderSettingsJobsTest::answer);
        answering.setDaemon(true);
        answering.start();
        assertTrue(encoder.login(false));
        // Connected once the server holds the encoder's capabilities.
        for (int i = 0; i < 200 && !(AppDataManager.getInstance().getCapabilitiesStoreDAO().has("caps-1")); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() {
        encoder.close();
        ListenersHarness.stop();
    }

    /** The encoder's side: answers what the server and REST's internal sessions ask of it. */
    private static void answer() {
        try {
            while (true) {
                Message m = encoder.strangers.take();
                Command c = m.getCommand();
                switch (c.getCommandName()) {
                    case "component_info":
                        ComponentInfo info = (ComponentInfo) c;
                        info.setModel("S400");
                        info.setFirmwareVersion("7.1.0");
                        info.setCapabilitiesHash("caps-1");
                        break;
                    case "rest_api_command":
                        ((RestApiCommand) c).setContent(CAPABILITIES);
                        ((RestApiCommand) c).setStatus(200);
                        break;
                    case "get_settings":
                        EncoderSettings settings = new EncoderSettings();
                        settings.put("timezone_id", "Romance Standard Time");
                        settings.put("audio_left_vol", 7);
                        settings.put("aoi_region_1", "0,0,8,8");
                        ((GetSettings) c).setEncoderSettings(settings);
                        ((GetSettings) c).setFilter(null);   // all of them, whatever extras were asked for
                        break;
                    case "keep_alive":
                        continue;
                    default:
                        told.add(c);
                }
                encoder.scheduler.sendResponse(new Response(c, m.getFrom(), ENCODER), m.getFrom());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Command nextTold() throws InterruptedException {
        return told.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void settingsAreReadFromTheEncoderAndChangesNeedALicence() throws Exception {
        String path = "/rest/encoders/" + ENCODER;
        assertEquals("Romance Standard Time", admin("GET", path + "/timezone", null, 200).json().getJSONObject("timezone").getString("id"));
        assertEquals(7, admin("GET", path + "/audio", null, 200).json().getInt("volume_left"));
        assertEquals("0,0,8,8", admin("GET", path + "/aoi", null, 200).json().getString("aoi_region_1"));

        // A change goes out as configure, which the server passes only for a licensed encoder (none here).
        Reply change = call("PUT", path + "/timezone", adminToken(), new JSONObject().put("id", "GMT Standard Time"));
        assertEquals(400 + " exceeds_camera_license", change.toString());
        assertEquals(400, call("PUT", path + "/timezone", adminToken(), new JSONObject().put("id", "Mars/Olympus")).status);
        assertEquals(400, call("PUT", path + "/audio", adminToken(), new JSONObject().put("enable_audio", true)).status);
        assertEquals(400, call("PUT", path + "/aoi", adminToken(), new JSONObject().put("region", 1)).status);
        assertTrue(told.isEmpty());
    }

    @Test
    public void rebootReachesTheEncoder() throws Exception {
        admin("POST", "/rest/encoders/" + ENCODER + "/reboot/encoder", null, 200);
        assertEquals("reboot", nextTold().getCommandName());
    }
}
