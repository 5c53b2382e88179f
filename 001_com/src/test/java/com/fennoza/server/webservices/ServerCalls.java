/*
 * Exercises the server's REST administration endpoints end to end: policy storage, application and
 * versioned updates, mail settings and template tests against a local SMTP listener, server
 * settings, status and metrics, database backups and the archive job. Each test sends requests
 * through helpers statically imported from LicensedWebServer and checks status codes and JSON
 * bodies. The mail test runs receive on another thread so the server's SMTP client can connect
 * while the request is still in flight. Tests share one server's state, so several set values back
 * or delete what they created.
 */
package com.fennoza.server.webservices;

import static com.fennoza.server.webservices.LicensedWebServer.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Policies (stored in ConfigDb), settings and mail, server info, backups and archive. */
public class ServerCalls {

    @Test
    public void policyIsStoredAppliedAndGuarded() throws Exception {
        // Each element maps a setting name to a typed value; the 5 here is what the effective
        // endpoint reports once the policy is applied.
        JSONObject timeout = new JSONObject().put("webui_timeout", new JSONObject().put("type", "NUMBER").put("value", 5).put("locked", false));
        JSONObject policy = admin("POST", "/rest/server/policies", new JSONObject().put("name", "Short timeout").put("description", "Five minutes")
            .put("type", "WEBUI_USER_POLICY").put("elements", timeout), 200).json();
        String id = policy.getString("id");
        assertEquals(1, admin("GET", "/rest/server/policies?type=WEBUI_USER_POLICY", null, 200).array().length());
        admin("PUT", "/rest/server/policies/applied/WEBUI_USER_POLICY", new JSONObject().put("uuid", id), 204);
        assertEquals(5, admin("GET", "/rest/server/policies/effective/WEBUI_USER_POLICY?flatten=true", null, 200).json().getInt("webui_timeout"));
        // Deleting a policy that is currently applied is refused with 409; the delete succeeds
        // only after the applied entry is removed below.
        assertEquals(409, call("DELETE", "/rest/server/policies/" + id, adminToken(), null).status);

        // Editing the returned JSON keeps its original version field, which is why the later PUT
        // of this object is accepted.
        policy.getJSONObject("elements").getJSONObject("webui_timeout").put("value", 7);
        // Copying through toString keeps the random version out of policy, so only this request
        // carries the stale version.
        JSONObject stale = new JSONObject(policy.toString()).put("version", java.util.UUID.randomUUID().toString());
        // ConfigDb refuses the stale version; PolicyResource reports every storage failure as 500.
        assertEquals(500, call("PUT", "/rest/server/policies/" + id, adminToken(), stale).status);
        // The rejected update leaves the effective value at 5.
        assertEquals(5, admin("GET", "/rest/server/policies/effective/WEBUI_USER_POLICY?flatten=true", null, 200).json().getInt("webui_timeout"));
        admin("PUT", "/rest/server/policies/" + id, policy, 204);
        assertEquals(7, admin("GET", "/rest/server/policies/effective/WEBUI_USER_POLICY?flatten=true", null, 200).json().getInt("webui_timeout"));

        // Unapplying must come before the delete, otherwise the delete hits the same 409 as above.
        admin("DELETE", "/rest/server/policies/applied/WEBUI_USER_POLICY", null, 204);
        admin("DELETE", "/rest/server/policies/" + id, null, 204);
        // The count falls back to zero, matching the single policy counted earlier, so the test
        // expects no other policy of this type.
        assertEquals(0, admin("GET", "/rest/server/policies?type=WEBUI_USER_POLICY", null, 200).array().length());
    }

