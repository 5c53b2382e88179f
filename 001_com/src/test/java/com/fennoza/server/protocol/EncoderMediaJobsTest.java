/*
 * Starts a licensed web server as a class rule and the real protocol listeners, connects one fake
 * encoder, and calls the encoder's REST endpoints with an admin token. The encoder's answers come
 * from answer(): a capabilities JSON for REST API commands, one connection profile, and a fixed
 * settings map. Any other command reaching it is queued in told, so tests can assert that refused
 * writes never reached the encoder. All tests share one connection and one queue. The last test
 * uses PacketTracker directly.
 */
package com.fennoza.server.protocol;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.ev_realtime.PacketTracker;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.Configure;
import com.fennoza.protocol.xml.commands.GetProfiles;
import com.fennoza.protocol.xml.commands.GetSettings;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.data.CameraPresetData;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.controller.filter.ControlSessionEncoderMessageFilter;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.PTZPresetInfoDAO;
import com.fennoza.server.webservices.LicensedWebServer;
import com.fennoza.server.webservices.LicensedWebServer.Reply;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.fennoza.server.protocol.ListenersHarness.ENCODER;
import static com.fennoza.server.webservices.LicensedWebServer.admin;
import static com.fennoza.server.webservices.LicensedWebServer.adminToken;
import static com.fennoza.server.webservices.LicensedWebServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Video, streams, recording/archives and alarms/configurations through REST, read from a connected
 * (fake) encoder over the real listeners; writes to the encoder meet the camera licence check (no licence exists).
 */
public class EncoderMediaJobsTest {

    @ClassRule
    public static final LicensedWebServer SERVER = new LicensedWebServer();

    static {
        // This block runs when the class loads, after SERVER has been constructed but before JUnit
        // applies the rule or calls connectEncoder.
        ListenersHarness.configure();
    }

    /**
     * The order of alarm_actions (rec, then ptz) fixes the indices read at the alarm action
     * checks. "nope" is the archive name that the supported-archives list leaves out.
     */
    private static final String CAPABILITIES = "{\"video_inputs\":[{\"index\":0,\"name\":\"Front\"}],"
        + "\"supports_stream_config\":true,\"alarm_actions\":[{\"action\":\"rec\",\"friendly_name\":\"Record\"},{\"action\":\"ptz\",\"friendly_name\":\"Preset\"}],"
        + "\"recording\":{\"supports_nas\":true,\"supports_record_modes\":true,\"rec_mode_values\":[{\"name\":\"loop\",\"value\":1}]},"
        + "\"external_archives\":[\"FB3\",\"nope\"],\"trigger_alarms\":[{\"id\":\"alarm_trigger\"}],\"environmental_alarms\":[{\"id\":\"low_voltage\"}],"
        + "\"supports_fixed_fps\":true,\"interlaced_video_editable\":true,\"ptz\":true,\"editable_streams\":true,\"max_tvi_streams\":2}";
    /**
     * One connection, opened in connectEncoder and closed in stop, serves every test.
     */
    private static Peer encoder;
    /**
     * Commands that answer() does not handle are queued here. Because the queue is static, a
     * command left by one test also fails the isEmpty checks of the tests after it.
     */
    private static final BlockingQueue<Command> told = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void connectEncoder() throws Exception {
        // answer is the callback the fake encoder uses for each command it receives.
        encoder = ListenersHarness.connectEncoder("7.1.0", "caps-m", EncoderMediaJobsTest::answer);
    }

    @AfterClass
    public static void stop() {
        // The encoder connection is closed before the listeners are stopped.
        encoder.close();
        ListenersHarness.stop();
    }

