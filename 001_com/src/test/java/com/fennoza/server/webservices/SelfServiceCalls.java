/*
 * Exercises what a user does for themselves: OAuth password and refresh grants through a
 * registered app, password reset by mailed code, change-of-address mail, TOTP enrolment,
 * app-specific passwords, and the user's configuration, preferences and app data. Mail tests open
 * a loopback socket as the SMTP server, take the text ServerCalls.receive returns and search it
 * for recipients and codes. The users are created once for the class in domain south and shared by
 * all its tests.
 */
package com.fennoza.server.webservices;

import static com.fennoza.server.webservices.LicensedWebServer.*;
import static org.junit.Assert.*;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** OAuth2 and external applications, password reset by mail, TOTP and app passwords, per-user data. */
public class SelfServiceCalls {

    /**
     * Gives each user the password Pass- plus name plus 1, so sam logs in with Pass-sam1.
     */
    @BeforeClass
    public static void users() throws Exception {
        admin("POST", "/rest/domains", new JSONObject().put("name", "south"), 201);
        for (String u : new String[] {"sam", "tess", "rita", "dora"}) {
            admin("POST", "/rest/domains/south/users", new JSONObject().put("name", u).put("password", "Pass-" + u + "1")
                .put("primaryEmail", u + "@example.test"), 201);
        }
    }

    @Test
    public void oauthTokenIntrospectionAndApps() throws Exception {
        JSONObject app = admin("POST", "/rest/security/apps", new JSONObject().put("type", "FACEREC").put("name", "face-ai"), 200).json();
        // Exactly one app is expected, which holds only while other groups delete the apps they
        // register.
        assertEquals(1, admin("GET", "/rest/security/apps", null, 200).array().length());
        JSONObject grant = new JSONObject().put("grant_type", "password").put("client_id", app.getString("clientId"))
            .put("client_secret", app.getString("clientSecret")).put("username", "sam").put("password", "Pass-sam1");
        JSONObject token = call("POST", "/rest/security/oauth", null, grant).json();
        JSONObject seen = call("POST", "/rest/security/oauth/introspect", null, new JSONObject().put("client_id", app.getString("clientId"))
            .put("client_secret", app.getString("clientSecret")).put("token", token.getString("access_token"))).json();
        assertTrue(seen.getBoolean("active"));
        assertEquals("sam", seen.getString("sub"));
        // The public key set served for OAuth lists an elliptic-curve key first.
        assertEquals("EC", call("GET", "/rest/security/oauth/webkeyset", null, null).json().getJSONArray("keys").getJSONObject(0).getString("kty"));
        // The refresh request copies the whole grant, client credentials included, and swaps in
        // the refresh_token grant type.
        JSONObject refresh = new JSONObject(grant.toString()).put("grant_type", "refresh_token").put("refresh_token", token.getString("refresh_token"));
        assertEquals(200, call("POST", "/rest/security/oauth", null, refresh).status);
        // A wrong client secret gets 403, while an unsupported grant type such as implicit gets
        // 400.
        assertEquals(403, call("POST", "/rest/security/oauth", null, new JSONObject(grant.toString()).put("client_secret", "wrong")).status);
        assertEquals(400, call("POST", "/rest/security/oauth", null, new JSONObject(grant.toString()).put("grant_type", "implicit")).status);

        admin("DELETE", "/rest/security/apps/" + app.getString("clientId"), null, 204);
        // Once the app is deleted, the very grant that worked above is refused with 403.
        assertEquals(403, call("POST", "/rest/security/oauth", null, grant).status);
    }

