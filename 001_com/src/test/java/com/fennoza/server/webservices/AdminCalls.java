package com.fennoza.server.webservices;

import static com.fennoza.server.webservices.LicensedWebServer.*;
import static org.junit.Assert.*;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Firmware, licence, keys, TLS, logs, maintenance rules (CAMS), cluster, object store. */
public class AdminCalls {

    @Test
    public void unsignedFirmwareAndLicenceAreRefused() throws Exception {
        assertEquals("invalid_firmware_file", upload("/rest/server/firmware", "update.fw", "not signed").json().getString("reason"));
        assertEquals(0, admin("GET", "/rest/server/firmware", null, 200).json().getJSONArray("firmwares").length());
        Reply licence = upload("/rest/server/licence/upload", "site.lic", "LICENSE edgevis 1");
        assertEquals(licence.body, 400, licence.status);
        admin("GET", "/rest/server/licence/test", null, 200);
        assertEquals("unlicensed", admin("GET", "/rest/server/licence/types", null, 200).array().getJSONObject(0).getString("id"));
        JSONArray available = admin("GET", "/rest/server/licence/available", null, 200).json().getJSONArray("licences");
        for (int i = 0; i < available.length(); i++) {
            assertEquals(0, available.getJSONObject(i).getInt("total"));
        }
    }