    @Test
    public void mailTemplateTestIsSentToTheSmtpServer() throws Exception {
        // Port 0 lets the system pick a free port, which is then passed to the server in the mail
        // settings.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // receive blocks in accept, so it runs asynchronously and is already waiting when the
            // template test makes the server send.
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receive(smtp));
            admin("PUT", "/rest/messaging/mail", new JSONObject().put("enabled", true).put("host", "127.0.0.1")
                .put("port", smtp.getLocalPort()).put("from", "server@example.test"), 204);
            assertEquals(smtp.getLocalPort(), admin("GET", "/rest/messaging/mail", null, 200).json().getInt("port"));
            JSONArray templates = admin("GET", "/rest/server/mail/templates", null, 200).array();
            String newUser = null;
            // The last template of type NEW_USER wins; newUser stays null if none is listed.
            for (int i = 0; i < templates.length(); i++) {
                if ("NEW_USER".equals(templates.getJSONObject(i).getString("type"))) {
                    newUser = templates.getJSONObject(i).getString("id");
                }
            }
            admin("POST", "/rest/server/mail/templates/" + newUser + "/test", new JSONObject().put("to", "carol@example.test"), 204);
            // The 20-second bound makes a mail that is never sent fail the test instead of hanging
            // it.
            String received = mail.get(20, TimeUnit.SECONDS);
            assertTrue(received, received.contains("RCPT TO:<carol@example.test>"));
            assertTrue(received, received.contains("Hello Test User"));
        }
        // Creating a template from a type alone is rejected with 400.
        assertEquals(400, call("POST", "/rest/server/mail/templates", adminToken(), new JSONObject().put("type", "NEW_USER")).status);
    }

    @Test
    public void accountManagementTokenPeriodIsSetOnAFreshServer() throws Exception {
        admin("PUT", "/rest/server/settings/mail/management", new JSONObject().put("firstTokenValidityPeriodPasswordReset", 120), 200);
        assertEquals(120, admin("GET", "/rest/server/settings/mail/management", null, 200).json().getInt("firstTokenValidityPeriodPasswordReset"));
    }

    @Test
    public void settingsInfoAndBackups() throws Exception {
        admin("PUT", "/rest/server/settings", new JSONObject().put("events_db_days_record", 30), 202);
        assertEquals(30, admin("GET", "/rest/server/settings", null, 200).json().getInt("events_db_days_record"));
        // After the check the value is set back to 90; the batch setting below is handled the same
        // way.
        admin("PUT", "/rest/server/settings", new JSONObject().put("events_db_days_record", 90), 202);
        admin("PUT", "/rest/server/settings", new JSONObject().put("events_db_days_record_batch", 3000), 202);
        assertEquals(3000, admin("GET", "/rest/server/settings", null, 200).json().getInt("events_db_days_record_batch"));
        admin("PUT", "/rest/server/settings", new JSONObject().put("events_db_days_record_batch", 5000), 202);
        // The deep sleep default poll time is stored.
        admin("PUT", "/rest/server/settings", new JSONObject().put("deep_sleep_default_poll_secs", 120), 202);
        // The settings store keeps values as strings, so 120 reads back as Optional of "120".
        assertEquals(java.util.Optional.of("120"), com.fennoza.server.data.AppDataManager.getInstance().getServerSettingsDB().get("deep_sleep_default_poll_secs"));
        assertEquals(1, admin("GET", "/rest/server/database/online", null, 200).json().getInt("server_count"));
        JSONObject status = admin("GET", "/rest/server/status", null, 200).json().getJSONObject("server");
        assertFalse(status.getString("version").isEmpty());
        assertTrue(admin("GET", "/rest/server/metrics/names", null, 200).array().length() > 0);
        JSONArray rows = new JSONArray();
        // Polls at most 50 times at 100 ms, about five seconds, and stops as soon as a row
        // appears.
        for (int i = 0; i < 50 && rows.isEmpty(); i++) {   // the recorder writes a row every second
            Thread.sleep(100);
            rows = admin("GET", "/rest/server/metrics", null, 200).json().getJSONArray("metrics");
        }
        assertTrue(rows.toString(), rows.getJSONObject(0).getJSONObject("encoder_connection_rate").has("mean_rate"));

        // The backup file is named after backup_name plus ".dbackup"; a repeated name gives 409
        // and a name containing "../" gives 400.
        admin("POST", "/rest/server/database", new JSONObject().put("backup_name", "nightly"), 201);
        assertEquals(409, call("POST", "/rest/server/database", adminToken(), new JSONObject().put("backup_name", "nightly")).status);
        assertEquals(400, call("POST", "/rest/server/database", adminToken(), new JSONObject().put("backup_name", "../x")).status);
        // Taking the first entry relies on this being the only backup listed.
        assertEquals("nightly.dbackup", admin("GET", "/rest/server/database", null, 200).array().getJSONObject(0).getString("filename"));
        // Restoring a backup file that does not exist answers 404.
        assertEquals(404, call("PUT", "/rest/server/database", adminToken(), new JSONObject().put("file_name", "missing.dbackup")).status);
        admin("DELETE", "/rest/server/database/nightly.dbackup", null, 202);
        assertEquals(0, admin("GET", "/rest/server/database", null, 200).array().length());

        // The database archive holds the notification CAMS made of a system event, and the event.
        com.fennoza.server.configuration.Configuration.setProperty("db_archive_dir", dir.resolve("db_archive").toString());
        // The rule matches system events whose type property is "archived"; the subject fills
        // $TYPE$ and $ENCODER_NAME$, which the final check expects as "archived at gate-cam",
        // taken from the event's type and source.
        admin("PUT", "/cams/rule", new JSONObject("{id:'a1',name:'Archived',config:{matchers:[{type:'SystemEventPropertyMatcher',"
            + "key:'type',value:'archived'}],action:{subject:'$TYPE$ at $ENCODER_NAME$'}}}"), 200);
        admin("POST", "/cams/systemevent", new JSONObject("{type:'archived',source:'gate-cam',params:{zone:'z1'}}"), 200);
        admin("POST", "/rest/server/database/archive", null, 200);
        // endTime stays 0 while the archive job runs; this waits up to 100 polls of 100 ms, about
        // ten seconds.
        for (int i = 0; i < 100 && admin("GET", "/rest/server/database/archive", null, 200).json().getLong("endTime") == 0; i++) {
            Thread.sleep(100);
        }
        String archived = admin("GET", "/rest/server/database/archive", null, 200).json().getString("status");
        // listFiles gives no order, so taking the first file relies on the archive directory
        // holding exactly one archive.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(dir.resolve("db_archive").toFile().listFiles()[0])) {
            for (String entry : new String[] {"camsNotification_data.json", "systemEvent_data.json"}) {
                // The job status and both JSON entries are joined into one string so a single
                // pattern checks them all and the failure message shows everything.
                archived += new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // (?s) lets .* cross line breaks; the pattern needs the status "Complete" first, then the
        // notification subject, then the event type and its z1 parameter.
        assertTrue(archived, archived.matches("(?s)Complete.*\"subject\":\"archived at gate-cam\".*\"type\":\"archived\".*\"value\":\"z1\".*"));
    }

    /** A one-message SMTP listener: answers the commands and returns the dialogue it saw. */
    static String receive(ServerSocket server) {
        StringBuilder seen = new StringBuilder();
        // The dialogue opens with a 220 greeting; each command gets 250, DATA switches to body
        // mode until a line holding only ".", and QUIT gets 221 and ends the loop.
        try (Socket s = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            out.print("220 test\r\n");
            out.flush();
            boolean data = false;
            // Reading also ends when the client closes the connection without QUIT.
            for (String line; (line = in.readLine()) != null; ) {
                seen.append(line).append('\n');
                if (data) {
                    if (line.equals(".")) {
                        data = false;
                        out.print("250 ok\r\n");
                    }
                } else if (line.startsWith("DATA")) {
                    data = true;
                    out.print("354 go\r\n");
                } else if (line.startsWith("QUIT")) {
                    out.print("221 bye\r\n");
                    out.flush();
                    break;
                } else {
                    out.print("250 ok\r\n");
                }
                // The writer's autoflush works only for println, printf and format, not print, so
                // each reply is flushed by hand or the client would wait forever.
                out.flush();
            }
        } catch (Exception e) {
            // Errors are appended to the transcript rather than thrown, so they show up in the
            // calling test's assertion message.
            seen.append(e);
        }
        return seen.toString();
    }
}
