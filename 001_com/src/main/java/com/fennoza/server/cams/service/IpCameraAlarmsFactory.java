/*
 * Builds the IP-camera alarm parameters: an "input" parameter that lists each enabled camera
 * profile with source type "ipcamera", followed by a fixed "source" parameter. Each input is named
 * after the capability entry with the same index, or else the profile name, or else a one-based
 * fallback.
 */
package com.fennoza.server.cams.service;

import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cams.data.AlarmParam;
import com.fennoza.server.cams.data.AlarmParamValue;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.utils.json.OrgJSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IpCameraAlarmsFactory {

    /**
     * Both parameters are added only when the capabilities have video inputs. If no profile passes
     * the filters, both are still added, with an empty input list.
     */
    public static List<AlarmParam> build(EncoderCapabilities caps, EncoderSettings settings) {
        List<AlarmParam> params = new ArrayList<>();
        caps.getVideoInputs()
                .map(videoInputs -> mapInputs(videoInputs, settings))
                .ifPresent(inputParams -> {
                    params.add(new AlarmParam("IP camera", "input", inputParams));
                    params.add(new AlarmParam("", "source", new AlarmParamValue("", "ipcamera"), true));
                });

        return params;
    }

    private static List<AlarmParamValue> mapInputs(JSONArray videoInputs, EncoderSettings settings) {
        // Capability entries are keyed by their "index"; optInt gives 0 when that key is missing.
        Map<Integer, JSONObject> capsMap = OrgJSONUtils.toMap(o -> o.optInt("index"), videoInputs);

        return settings.camera_profiles.stream()
                .filter(p -> "ipcamera".equals(p.getSrcType()))
                .filter(p -> p.enabled > 0)
                .map(p -> {
                    String name = buildInputName(p, Optional.ofNullable(capsMap.get(p.input)));
                    // The value id is the profile's zero-based input number as text.
                    return new AlarmParamValue(name, Integer.toString(p.input), true);
                })
                .collect(Collectors.toList());
    }

    private static String buildInputName(CameraProfileData p, Optional<JSONObject> json) {
        // optString with a null default returns null when "name" is missing, so the Optional
        // becomes empty and the fallbacks apply; a name present but empty is used as it is. For
        // example, input 2 with no capability name and an empty profile name gives "Video input
        // 3".
        return json.map(j -> j.optString("name", null))
                .orElseGet(() -> {
                    if (!StringUtils.isEmpty(p.name)) {
                        return p.name;
                    }
                    return "Video input " + (p.input + 1);
                });
    }
}
