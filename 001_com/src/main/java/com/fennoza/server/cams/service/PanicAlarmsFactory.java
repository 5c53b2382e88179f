/*
 * Builds the one alarm parameter offered for panic alarms, whose selectable values depend on
 * whether the encoder reports panic-end support. build wraps the value list from buildParams in a
 * single AlarmParam keyed by a frontend-only event type.
 */
package com.fennoza.server.cams.service;

import com.fennoza.protocol.xml.commands.SystemEvent.SystemEventType;
import com.fennoza.server.cams.data.AlarmParam;
import com.fennoza.server.cams.data.AlarmParamValue;
import com.fennoza.server.encoders.EncoderCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Constructs a list of alarm params for triggering panic alarm.
 *
 */
public class PanicAlarmsFactory {

  public static List<AlarmParam> build(EncoderCapabilities capabilities) {
    List<AlarmParam> list = new ArrayList<>();

    list.add(new AlarmParam(
            "Event type"
            , "frontend_only_event_type"
            , buildParams(capabilities)
    ));

    return list;
  }

  private static List<AlarmParamValue> buildParams(EncoderCapabilities capabilities) {
    List<AlarmParamValue> list = new ArrayList<>();

    // Encoders without panic end support only offer SE_PANIC_START
    if (capabilities.getSupportsPanicEnd()) {
      // With panic-end support two values are offered, mapping to the start and the end event, so
      // both a pressed and a cleared state can trigger an alarm.
      list.add(new AlarmParamValue(
              "Pressed"
              , SystemEventType.SE_PANIC_START.toString()
      ));

      list.add(new AlarmParamValue(
              "Cleared"
              , SystemEventType.SE_PANIC_END.toString()
      ));
    } else {
      // The single value is labelled as a button alert because no matching clear event exists to
      // pair it with.
      list.add(new AlarmParamValue(
              "Alert button"
              , SystemEventType.SE_PANIC_START.toString()
      ));
    }

    return list;
  }
}
