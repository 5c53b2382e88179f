package com.fennoza.server.webservices;

import static com.fennoza.server.webservices.LicensedWebServer.*;
import static org.junit.Assert.*;

import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.data.AppDataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Encoder jobs as far as an encoder registered in the database allows: device settings, status, reboot and
 * firmware apply go to a connected encoder and answer not_routable here (the protocol side is not started).
 */
public class EncoderCalls {

    @Test
    public void registeredEncoderInventory() throws Exception {
        admin("POST", "/rest/domains", new JSONObject().put("name", "yard"), 201);
        JSONObject info = new JSONObject().put("name", "yard-cam").put("password", "Yard-cam-9");
        admin("POST", "/rest/domains/yard/encoders", info, 201);
        assertEquals(409, call("POST", "/rest/domains/yard/encoders", adminToken(), info).status);
        assertEquals(400, call("POST", "/rest/domains/yard/encoders", adminToken(), new JSONObject().put("name", "x")).status);

        JSONObject encoder = admin("GET", "/rest/encoders/yard-cam", null, 200).json();
        assertEquals("yard", encoder.getJSONObject("domain").getString("name"));
        assertFalse(encoder.getBoolean("online"));
        assertEquals(1, admin("GET", "/rest/domains/yard/encoders", null, 200).array().length());
        assertEquals("yard-cam", admin("GET", "/rest/encoders/yard-cam/stream", null, 200).json().getString("encoderName"));
        assertEquals("unlicensed", admin("GET", "/rest/encoders/yard-cam/licence", null, 200).json().getString("license_class"));
        Reply licence = call("PUT", "/rest/encoders/yard-cam/licence", adminToken(), new JSONObject().put("license_class", "edgevis_lite")
            .put("license_level", "required").put("license_count", 1).put("extensions", new org.json.JSONArray()));
        assertNotEquals(licence.body, 200, licence.status / 100 * 100);
        assertEquals(0, admin("GET", "/rest/encoders/yard-cam/viewers", null, 200).array().length());
        assertTrue(admin("GET", "/rest/encoders/timezones", null, 200).array().length() > 100);
        assertEquals(0, admin("GET", "/rest/encoders/yard-cam/configuration/ptz", null, 200).array().length());
        assertEquals(400, call("POST", "/rest/encoders/configuration/ptz", adminToken(), new JSONObject().put("name", "Gate").put("type", "ALARM_ARMING_SCHEDULE")).status);
        assertEquals(500, call("GET", "/rest/encoders/yard-cam/audio", adminToken(), null).status);

        admin("DELETE", "/rest/encoders/yard-cam", null, 204);
        assertEquals(404, call("GET", "/rest/encoders/yard-cam", adminToken(), null).status);
    }

    /** Settings as the encoder last reported them: a user who may only monitor it reads them without the secrets. */
    @Test
    public void monitoringUserReadsSettingsWithoutSecrets() throws Exception {
        admin("POST", "/rest/domains", new JSONObject().put("name", "dock"), 201);
        admin("POST", "/rest/domains/dock/encoders", new JSONObject().put("name", "dock-cam").put("password", "Dock-cam-9"), 201);
        java.util.UUID id = java.util.UUID.fromString(admin("GET", "/rest/encoders/dock-cam", null, 200).json().getString("id"));
        AppDataManager.getInstance().getCapabilitiesStoreDAO().put("dock-caps", new JSONObject().put("local_review", true)
            .put("available_configurations", new JSONArray().put("secure_connect")));
        ComponentInfo info = new ComponentInfo();
        info.setCapabilitiesHash("dock-caps");
        server.m_controller.updateComponentInfoCache(id, info);
        EncoderSettings settings = new EncoderSettings();
        settings.put("dvr_wlan_wpa_psk", "Wlan-key-1");
        settings.put("archive_type", "FB3");
        settings.put("archive_password", "Archive-pass-1");
        server.m_controller.updateEncoderSettingsCache(id, settings);

        admin("POST", "/rest/roles", new JSONObject().put("name", "Watcher"), 201);
        admin("PUT", "/rest/roles/Watcher/permissions", new JSONArray().put("MONITOR_ENCODERS"), 202);
        admin("POST", "/rest/domains/dock/users", new JSONObject().put("name", "mona").put("password", "Mona-pass1"), 201);
        admin("POST", "/rest/domains/dock/users/mona/roles", new JSONObject().put("roleName", "Watcher"), 201);
        admin("POST", "/rest/domains/dock/users", new JSONObject().put("name", "ned").put("password", "Ned-pass1"), 201);
        String mona = login("mona", "Mona-pass1");

        String review = "/rest/encoders/dock-cam/localreview", archive = "/rest/encoders/dock-cam/externalarchives";
        assertEquals("Wlan-key-1 Archive-pass-1", admin("GET", review, null, 200).json().getString("dvr_wlan_wpa_psk")
            + " " + admin("GET", archive, null, 200).json().getString("archive_password"));
        assertEquals(" ", call("GET", review, mona, null).json().getString("dvr_wlan_wpa_psk")
            + " " + call("GET", archive, mona, null).json().getString("archive_password"));
        assertEquals(200, call("GET", "/rest/encoders/dock-cam/secureconnect", mona, null).status);
        assertEquals(403, call("GET", "/rest/encoders/dock-cam/secureconnect", login("ned", "Ned-pass1"), null).status);
    }
}
