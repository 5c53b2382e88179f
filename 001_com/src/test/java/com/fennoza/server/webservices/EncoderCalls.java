package com.fennoza.server.webservices;

import static com.fennoza.server.webservices.LicensedWebServer.*;
import static org.junit.Assert.*;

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
}