    /** The encoder's side: answers what the server and REST's internal sessions ask of it. */
    private static void answer(Command c) {
        // The reply is written into the received command object itself; nothing is returned.
        switch (c.getCommandName()) {
            case "rest_api_command":
                ((RestApiCommand) c).setContent(CAPABILITIES);
                ((RestApiCommand) c).setStatus(200);
                break;
            case "get_profiles":
                ConnectionProfile p = new ConnectionProfile("LAN", 30, 100, 500, 1200, 100, 1000, false, 10, 800000, 2000, 900000,
                    10, true, false, 480, 320, "frame", 1, false, true, "speex", "0-3", 1);
                p.dims = 20971744;
                ((GetProfiles) c).setProfiles(Collections.singletonList(p));
                break;
            case "get_settings":
                EncoderSettings s = new EncoderSettings();
                // Keys and values alternate, and the loop below reads them in pairs, so the array
                // must have an even length. For example, archive_type FB3 with archive_baud_rate
                // 9600 comes back as "FlashBack-3 9600", and low_voltage_threshold 22 is reported
                // as 11.0.
                String[] kv = {"input_stream_mask", "[1]", "available_profiles", "LAN", "interlaced_video", "true", "archiving", "true",
                    "archive_type", "FB3", "archive_baud_rate", "9600", "nas_host", "nas.local", "rec_mode", "1", "alarm_trigger", "1",
                    "stream_config", "[{\"index\":0,\"bw_share\":100,\"target_height\":480}]", "reserve_idle_stream_bandwidth", "true",
                    "low_voltage_threshold", "22"};
                for (int i = 0; i < kv.length; i += 2) s.put(kv[i], kv[i + 1]);
                CameraProfileData cam = new CameraProfileData();
                cam.input = 0;
                cam.enabled = 1;
                cam.ptz_enabled = 1;
                cam.name = "Front";
                // The only camera profile is input 0, named Front with PTZ on; the PTZ action
                // check later counts on there being just this one.
                s.camera_profiles.add(cam);
                ((GetSettings) c).setEncoderSettings(s);
                ((GetSettings) c).setFilter(null);
                ((GetSettings) c).setSequenceNumber(1);   // numbered settings are cached for the alarm services
                break;
            default:
                told.add(c);
        }
    }

    /**
     * Base path for every encoder endpoint used below; ENCODER comes from the harness.
     */
    private static final String E = "/rest/encoders/" + ENCODER;

    /**
     * Returns the Reply whatever its status, so tests can check error codes and bodies; the
     * admin() calls instead pass the status they expect.
     */
    private static Reply as(String method, String path, Object body) throws Exception {
        return call(method, E + path, adminToken(), body);
    }

    private static JSONObject get(String path) throws Exception {
        return admin("GET", E + path, null, 200).json();
    }

    /**
     * Lists the streams through REST and returns the one with the given index, or null when none
     * matches.
     */
    private static JSONObject stream(int index) throws Exception {
        for (Object s : get("/stream").getJSONArray("streamList")) {
            if (((JSONObject) s).getInt("index") == index) return (JSONObject) s;
        }
        return null;
    }

    @Test
    public void streamsAndVideoSettingsAreReadFromTheEncoder() throws Exception {
        // The raw body is the input_stream_mask setting, unchanged.
        assertEquals("[1]", as("GET", "/stream/inputs", null).body);
        JSONObject video = get("/stream/video");
        // 480 is the target_height in the encoder's stream_config setting.
        assertEquals(480, video.getJSONArray("stream_config").getJSONObject(0).getInt("target_height"));
        assertTrue(video.getBoolean("reserve_idle_stream_bandwidth") && video.getJSONObject("capabilities").getBoolean("supports_fixed_fps"));
        assertTrue(get("/videosettings").getBoolean("enable_4cif"));
        assertEquals(0, get("/videoprofiles").getJSONArray("video_profiles").length());   // no dimensions without a licence

        // Streams are kept by the server; the new list goes to the encoder as configure, refused without a licence.
        admin("POST", E + "/stream", new JSONObject().put("name", "second").put("index", 1).put("enabled", true), 200);
        // The new stream's object, including its streamId, is read back and reused for the update
        // and the delete.
        JSONObject second = stream(1);
        assertEquals("second", second.getString("name"));
        admin("PUT", E + "/stream", second.put("name", "rear"), 200);
        assertEquals("rear", stream(1).getString("name"));
        // Deleting by streamId leaves only the encoder's stream 0.
        admin("DELETE", E + "/stream/" + second.getString("streamId"), null, 200);
        assertEquals(1, get("/stream").getJSONArray("streamList").length());

        // Changing inputs or the video stream config must go to the encoder, so both are refused
        // with the licence error.
        assertEquals("400 exceeds_camera_license", as("PUT", "/stream/inputs", "[0]").toString());
        assertEquals("400 exceeds_camera_license", as("PUT", "/stream/video", new JSONObject("{\"stream_config\":[{\"index\":0,\"bw_share\":50}]}")).toString());
        // Nothing was passed to the encoder by the refused writes.
        assertTrue(told.isEmpty());
    }

