/*
 * Tests the encoder's device-settings REST resources, the reboot, storage and power actions, and
 * scheduled actions against one fake encoder connected through the real listeners. The peer's
 * answer callback replies to every REST call with a fixed capabilities JSON, and to settings reads
 * with the SETTINGS pairs plus one camera. Every other command, and every REST call not for
 * /capabilities, goes into told in arrival order. Read tests query fields of each resource's JSON,
 * change tests expect a validation reason or the licence refusal, and action tests drain told with
 * nextTold to find the command a request sent. The state is static, so told can still hold
 * commands from earlier tests.
 */
package com.fennoza.server.protocol;

import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.GetSettings;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Device settings and reboot through REST, carried out by a connected (fake) encoder over the real listeners. */
public class EncoderSettingsJobsTest {

    /**
     * One server for the whole class, shared by every test.
     */
    @ClassRule
    public static final LicensedWebServer SERVER = new LicensedWebServer();

    static {
        // Runs at class load, so the harness is configured before the rule starts the server.
        ListenersHarness.configure();
    }

    /**
     * Fixed capabilities that the read expectations rest on: the single port listing and its
     * device name, the On/Off ignition options, the modem autoswitch mode "4G Only" and the
     * storage and bandwidth support flags.
     */
    private static final String CAPABILITIES = "{\"reboot\":{\"encoder_reboot_capable\":true,\"reboot_encoder_type_arg\":\"soft\",\"uses_reboot_event\":false},\"area_of_interest\":true,"
            + "\"local_wifi\":{\"local_wifi_config_supported\":true,\"local_dhcp_config_supported\":true},\"external_archives\":[\"nas\"],\"local_review\":true,"
            + "\"available_ports\":[{\"name\":\"RS232\",\"values\":[\"PTZ\"],\"protocols\":[{\"device_name\":\"/dev/ttyS0\"}]}],\"serial_pass_thru\":{},"
            + "\"support_modem_json_blob\":true,\"available_autoswitch_modes\":[{\"name\":\"4G Only\",\"setting\":\"LTE\"}],\"deep_sleep\":true,\"deep_sleep_resume\":true,"
            + "\"power_settings\":[{\"id\":\"ignition_mode\",\"options\":[{\"name\":\"On\",\"setting\":\"on\"},{\"name\":\"Off\",\"setting\":\"off\"}]}],"
            + "\"available_configurations\":[\"secure_connect\"],\"supports_bandwidth_config\":true,\"storage_settings\":{}}";
    /** The settings the encoder reports: those each device-settings sub-resource reads. */
    private static final String[][] SETTINGS = {{"timezone_id", "Romance Standard Time"}, {"audio_left_vol", "7"}, {"aoi_region_1", "0,0,8,8"}, {"lwdl_mode", "Switched"}, {"lwdl_ssid", "site-wifi"}, {"ethernet_ip_addr", "127.0.0.2"},
            {"connection_methods", "ETH0,MODEM0"}, {"multicast_port", "5004"}, {"location", "51.5,-0.12"}, {"pass_thru_mode", "serial"},
            {"pass_thru_serial_port", "/dev/ttyS0"}, {"pass_thru_baud_rate", "9600"}, {"ignition_mode", "off"}, {"resume_sleep_time", "3600"},
            {"modem0_config", "{\"profile\":\"LTE\",\"friendlyname\":\"Cell\",\"enabled\":true}"}, {"ippt_bandwidth_percent", "20"},
            {"bandwidth_config", "{\"Default\":{\"name\":\"Default\",\"max_bw\":512}}"}, {"second_server_address", "127.0.0.3"}};
    /**
     * Set in connectEncoder and closed in stop.
     */
    private static Peer encoder;
    /** What the encoder was told to do, in order. */
    private static final BlockingQueue<Command> told = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void connectEncoder() throws Exception {
        // The method reference makes answer handle every command the peer receives.
        encoder = ListenersHarness.connectEncoder("7.1.0", "caps-1", EncoderSettingsJobsTest::answer);
    }

    @AfterClass
    public static void stop() {
        encoder.close();
        ListenersHarness.stop();
    }

