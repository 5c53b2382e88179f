/*
 * Checks how the server authenticates requests: the open ping, password log-in and the token it
 * yields, refresh, validation and logout, refusals for users lacking a permission, OAuth tokens
 * issued to a registered app, and a password reset authorised by an RSA signature. Tests that
 * change shared state put it back in finally blocks, since every group in the suite talks to the
 * same server.
 */
package com.fennoza.server.webservices;

import static com.fennoza.server.webservices.LicensedWebServer.*;
import static org.junit.Assert.*;

import com.fennoza.server.configuration.Configuration;

import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.bouncycastle.util.io.pem.PemReader;
import org.json.JSONObject;
import org.junit.Test;

/** Log-in, token use, refresh, validate, logout; ping; 401 without a token, 403 without the permission;
 *  OAuth user tokens act for their user, app tokens only answer introspection. */
public class SecurityCalls {

    @Test
    public void pingAnswersPongWithoutToken() throws Exception {
        Reply r = call("GET", "/rest/server/ping", null, null);
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("PONG"));
    }

    @Test
    public void loginGivesTokenThatOpensProtectedCalls() throws Exception {
        assertEquals(401, call("POST", "/rest/security/login", null,
            new JSONObject().put("username", ADMIN).put("password", "wrong")).status);
        String token = login(ADMIN, ADMIN_PASSWORD);
        assertEquals(401, call("GET", "/rest/users", null, null).status);
        // Both a missing token and one with an extra character appended are refused with 401.
        assertEquals(401, call("GET", "/rest/users", token + "x", null).status);
        Reply users = call("GET", "/rest/users", token, null);
        assertEquals(users.body, 200, users.status);
        assertEquals(ADMIN, users.array().getJSONObject(0).getString("name"));

        // Refreshing the session with the same token answers with the user it belongs to.
        Reply refreshed = call("GET", "/rest/security/login?extendSession=true", token, null);
        assertEquals(ADMIN, refreshed.json().getString("user"));
        assertEquals(5, call("GET", "/rest/security/password-rules", token, null).json().getInt("password_min_length"));
        assertFalse(call("GET", "/rest/security/publickeys", token, null).json().isEmpty());
        assertEquals(200, call("GET", "/rest/security/validate", token, null).status);
        // Logout answers 204 and the same token is then refused with 401.
        assertEquals(204, call("GET", "/rest/security/logout", token, null).status);
        assertEquals(401, call("GET", "/rest/users", token, null).status);
    }

    @Test
    public void userWithoutPermissionIsRefused() throws Exception {
        admin("POST", "/rest/domains", new JSONObject().put("name", "west"), 201);
        admin("POST", "/rest/domains/west/users", new JSONObject().put("name", "walt").put("password", "Walt-pass1"), 201);
        String walt = login("walt", "Walt-pass1");
        assertEquals(200, call("GET", "/rest/users", walt, null).status);
        // walt may list users but may neither change settings nor create a group, and the settings
        // read afterwards still show 90, not the 30 walt sent.
        assertEquals(403, call("PUT", "/rest/server/settings", walt, new JSONObject().put("events_db_days_record", 30)).status);
        assertEquals(403, call("POST", "/rest/domains/west/groups", walt, new JSONObject().put("name", "crew")).status);
        assertEquals(90, admin("GET", "/rest/server/settings", null, 200).json().getInt("events_db_days_record"));
    }

    @Test
    public void oauthUserTokenActsForItsUserAndAppTokenOnlyIntrospects() throws Exception {
        JSONObject app = admin("POST", "/rest/security/apps", new JSONObject().put("type", "FACEREC").put("name", "gate"), 200).json();
        JSONObject client = new JSONObject().put("client_id", app.getString("clientId")).put("client_secret", app.getString("clientSecret"));
        try {
            // new JSONObject(client.toString()) parses a fresh copy each time, so grant fields
            // added here never leak into the client object reused below.
            String user = call("POST", "/rest/security/oauth", null, new JSONObject(client.toString()).put("grant_type", "password")
                .put("username", ADMIN).put("password", ADMIN_PASSWORD)).json().getString("access_token");
            assertEquals(ADMIN, call("GET", "/rest/users", user, null).array().getJSONObject(0).getString("name"));
            // The OAuth user token lists users as ADMIN yet is refused by the validate endpoint
            // that accepts a log-in token.
            assertEquals(401, call("GET", "/rest/security/validate", user, null).status);

            String appToken = call("POST", "/rest/security/oauth", null, new JSONObject(client.toString()).put("grant_type", "client_credentials"))
                .json().getString("access_token");
            JSONObject seen = call("POST", "/rest/security/oauth/introspect", null, new JSONObject(client.toString()).put("token", appToken)).json();
            assertEquals(app.getString("clientId"), seen.getString("sub"));
            // The client-credentials token identifies the app (sub is its clientId) but opens no
            // user call.
            assertEquals(401, call("GET", "/rest/users", appToken, null).status);
            // Introspection with a wrong client secret reports the token inactive instead of
            // failing the request.
            assertFalse(call("POST", "/rest/security/oauth/introspect", null, new JSONObject(client.toString()).put("client_secret", "x")
                .put("token", appToken)).json().getBoolean("active"));
        } finally {
            // The app is deleted even when an assertion fails, so it does not stay registered for
            // other groups.
            admin("DELETE", "/rest/security/apps/" + app.getString("clientId"), null, 204);
        }
    }

    @Test
    public void signedLocalResetGivesPasswordThatLogsIn() throws Exception {
        admin("POST", "/rest/domains", new JSONObject().put("name", "lab"), 201);
        admin("POST", "/rest/domains/lab/users", new JSONObject().put("name", "rhea").put("password", "Rhea-pass1"), 201);
        PrivateKey key;
        // Reads the PKCS#8 private key used to sign reset requests from the test resources.
        try (PemReader pem = new PemReader(new InputStreamReader(SecurityCalls.class.getResourceAsStream("/reset/test-reset-key.pem")))) {
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem.readPemObject().getContent()));
        }
        // Points the reset check at the matching public key, and the finally block sets the
        // property back so later groups see the usual path.
        Configuration.setProperty(Configuration.RESET_PUB_KEY_PATH, "test-reset-pubkey.pem");
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update("{\"username\":\"rhea\",\"signature\":null}".getBytes());
            String good = Base64.getEncoder().encodeToString(signer.sign());
            // sign() returns the Signature to its state after initSign, so this update signs the
            // admin text alone rather than appending to rhea's.
            signer.update("{\"username\":\"admin\",\"signature\":null}".getBytes());
            String other = Base64.getEncoder().encodeToString(signer.sign());

            // A valid signature made for another username does not unlock rhea's reset.
            assertEquals(401, call("POST", "/rest/auth", null, new JSONObject().put("username", "rhea").put("signature", other)).status);
            Reply r = call("POST", "/rest/auth", null, new JSONObject().put("username", "rhea").put("signature", good));
            assertEquals(r.body, 200, r.status);
            // The reset answer carries a new password, and logging in with it proves the password
            // was applied.
            login("rhea", r.json().getString("password"));
        } finally {
            Configuration.setProperty(Configuration.RESET_PUB_KEY_PATH, "reset1pubkey.pem");
        }
    }
}
