/*
 * Turns the analytic alarms listed in an encoder's capabilities, together with its settings, into
 * a one-element list holding an "Analytic type" parameter tree. Its options are a fixed
 * SafeZone-edge entry and a SafeZone 2D entry built from the analytics_config setting, with one
 * sub-option per camera profile's video input. build dispatches on each capability entry's id to
 * buildSafezone or buildSafezone2dParams. It returns empty when the capability list is absent or
 * no entry id is recognized.
 */
package com.fennoza.server.cams.service;

import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cams.data.AlarmParam;
import com.fennoza.server.cams.data.AlarmParamValue;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.utils.json.OrgJSONUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsAlarmsFactory {

    public static final String SAFEZONE_EDGE = "SafeZone-edge";
    public static final String SAFEZONE_2D = "SafeZone 2D";

    private static final String SMARTVIS_SAFEZONE_VIRTUAL_TYPE = "smartvis_safezone";

    private static final String SAFEZONE_2D_START = "safezone_2d_start";
    private static final String SAFEZONE_2D_END = "safezone_2d_end";

    /**
     * Builds analytic alarms if there are any according to encoder capabilities.
     * SafeZone-edge is presented if listed in the capabilities,
     * at the same time SafeZone 2D is presented as tree containing one option per video input.
     */
    public static Optional<List<AlarmParam>> build(EncoderCapabilities capabilities,
                                                   EncoderSettings settings) {
        // If the capabilities hold no analytic alarm list, flatMap leaves the result empty without
        // running this lambda.
        return capabilities.getAnalyticsAlarms().flatMap(analyticAlarms -> {
            List<AlarmParamValue> smartvisAlarms = new ArrayList<>();
            for (int i = 0; i < analyticAlarms.length(); i++) {
                JSONObject alarmEntry = analyticAlarms.optJSONObject(i);
                if (alarmEntry != null) {
                    // Entries without an "id" give null and are skipped; an unrecognized id
                    // matches no case and is ignored.
                    String alarmId = alarmEntry.optString("id", null);
                    if (alarmId != null) {
                        switch (alarmId) {
                            case "smartvis_safezone":
                                smartvisAlarms.add(buildSafezone());
                                break;
                            case "safezone_2d":
                                buildSafezone2dParams(capabilities, settings, alarmEntry)
                                        .ifPresent(smartvisAlarms::add);
                                break;
                            }
                        }
                    }
                }
            AlarmParam rootParam = new AlarmParam("Analytic type", "frontend_only_analytics_type", smartvisAlarms);
            // The root is enabled when at least one collected option reports itself enabled.
            rootParam.setEnabled(smartvisAlarms.stream().filter(a -> a.isEnabled()).count() > 0);
            // An empty option list yields Optional.empty, so callers see the same result for "no
            // capability" and "nothing recognized".
            if(smartvisAlarms.size() > 0) {
                return Optional.of(Collections.singletonList(rootParam));
            }
            return Optional.empty();
        });
    }

    /**
     * Builds SafeZone 2D parameters with one option per video input; an option is enabled
     * when its profile is enabled and its input is enabled at analytics_config.
     */
    private static Optional<AlarmParamValue> buildSafezone2dParams(EncoderCapabilities capabilities,
                                                                   EncoderSettings settings,
                                                                   JSONObject alarmInfo) {
        // SafeZone 2D is offered only when analytics_config exists in the settings and parses;
        // otherwise this returns empty and build adds nothing.
        return getAnalyticsConfig(settings).flatMap(analyticsConfig -> {
            JSONArray inputsJson = analyticsConfig.optJSONArray("inputs");
            // A config without "inputs" is treated as having no enabled inputs, so every profile's
            // option ends up disabled.
            if (inputsJson == null) {
                inputsJson = new JSONArray();
            }
            Set<Integer> enabledInputs = getEnabledInputs(inputsJson);
            List<AlarmParamValue> values = new ArrayList<>();

            // Capability video inputs are keyed by their "index"; an entry lacking it maps to 0.
            JSONArray v_inputs = capabilities.getVideoInputs().orElseGet(JSONArray::new);
            Map<Integer, JSONObject> inputsMap = OrgJSONUtils.toMap(i -> i.optInt("index"), v_inputs);

            boolean hasAtLeastOneEnabledProfile = false;
            for (CameraProfileData profile : settings.camera_profiles) {
                // For example, a profile with enabled 1 and input 2 is enabled only if the
                // config's inputs contain {index: 2, enable: true}.
                boolean enabled = (profile.enabled > 0 && enabledInputs.contains(profile.input));
                // IP camera profiles are listed only when enabled; other profiles are listed even
                // when disabled.
                if ("ipcamera".equals(profile.getSrcType()) && !enabled) {
                    continue;
                }
                // Profiles marked as virtual inputs are never offered.
                if (profile.virtual_input == 1) {
                    continue;
                }
                if (enabled) {
                    hasAtLeastOneEnabledProfile = true;
                }
                String inputName = buildInputName(profile, inputsMap.get(profile.input));
                // The option's value is the input index as text, for example "2".
                values.add(new AlarmParamValue(inputName, Integer.toString(profile.input), enabled));
            }
            List<AlarmParamValue> eventTypes = new ArrayList<>();
            eventTypes.add(new AlarmParamValue("Detection start", SAFEZONE_2D_START));
            eventTypes.add(new AlarmParamValue("Detection end", SAFEZONE_2D_END));

            AlarmParam inputParam = new AlarmParam("Video input", "input", values);
            // The input parameter and the SafeZone 2D option share one flag: enabled only if at
            // least one listed profile is enabled.
            inputParam.setEnabled(hasAtLeastOneEnabledProfile);

            AlarmParamValue safezoneParam = new AlarmParamValue(SAFEZONE_2D, "safezone_2d",
                    Arrays.asList(new AlarmParam("Event type", "frontend_only_event_type", eventTypes), inputParam));
            safezoneParam.setEnabled(hasAtLeastOneEnabledProfile);

            return Optional.of(safezoneParam);
        });
    }

    private static AlarmParamValue buildSafezone() {
        // SafeZone-edge is always built with the same two fixed params: the event type
        // smartvis_safezone and a ChannelNumber of "-1".
        AlarmParam typeParam = new AlarmParam("", "frontend_only_event_type", new AlarmParamValue("", SMARTVIS_SAFEZONE_VIRTUAL_TYPE), true);
        AlarmParam channelParam = new AlarmParam("", "ChannelNumber", new AlarmParamValue("", "-1"), true);
        return new AlarmParamValue(SAFEZONE_EDGE, "safezone", Arrays.asList(typeParam, channelParam));
    }

    private static Set<Integer> getEnabledInputs(JSONArray analyticsInputs) {
        Set<Integer> enabledInputs = new HashSet<>();
        for (int i = 0; i < analyticsInputs.length(); i++) {
            JSONObject inputEntry = analyticsInputs.optJSONObject(i);
            // Only entries with enable set to true count; an entry with no index reads as 0, and a
            // negative index is dropped.
            if (inputEntry != null && inputEntry.optBoolean("enable", false)) {
                int inputIndex = inputEntry.optInt("index");
                if (inputIndex >= 0) {
                    enabledInputs.add(inputIndex);
                }
            }
        }

        return enabledInputs;
    }

    private static String buildInputName(CameraProfileData profile, JSONObject input) {
        // Falls back to a one-based label, so input 0 with no profile name becomes "Video input
        // 1"; a "name" on the matching capability input overrides both.
        String defaultName = StringUtils.isEmpty(profile.name) ? "Video input " + (profile.input + 1) : profile.name;
        return input == null ? defaultName : input.optString("name", defaultName);
    }

    public static Optional<JSONObject> getAnalyticsConfig(EncoderSettings settings) {
        String analyticsConfigAsString = settings.getString("analytics_config");
        if (analyticsConfigAsString != null) {
            try {
                return Optional.of(new JSONObject(analyticsConfigAsString));
            } catch (JSONException ex) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to parse analytics configuration.", ex);
            }
        }

        return Optional.empty();
    }
}