    /** The encoder's side: answers what the server and REST's internal sessions ask of it. */
    private static void answer(Command c) {
        switch (c.getCommandName()) {
            case "rest_api_command":
                // Capability reads happen routinely, so only REST calls to other paths are
                // recorded; every path still gets the same body and 200.
                if (!((RestApiCommand) c).getPath().equals("/capabilities")) {
                    told.add(c);
                }
                ((RestApiCommand) c).setContent(CAPABILITIES);
                ((RestApiCommand) c).setStatus(200);
                break;
            case "get_settings":
                EncoderSettings settings = new EncoderSettings();
                // Each pair becomes one setting, values kept as strings, including the JSON held
                // in modem0_config and bandwidth_config.
                for (String[] kv : SETTINGS) {
                    settings.put(kv[0], kv[1]);
                }
                // One enabled camera named Gate on input 0, which the cameras and channels/0 reads
                // expect.
                CameraProfileData camera = new CameraProfileData();
                camera.input = 0;
                camera.name = "Gate";
                camera.enabled = 1;
                settings.camera_profiles.add(camera);
                ((GetSettings) c).setEncoderSettings(settings);
                ((GetSettings) c).setFilter(null);   // all of them, whatever extras were asked for
                break;
            default:
                // Reboot, eject and the like are recorded here for nextTold to find.
                told.add(c);
        }
    }

    /** The next command of that name the encoder was told, skipping others (null after 20 s without). */
    private static Command nextTold(String name) throws InterruptedException {
        Command c;
        // Each poll waits up to 20 s, and the limit restarts after every skipped command; skipped
        // commands are lost to later calls.
        while ((c = told.poll(20, TimeUnit.SECONDS)) != null && !c.getCommandName().equals(name)) {
            // an earlier test's command
        }
        return c;
    }

    /** Each sub-resource reads its part of the encoder's settings and capabilities. */
    @Test
    public void settingsAreReadFromTheEncoder() throws Exception {
        // Each row holds the sub-resource, a JSON Pointer into its reply and the expected text.
        // For example "status" must show the first connection method ETH0 as "Ethernet 0", and
        // "power" must resolve ignition_mode off to the option named Off.
        String[][] reads = {{"timezone", "/timezone/id", "Romance Standard Time"}, {"audio", "/volume_left", "7"},
            {"aoi", "/aoi_region_1", "0,0,8,8"}, {"bandwidth", "/bandwidthConfig/Default/max_bw", "512"},
            {"cameras", "/video_input_settings/0/name", "Gate"}, {"channels/0", "/friendly_name", "Gate"},
            {"lan", "/ethernet_ip_addr", "127.0.0.2"}, {"localreview", "/multicast_port", "5004"},
            {"lwdl", "/local_wifi_ssid", "site-wifi"}, {"location", "/static_lat", "51.5"}, {"modem", "/0/friendly_name", "Cell"},
            {"otherdevices", "/pass_thru_baud_rate", "9600"}, {"ports", "/ports/0/name", "RS232"},
            {"ports/usage", "/ports/0/port_user", "Pass-thru"}, {"power", "/power_settings/0/current_value/name", "Off"},
            {"sleep/resume", "/resumeSleepTime", "3600"}, {"secureconnect", "/ippt_bandwidth_percent", "20"},
            {"storage", "/supported", "true"}, {"status", "/connection_methods/0", "Ethernet 0"}};
        for (String[] r : reads) {
            String body = admin("GET", "/rest/encoders/" + ENCODER + "/" + r[0], null, 200).body;
            // Wrapping the body as {"r": body} lets arrays and objects alike be queried with a
            // pointer starting at /r; String.valueOf turns numbers and booleans into text, and a
            // missing path gives "null".
            assertEquals(r[0], r[2], String.valueOf(new JSONObject("{\"r\":" + body + "}").query("/r" + r[1])));
        }
    }