    @Test
    public void recordingKeysAndExternalArchives() throws Exception {
        JSONObject recording = get("/recording");
        assertEquals("nas.local", recording.getString("nas_host"));
        assertEquals("Front", recording.getJSONArray("video_inputs").getJSONObject(0).getString("name"));
        JSONObject archive = get("/externalarchives");
        assertEquals("FlashBack-3 9600", archive.getJSONObject("archive").getString("model") + " " + archive.get("archive_baud_rate"));
        assertEquals(1, admin("GET", E + "/supportedarchives", null, 200).array().length());   // unknown archive names are skipped

        // No recording key exists before one is generated.
        assertEquals(404, as("GET", "/recording/key", null).status);
        // Generation answers 201 and the new key becomes the current one.
        JSONObject key = admin("POST", E + "/recording/key/generate", new JSONObject().put("scheme", "v1"), 201).json();
        assertEquals(key.getString("key"), get("/recording/key").getString("key"));
        // Storing a key answers 201 with a new id, which then becomes the current key.
        JSONObject stored = admin("POST", E + "/recording/key", new JSONObject().put("key", key.getString("key")).put("scheme", "v1"), 201).json();
        assertEquals(stored.getString("id"), get("/recording/key").getString("id"));
        // The generated key can still be fetched by its own id after a newer one was stored.
        assertEquals(key.getString("key"), get("/recording/key/" + key.getString("id")).getString("key"));

        // This refusal has a JSON body whose reason is checked, where the others compare the
        // status and reason text.
        assertEquals("exceeds_camera_license", as("PUT", "/recording", new JSONObject().put("archiving", true).put("rec_mode", 1)).json().getString("reason"));
        assertEquals("400 exceeds_camera_license", as("PUT", "/recording/start", null).toString());
        assertEquals("400 exceeds_camera_license", as("POST", "/externalarchives", new JSONObject().put("id", "FB3").put("ip_address", "127.0.0.1")).toString());
        assertTrue(told.isEmpty());
    }