    @Test
    public void passwordIsResetWithTheMailedCode() throws Exception {
        // Port 0 lets the system pick a free port, bound on loopback with a backlog of one, and
        // the mail settings below point at that port.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // ServerCalls.receive runs on the common pool so this thread can trigger the mail
            // while the socket waits.
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> ServerCalls.receive(smtp));
            admin("PUT", "/rest/messaging/mail", new JSONObject().put("enabled", true).put("host", "127.0.0.1")
                .put("port", smtp.getLocalPort()).put("from", "server@example.test"), 204);
            assertEquals(204, call("GET", "/rest/security/password/reset?user=tess@example.test", null, null).status);
            // Waits at most 20 seconds, and a timeout throws and fails the test.
            String received = mail.get(20, TimeUnit.SECONDS);
            assertTrue(received, received.contains("RCPT TO:<tess@example.test>"));
            // The lazy group stops at the first < or whitespace, so "Reset code: AB12<br>" yields
            // AB12.
            Matcher code = Pattern.compile("Reset code: (\\S+?)(<|\\s)").matcher(received);
            assertTrue(received, code.find());

            JSONObject exchange = new JSONObject().put("user", "tess").put("token", code.group(1));
            // The mailed code is traded for a second token, and the reset below uses that second
            // token.
            String second = call("PUT", "/rest/security/password/reset/exchange", null, exchange).json().getString("token");
            // exchange.put changes the object in place, so this request carries bogus and is
            // refused with 400.
            assertEquals(400, call("PUT", "/rest/security/password/reset/exchange", null, exchange.put("token", "bogus")).status);
            JSONObject reset = new JSONObject().put("user", "tess").put("token", second).put("password", "Fresh-pass9");
            assertEquals(204, call("PUT", "/rest/security/password/reset", null, reset).status);
            // Sending the same reset again gives 400, so the token works once.
            assertEquals(400, call("PUT", "/rest/security/password/reset", null, reset).status);
            login("tess", "Fresh-pass9");
        }
        assertEquals(400, call("GET", "/rest/security/password/reset", null, null).status);
    }

    @Test
    public void changedEmailIsMailedToTheNewAddress() throws Exception {
        admin("POST", "/rest/domains/south/users", new JSONObject().put("name", "erin").put("password", "Pass-erin1")
            .put("primaryEmail", "erin@example.test"), 201);
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> ServerCalls.receive(smtp));
            admin("PUT", "/rest/messaging/mail", new JSONObject().put("enabled", true).put("host", "127.0.0.1")
                .put("port", smtp.getLocalPort()).put("from", "server@example.test"), 204);
            // Mail on management changes is on only around the address update and is switched off
            // again in finally.
            admin("PUT", "/rest/server/settings/mail/management", new JSONObject().put("enabled", true), 200);
            try {
                admin("PUT", "/rest/users/erin", new JSONObject().put("name", "erin").put("primaryEmail", "erin@new.example.test"), 202);
            } finally {
                admin("PUT", "/rest/server/settings/mail/management", new JSONObject().put("enabled", false), 200);
            }
            String received = mail.get(20, TimeUnit.SECONDS);
            // Both the old and the new address appear as recipients in the captured text.
            assertTrue(received, received.contains("RCPT TO:<erin@new.example.test>") && received.contains("RCPT TO:<erin@example.test>"));
        }
    }

    @Test
    public void totpEnrolmentAndAppPasswords() throws Exception {
        String rita = login("rita", "Pass-rita1");
        JSONObject enrol = new JSONObject().put("username", "rita").put("password", "Pass-rita1");
        // The enrol request sends the user's name and password in a copy of enrol, and the
        // answer's url holds the secret.
        String url = call("POST", "/rest/users/rita/totp", rita, new JSONObject(enrol.toString())
            .put("totpEnrol", new JSONObject().put("action", "enrol"))).json().getString("url");
        // Captures the Base32 secret, whose alphabet is A to Z and 2 to 7.
        Matcher secret = Pattern.compile("secret=([A-Z2-7]+)").matcher(url);
        assertTrue(url, secret.find());
        TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();
        // The decoded secret becomes a key for the generator's own algorithm, so the current code
        // can be computed here.
        SecretKeySpec key = new SecretKeySpec(new Base32().decode(secret.group(1)), totp.getAlgorithm());
        assertEquals(401, call("POST", "/rest/users/rita/totp", rita, new JSONObject(enrol.toString())
            .put("totpEnrol", new JSONObject().put("action", "verify").put("code", 1))).status);
        int code = totp.generateOneTimePassword(key, Instant.now());
        // enrol is changed in place here because it is not used again, and the code is taken from
        // the current time just before sending.
        Reply verified = call("POST", "/rest/users/rita/totp", rita, enrol.put("totpEnrol", new JSONObject().put("action", "verify").put("code", code)));
        assertEquals(verified.body, 200, verified.status);
        assertTrue(call("GET", "/rest/users/rita/totp", rita, null).json().getBoolean("enrolled"));
        Reply noCode = call("POST", "/rest/security/login", null, new JSONObject().put("username", "rita").put("password", "Pass-rita1"));
        // Once TOTP is enrolled, the password alone no longer yields a 200 log-in.
        assertNotEquals(noCode.body, 200, noCode.status);

        JSONObject app = call("POST", "/rest/users/dora/app/password", login("dora", "Pass-dora1"), new JSONObject().put("description", "phone")).json();
        // An app password logs in with the user name, a colon and the passwordId as the user name,
        // as in dora:<passwordId>.
        login("dora:" + app.getString("passwordId"), app.getString("password"));
        assertEquals("phone", admin("GET", "/rest/users/dora/app/password", null, 200).json().getJSONArray("passwords").getJSONObject(0).getString("description"));
        admin("DELETE", "/rest/users/dora/app/password/" + app.getString("passwordId"), null, 204);
        // After the admin deletes it, the same app password is refused with 401.
        assertEquals(401, call("POST", "/rest/security/login", null, new JSONObject().put("username", "dora:" + app.getString("passwordId"))
            .put("password", app.getString("password"))).status);
    }

    @Test
    public void configurationPreferencesAndAppData() throws Exception {
        String sam = login("sam", "Pass-sam1");
        Reply config = call("GET", "/rest/users/sam/configuration", sam, null);
        // DOC_VERSION comes from the response header and goes into the PUT path, and a missing
        // header fails the test.
        String version = config.headers.firstValue("DOC_VERSION").orElseThrow(AssertionError::new);
        JSONObject body = config.json();
        body.remove("emailData");   // an e-mail in the body also rewrites the principal, which ends its sessions
        call("PUT", "/rest/users/sam/configuration/" + version, sam, body.put("description", "night desk"));
        assertEquals("night desk", call("GET", "/rest/users/sam/configuration", sam, null).json().getString("description"));
        // Repeating the PUT with the version read before the first update gives 400, so a stale
        // version is refused.
        assertEquals(400, call("PUT", "/rest/users/sam/configuration/" + version, sam, body).status);
        // sam reading tess's configuration is refused with 401.
        assertEquals(401, call("GET", "/rest/users/tess/configuration", sam, null).status);

        assertEquals(202, call("POST", "/rest/users/sam/preferences-blob", sam, new JSONObject().put("theme", "dark")).status);
        assertEquals("dark", call("GET", "/rest/users/sam/preferences-blob", sam, null).json().getString("theme"));

        // A random UUID gives each run a fresh data path.
        String path = "/rest/users/sam/app/data/" + java.util.UUID.randomUUID();
        // sam may not write his own app data, but may read it once the admin's POST has stored it.
        assertEquals(403, call("POST", path, sam, new JSONObject().put("data", new JSONObject().put("zoom", 2))).status);
        admin("POST", path, new JSONObject().put("data", new JSONObject().put("zoom", 2)), 200);
        assertEquals(2, call("GET", path, sam, null).json().getJSONObject("data").getInt("zoom"));
        admin("DELETE", path, null, 202);
        // After the admin's delete answers 202, sam's read gets 404.
        assertEquals(404, call("GET", path, sam, null).status);
    }
}
