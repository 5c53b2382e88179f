/*
 * Builds the "Alarm input" parameter from the trigger alarms listed in an encoder's capabilities.
 * Tamper entries are filtered out, and each remaining entry becomes an option labelled by its
 * "name" with its "alarm_id" as the value. checkSettings decides whether each option is enabled.
 * When the capabilities list no trigger alarms, the result is an empty list.
 */
package com.fennoza.server.cams.service;

import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cams.data.AlarmParam;
import com.fennoza.server.cams.data.AlarmParamValue;
import com.fennoza.server.encoders.EncoderCapabilities;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactAlarmsFactory {
    public static List<AlarmParam> build(EncoderCapabilities capabilities, EncoderSettings settings) {
        return capabilities.getTriggerAlarms()
                .map(mapJsonToAlarmParams("Alarm input",
                        object -> {
                            // An entry without is_tamper reads as false and is kept.
                            boolean is_tamper = ((JSONObject) object).optBoolean("is_tamper");
                            return !is_tamper;
                        },
                        object -> checkSettings(settings, object)))
                .orElse(Collections.emptyList());
    }

    static boolean checkSettings(EncoderSettings settings, JSONObject object) {
        final String id = object.optString("id");
        // An option with no id is always enabled; with id "in1" it is enabled only if settings
        // hold "in1" with a nonzero value, so a missing key or 0 disables it.
        return (StringUtils.isBlank(id) || (settings.has(id) && settings.getInteger(id) != 0));
    }

    static Function<JSONArray, List<AlarmParam>> mapJsonToAlarmParams(String name,
                                                                      Predicate<Object> predicate,
                                                                      Predicate<JSONObject> checkSettings) {
        return jsonArray -> {
            // Each element is cast to JSONObject; a missing "name" or "alarm_id" becomes an empty
            // string.
            List<AlarmParamValue> values = StreamSupport.stream(jsonArray.spliterator(), false)
                    .filter(predicate).map(object -> new AlarmParamValue(((JSONObject) object).optString("name"),
                            ((JSONObject) object).optString("alarm_id"), checkSettings.test((JSONObject) object)))
                    .collect(Collectors.toList());
            // Always returns exactly one parameter, even when every entry was filtered out and it
            // has no options.
            return Collections.singletonList(new AlarmParam(name, "alarm_id", values));
        };
    }
}