    /** Bad input is refused with 400; a valid change goes out as configure, which needs a licence (none here). */
    @Test
    public void changesAreValidatedAndNeedALicence() throws Exception {
        String refused = "400 exceeds_camera_license";
        // Rows hold the method, the path, a body written with single quotes, which the org.json
        // parser accepts, and the expected "status reason" text.
        String[][] changes = {{"PUT", "timezone", "{'id':'GMT Standard Time'}", refused}, {"PUT", "timezone", "{'id':'Mars/Olympus'}", "400 missing_time_zone"},
            {"PUT", "audio", "{'enable_audio':true}", "400 invalid_parameter"}, {"PUT", "aoi", "{'region':1}", "400 invalid_parameter"},
            {"PUT", "lwdl", "{'local_wifi_network_ip':'127.0.0.4','local_wifi_ssid':'site','local_wifi_wpa_psk':'short','local_wifi_timeout':10}", "400 invalid_parameter"},
            {"PUT", "lwdl", "{'local_wifi_network_ip':'127.0.0.4','local_wifi_ssid':'site','local_wifi_wpa_psk':'long-enough','local_wifi_timeout':10}", refused},
            {"POST", "lan", "{'ethernet_dhcp':true,'ethernet_ip_addr':'','ethernet_net_mask':'','ethernet_gateway':''}", "400 lan_in_use"},
            {"PUT", "localreview", "{'multicast_port':5005}", "500 "},   // the resource answers every failure with 500
            {"PUT", "location", "{'enable_static_location':true,'static_lat':'north','static_lon':'0'}", "400 static_lat_lon_parse"},
            {"PUT", "location", "{'enable_static_location':true,'static_lat':'95','static_lon':'0'}", "400 invalid_parameter"},
            {"PUT", "location", "{'enable_static_location':true,'static_lat':'52','static_lon':'0'}", refused},
            {"PUT", "otherdevices", "{'pass_thru_mode':'serial'}", "400 serial_port_required"}, {"PUT", "otherdevices", "{'pass_thru_mode':'OFF'}", refused},
            {"PUT", "modem", "[{'name':'modem0_config','autoswitch_mode':'4G Only'}]", refused},
            {"PUT", "power", "{'power_settings':[{'id':'ignition_mode','current_value':{'setting':'on'}}]}", refused},
            {"PUT", "sleep", "{'sleepTime':0}", "200 "}, {"PUT", "sleep/resume", "{'resumeSleepTime':60}", refused},
            {"POST", "secureconnect", "{'ippt_bandwidth_percent':90,'ippt_config':[]}", "400 invalid_parameter"},
            {"POST", "secureconnect", "{'ippt_bandwidth_percent':9,'ippt_config':[{'Direction':'In','IPAddress':'127.0.0.5','Port':80}]}", refused},
            {"PUT", "bandwidth", "{'bandwidthConfig':{'Default':{'name':'Default','max_bw':256}}}", refused},
            {"PUT", "status/toggle", "{}", refused}, {"POST", "storage/action", "{'action_name':'format'}", "400 unknown_action"},
            {"PUT", "cameras", "{'video_input_settings':[]}", "400 invalid_parameter"}, {"PUT", "channels/0", "{'enabled':true}", refused},
            {"GET", "rule", null, "503 "}};
        for (String[] c : changes) {
            // A null body stays null, a body starting with [ is parsed as an array (only modem),
            // and anything else as an object.
            Object body = c[2] == null ? null : c[2].startsWith("[") ? new org.json.JSONArray(c[2]) : new JSONObject(c[2]);
            Reply r = call(c[0], "/rest/encoders/" + ENCODER + "/" + c[1], adminToken(), body);
            // optString gives an empty reason when the JSON has none, so a bare status is written
            // with a trailing space; a non-JSON body is compared as is.
            assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], r.status + " " + (r.body.startsWith("{") ? r.json().optString("reason") : r.body));
        }
        // No row produced a configure command, although told may hold other commands.
        assertTrue(told.stream().noneMatch(c -> c.getCommandName().equals("configure")));
        // Sleep is kept by the server, with the poll time of the encoder's deep sleep policy.
        assertEquals(900, admin("GET", "/rest/encoders/" + ENCODER + "/sleep", null, 200).json().getInt("pollDuration"));
    }

    /** Scheduled actions are kept per encoder (sending them to the encoder also needs a licence). */
    @Test
    public void scheduledActionsAreKept() throws Exception {
        String path = "/rest/encoders/" + ENCODER + "/schedules";
        JSONObject action = new JSONObject("{'title':'Night','start':1800000000000,'repeat':86400000,'actions':[{'action':'reboot','params':{}}]}");
        admin("POST", path, action, 200);
        JSONObject stored = admin("GET", path, null, 200).array().getJSONObject(0);
        String id = stored.getString("id");
        admin("PUT", path, stored.put("title", "Late"), 200);
        assertEquals("Late", admin("GET", path + "/" + id, null, 200).json().getString("title"));
        // stored is changed in place, so this PUT sends the same schedule under an id the server
        // does not know, and it is refused with 400.
        assertEquals(400, call("PUT", path, adminToken(), stored.put("id", "unknown")).status);
        admin("DELETE", path + "/" + id, null, 200);
        assertEquals(0, admin("GET", path, null, 200).array().length());
    }

    @Test
    public void actionsReachTheEncoder() throws Exception {
        String path = "/rest/encoders/" + ENCODER;
        // nextTold skips commands left in told by earlier tests.
        admin("POST", path + "/reboot/encoder", null, 200);
        assertNotNull(nextTold("reboot"));
        admin("POST", path + "/storage/action", new JSONObject("{'action_name':'eject','device':'/dev/sdb'}"), 200);
        assertNotNull(nextTold("eject_archive"));
        admin("POST", path + "/power/consumed/reset", null, 200);
        // The power reset reaches the encoder as a REST command with that path, recorded because
        // it is not /capabilities.
        assertEquals("/power/consumed/reset", ((RestApiCommand) nextTold("rest_api_command")).getPath());
    }
}
