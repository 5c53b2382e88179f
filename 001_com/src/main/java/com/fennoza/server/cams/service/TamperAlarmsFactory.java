package com.fennoza.server.cams.service;

import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cams.data.AlarmParam;
import com.fennoza.server.encoders.EncoderCapabilities;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Constructs the list of alarm params for tamper alarms.
 *
 */
public class TamperAlarmsFactory {

  /**
   * @param capabilities the encoder capabilities
   * @param encoderSettings settings of the encoder
   * @return the triggers
   */
  @SuppressWarnings("unchecked")
  public static List<AlarmParam> build(
          EncoderCapabilities capabilities
          , EncoderSettings encoderSettings
  ) {
    // Only trigger alarms flagged "is_tamper" become params. When the capabilities hold no trigger
    // alarms, an empty list is returned rather than null.
    return capabilities
            .getTriggerAlarms()
            .map(ContactAlarmsFactory.mapJsonToAlarmParams(
                    "Tamper input",
                    triggerAlarm -> ((JSONObject) triggerAlarm).optBoolean("is_tamper"),
                    triggerAlarm -> ContactAlarmsFactory.checkSettings(encoderSettings, triggerAlarm)))
            .orElse(Collections.emptyList());
  }

}