    @Test
    public void keysAndCertificates() throws Exception {
        assertFalse(admin("GET", "/rest/server/encryptionpack/fingerprint", null, 200).json().getString("fingerprint_v4").isEmpty());
        assertEquals(2, admin("GET", "/rest/server/keys", null, 200).array().length());
        assertTrue(admin("GET", "/rest/server/strong-crypto/status", null, 200).json().getBoolean("tvi_v4_supported"));
        admin("POST", "/rest/server/security/disable-basic", null, 204);   // the harness keeps legacy BASIC logins on
        login(ADMIN, ADMIN_PASSWORD);
        assertEquals("self_signed", admin("GET", "/rest/ssl", null, 200).json().getString("type"));
        assertEquals("ERROR_NO_DOMAIN", admin("POST", "/rest/ssl/manual/csr", new JSONObject().put("country", "GB"), 200).json().getString("err"));

        JSONObject csr = admin("POST", "/rest/ssl/manual/csr", new JSONObject().put("domain", "cam.example.test"), 200).json();
        assertEquals(csr.getString("csr"), admin("GET", "/rest/ssl/manual/current", null, 200).json().getString("csr"));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem(csr.getString("private_key"))));
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(pem(csr.getString("csr")));
        byte[] cert = new X509v3CertificateBuilder(request.getSubject(), BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L),
            request.getSubject(), request.getSubjectPublicKeyInfo()).build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded();
        JSONObject upload = new JSONObject().put("domain", "cam.example.test").put("private_key", csr.getString("private_key"))
            .put("certificate", "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert) + "\n-----END CERTIFICATE-----\n");
        assertEquals("missing_domain", call("POST", "/rest/ssl/manual/upload", adminToken(), new JSONObject(upload.toString()).put("domain", "")).json().getString("reason"));
        admin("POST", "/rest/ssl/manual/upload", upload, 200);
        JSONObject ssl = admin("GET", "/rest/ssl", null, 200).json();
        assertEquals("manual", ssl.getString("type"));
        assertEquals("cam.example.test", ssl.getString("domain"));
        // No ACME CA can be reached from here.
        assertEquals(400, call("POST", "/rest/acme/cert", adminToken(), new JSONObject().put("domain", "cam.example.test").put("email", "a@example.test")).status);
    }

    @Test
    public void accessLogCsvTakesOneTimeRequest() throws Exception {
        assertEquals(400, call("GET", "/rest/server/logs/access/csv-request", adminToken(), null).status);
        String request = admin("GET", "/rest/server/logs/access/csv-request?user_name=admin&encoder=&filter=&start_ts=0&end_ts="
            + (System.currentTimeMillis() / 1000 + 60), null, 200).json().getString("request");
        Reply csv = call("GET", "/rest/server/logs/access/csv?request=" + request, null, null);
        assertEquals(200, csv.status);
        assertTrue(csv.body, csv.body.startsWith("\"TIMESTAMP\""));
        assertEquals(401, call("GET", "/rest/server/logs/access/csv?request=" + request, null, null).status);
    }

    @Test
    public void maintenanceRulesAreKeptInCams() throws Exception {
        assertTrue(admin("GET", "/rest/server/maintenance/events", null, 200).array().length() > 0);
        admin("POST", "/rest/server/maintenance", new JSONArray().put(new JSONObject().put("type", "email").put("ruleType", "include")
            .put("recipient", "ops@example.test").put("events", new JSONArray().put("encoder_disconnected"))), 202);
        JSONObject rule = admin("GET", "/rest/server/maintenance", null, 200).array().getJSONObject(0);
        assertEquals("ops@example.test", rule.getString("recipient"));
        assertEquals(1, admin("GET", "/cams/rule/byTag/maintenance", null, 200).array().length());
        assertEquals(0, admin("GET", "/cams/notification/summary", null, 200).array().length());
        assertEquals(400, call("PUT", "/rest/server/maintenance", adminToken(), new JSONArray().put(rule.put("id", JSONObject.NULL))).status);
        admin("DELETE", "/rest/server/maintenance/" + admin("GET", "/rest/server/maintenance", null, 200).array().getJSONObject(0).getString("id"), null, 200);
        assertEquals(0, admin("GET", "/rest/server/maintenance", null, 200).array().length());
    }

    @Test
    public void oneNodeClusterAndObjectStore() throws Exception {
        JSONArray servers = admin("GET", "/rest/cluster/server-list", null, 200).array();
        assertEquals(1, servers.length());
        assertEquals("127.0.0.1", servers.getJSONObject(0).getString("internalIp"));
        assertFalse(admin("GET", "/rest/cluster/status", null, 200).json().getBoolean("supported"));
        assertEquals(503, call("GET", "/rest/cluster/join-config/v2", adminToken(), null).status);
        assertEquals("[\"night\"]", admin("POST", "/rest/cluster/tags/night", null, 200).body);
        assertEquals("[]", admin("DELETE", "/rest/cluster/tags/night", null, 200).body);

        admin("POST", "/rest/domains", new JSONObject().put("name", "depot"), 201);
        admin("POST", "/rest/domains/depot/encoders", new JSONObject().put("name", "gate-cam").put("password", "Gate-cam-9"), 201);
        admin("POST", "/rest/domains/depot/users", new JSONObject().put("name", "vic").put("password", "Pass-vic1"), 201);
        java.util.UUID owner = java.util.UUID.fromString(admin("GET", "/rest/encoders/gate-cam", null, 200).json().getString("id"));
        String id = store.addObject(owner, System.currentTimeMillis(), "text/plain", "snapshot".getBytes());
        assertEquals("snapshot", admin("GET", "/rest/objects/" + id, null, 200).body);
        assertEquals(403, call("GET", "/rest/objects/" + id, login("vic", "Pass-vic1"), null).status);
        assertEquals(400, call("GET", "/rest/objects/zzz", adminToken(), null).status);
    }

    @Test
    public void objectOfNearlyOneReadBlockComesBackWhole() throws Exception {
        admin("POST", "/rest/domains", new JSONObject().put("name", "quay"), 201);
        admin("POST", "/rest/domains/quay/encoders", new JSONObject().put("name", "quay-cam").put("password", "Quay-cam-9"), 201);
        java.util.UUID owner = java.util.UUID.fromString(admin("GET", "/rest/encoders/quay-cam", null, 200).json().getString("id"));
        // 4070 bytes plus the stored MAC end just past the first 4096-byte read of the file.
        String text = "q".repeat(4070);
        String id = store.addObject(owner, System.currentTimeMillis(), "text/plain", text.getBytes());
        assertEquals(text, admin("GET", "/rest/objects/" + id, null, 200).body);
    }

    private static byte[] pem(String text) throws Exception {
        return new PemReader(new StringReader(text)).readPemObject().getContent();
    }

    private static Reply upload(String path, String name, String content) throws Exception {
        String b = "b" + System.nanoTime();
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
            .header("Authorization", "Bearer " + adminToken()).header("Content-Type", "multipart/form-data; boundary=" + b)
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(r.statusCode(), r.body());
    }
}