    @Test
    public void clearingTheArchiveGivesTheEncoderAStandardBaudRate() throws Exception {
        // The configure is refused by the licence check; a filter put ahead of that check sees what would go out.
        ControlSession session = ControlLookup.instance().getLocalControlSession(ENCODER).get();
        // m_encoder_filter is the private head of the session's encoder filter chain. It is read
        // and replaced through reflection.
        Field chain = ControlSession.class.getDeclaredField("m_encoder_filter");
        chain.setAccessible(true);
        ControlSessionEncoderMessageFilter checks = (ControlSessionEncoderMessageFilter) chain.get(session);
        BlockingQueue<Configure> configures = new LinkedBlockingQueue<>();
        ControlSessionEncoderMessageFilter seen = new ControlSessionEncoderMessageFilter() {
            @Override
            public void handleFilter(Message message, ControlSession s) {
                try {
                    // Only configure messages are captured. handleFilter declares no checked
                    // exceptions, so ParseException is wrapped in an unchecked one.
                    if (message.getCommandName().equals("configure")) configures.add((Configure) message.createCommand());
                } catch (ParseException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // The original chain is linked after the capturing filter, so the licence check still runs
        // and still refuses the request.
        seen.setSuccessor(checks);
        chain.set(session, seen);
        try {
            // Posting an empty archive id clears the external archive.
            assertEquals("400 exceeds_camera_license", as("POST", "/externalarchives", new JSONObject().put("id", "")).toString());
            // The configure must carry a baud rate of 57600, not the encoder's 9600. The poll
            // waits up to 20 seconds and returns null on timeout, which fails the test here.
            assertEquals(57600, configures.poll(20, TimeUnit.SECONDS).getEncoderSettings().getInteger("archive_baud_rate"));
        } finally {
            // The original chain is put back even when an assert fails, so later tests see the
            // normal filters.
            chain.set(session, checks);
        }
    }

    @Test
    public void alarmsAndEncoderConfigurations() throws Exception {
        JSONObject alarms = get("/alarms");
        // The encoder's setting of 22 is reported as 11.0.
        assertEquals(11.0, alarms.getJSONObject("environmental_alarms").getDouble("low_voltage_threshold"), 0);
        // The current value 1 comes from the alarm_trigger setting.
        assertEquals(1, alarms.getJSONArray("trigger_alarms").getJSONObject(0).getInt("current_value"));
        assertEquals("CONTACT_ALARMS", get("/alarms/supported/triggers").getJSONArray("alarmTypes").getJSONObject(1).getString("type"));
        assertEquals("rec", admin("GET", E + "/alarms/supported/actions", null, 200).array().getJSONObject(0).getString("action"));
        assertEquals("Front", admin("GET", E + "/alarms/inputs", null, 200).array().getJSONObject(1).getString("name"));

        // Alarm rules are stored by the server; syncing them to the encoder is refused without a licence.
        admin("POST", E + "/alarms/rules", new JSONObject("{\"name\":\"r1\",\"events\":{\"event_list\":[]},\"actions\":[],\"notifications\":[]}"), 200);
        JSONObject rule = admin("GET", E + "/alarms/rules", null, 200).array().getJSONObject(0);
        admin("PUT", E + "/alarms/rules", rule.put("name", "r2"), 200);
        assertEquals("r2", get("/alarms/rules/" + rule.getString("id")).getString("name"));
        admin("DELETE", E + "/alarms/rules/" + rule.getString("id"), null, 200);
        // After the delete the rule list body is exactly "[]".
        assertEquals("[]", as("GET", "/alarms/rules", null).body);

        // Each row holds the path segment, the type, the body field name and that field's raw JSON
        // value. The ptz value also carries a second key, so the body becomes
        // {"defaultBaud":9600,"defaultSerialType":"rs232"}.
        String[][] kinds = {{"ptz", "CUSTOM_PTZ", "defaultBaud", "9600,\"defaultSerialType\":\"rs232\""}, {"alarmarmingschedule", "ALARM_ARMING_SCHEDULE", "schedule", "[{\"day\":1,\"hour\":8,\"minute\":0,\"state\":true}]"},
            {"alarmarmingexceptions", "ALARM_ARMING_EXCEPTION_LIST", "exceptions", "[{\"date\":\"2027/01/01\",\"state\":false}]"}};
        for (String[] k : kinds) {
            String path = E + "/configuration/" + k[0];
            // For the schedule row, for example, the body is {"schedule":[...]} plus name Gate and
            // type ALARM_ARMING_SCHEDULE.
            JSONObject made = admin("POST", path, new JSONObject("{\"" + k[2] + "\":" + k[3] + "}").put("name", "Gate").put("type", k[1]), 200).json();
            // The rename answers 204, and the renamed record keeps its id, as the lookup by the
            // new name checks.
            admin("PUT", path, made.put("name", "Gate2"), 204);
            assertEquals(made.getString("id"), admin("GET", path + "/Gate2", null, 200).json().getString("id"));
            // Deleting by id must leave the list of that kind empty.
            admin("DELETE", path + "/byId/" + made.getString("id"), null, 204);
            assertEquals(0, admin("GET", path, null, 200).array().length());
        }
    }

    @Test
    public void ptzActionIsListedWhileAPresetIsStoredForAnInputNoProfileUses() throws Exception {
        // Presets are keyed by the encoder principal's UUID.
        UUID uuid = ListenersHarness.pmp.getPrincipal(ENCODER).get().getUuid();
        PTZPresetInfoDAO dao = AppDataManager.getInstance().getPTZPresetInfoDAO();
        for (int input : new int[] {0, 3}) {   // input 3 had presets before its camera profile went
            CameraPresetData presets = new CameraPresetData(uuid, input);
            presets.addPreset(1, "Gate");
            // Both inputs get preset 1 named Gate, but only input 0 has a camera profile.
            dao.insertPresets(presets);
        }
        try {
            JSONObject ptz = admin("GET", E + "/alarms/supported/actions", null, 200).array().getJSONObject(1);
            assertEquals("ptz", ptz.getString("action"));
            JSONArray inputs = ptz.getJSONArray("options").getJSONObject(0).getJSONArray("value");
            assertEquals(1, inputs.length());   // only the input that has a camera profile
            assertEquals("Front", inputs.getJSONObject(0).getString("name"));
        } finally {
            // Removes every preset for the encoder, even on failure, so other tests never see
            // them.
            dao.deleteByEncoder(uuid);
        }
    }

    @Test
    public void scheduledActionWithOnlyANotificationIsStored() throws Exception {
        // No "actions" key: the schedule only notifies.
        admin("POST", E + "/schedules", new JSONObject("{\"title\":\"nightly\",\"start\":0,\"repeat\":86400,\"notifications\":[{\"type\":\"tvi\","
            + "\"params\":{\"content\":\"check the gate\",\"subject\":\"gate\",\"initial_state\":\"new\",\"users\":[\"admin\"]}}]}")
            .put("encoderName", ENCODER).put("domain", RBACPrincipal.ADMINISTRATORS_UUID.toString()), 200);
        JSONObject stored = admin("GET", E + "/schedules", null, 200).array().getJSONObject(0);
        assertEquals("nightly", stored.getString("title"));
        // Removes the schedule again, using the id read back from the list.
        admin("DELETE", E + "/schedules/" + stored.getString("id"), null, 200);
    }

    @Test
    public void badInputIsRefusedBeforeTheEncoder() throws Exception {
        // rec_mode 9 is not among the rec_mode_values in the capabilities, which list only 1.
        assertEquals(400, as("PUT", "/recording", new JSONObject().put("rec_mode", 9)).status);
        assertEquals(502, as("POST", "/recording/key/generate", new JSONObject().put("scheme", "rot13")).status);
        assertEquals(502, as("POST", "/recording/key", new JSONObject().put("key", "abc").put("scheme", "v1")).status);
        // "nope" is the archive name that the supported-archives list leaves out.
        assertEquals(500, as("POST", "/externalarchives", new JSONObject().put("id", "nope")).status);
        assertEquals(400, as("PUT", "/videoprofiles", new JSONObject("{\"video_profiles\":[{}]}")).status);
        assertEquals(406, as("PUT", "/alarms", new JSONObject("{\"environmental_alarms\":{\"low_voltage_threshold\":5}}")).status);
        String only = stream(0).getString("streamId");
        assertEquals(400, as("DELETE", "/stream/" + only, null).status);   // an encoder keeps at least one stream
        assertEquals(400, as("GET", "/alarms/rules/nope", null).status);
        assertEquals(403, as("GET", "/configuration/alarmarming", null).status);   // only the encoder asks for its own arming
        String day = "{\"date\":\"2027/01/01\",\"state\":true}";
        // The same date is listed twice in one exception list.
        assertEquals("duplicate_date", as("POST", "/configuration/alarmarmingexceptions", new JSONObject("{\"exceptions\":[" + day + "," + day + "]}")
            .put("name", "Twice").put("type", "ALARM_ARMING_EXCEPTION_LIST")).json().getString("reason"));   // only the encoder asks for its own arming
        // None of the refused requests reached the encoder.
        assertTrue(told.isEmpty());
    }

    @Test
    public void videoGoesOnAfterALostPacketArrivesLate() throws Exception {
        PacketTracker tracker = new PacketTracker();
        // The 200 ms sleep below is meant to outlast this timeout of 50, so the gap times out.
        tracker.setPacketTimeout(50);
        // Receiving 1, 3 and 4 leaves a gap at 2, which the tracker must ask for.
        for (int seq : new int[] {1, 3, 4}) tracker.packetReceived(null, new SequenceNumber(seq));
        assertTrue(tracker.getPacketsRequired().contains(new SequenceNumber(2)));
        Thread.sleep(200);
        // After the timeout, packet 5 makes the tracker give up on 2, so the only packet required
        // is the next one, 6.
        tracker.packetReceived(null, new SequenceNumber(5));
        assertEquals(Collections.singleton(new SequenceNumber(6)), tracker.getPacketsRequired());   // 2 given up
        // The late 2 no longer changes what is required.
        tracker.packetReceived(null, new SequenceNumber(2));   // arrives too late
        assertEquals(Collections.singleton(new SequenceNumber(6)), tracker.getPacketsRequired());
    }
}
