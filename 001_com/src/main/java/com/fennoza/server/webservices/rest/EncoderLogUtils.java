/*
 * Turns a human-readable event label into the string form of a SystemEvent type by finding the
 * label's position in a fixed table.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.xml.commands.SystemEvent;

public class EncoderLogUtils {
    /**
     * Order matters: each label's index, minus one, is the SystemEvent type it maps to, so
     * inserting or reordering entries shifts every later mapping.
     */
    public static final String[] SUPPORTED_EVENT_TYPES = new String[]{
            "Any", "Unknown", "External Trigger",
            "Power Up", "Power Up (high temperature shutdown)", "Power Up (low voltage shutdown)",
            "Power Up (high voltage shutdown)", "Power Up (deep sleep shutdown)",
            "Power Up (event trigger)", "High Voltage", "Low Voltage", "High Temperature",
            "Low Temperature", "Power Up (Comms Reset)", "Power Up (Remote Reset)",
            "Power Up (USB Pen Operation)", "Power Up (Firmware Update)", "Camera Disconnected",
            "Camera Re-Connected", "Power Up (OS watchdog)", "Power Up (app watchdog)",
            "Video DSP Failed To Boot", "Image DSP Failed To Boot", "Alarm Notification",
            "Scheduled Event", "Low Battery", "Camera Over Current", "Encoder Disconnected",
            "Firmware Update Reconnected", "Encoder Connected"};

    public static String getEventType(String eventString) {
        if (eventString == null) {
            return null;
        }
        // Matching is exact and case-sensitive. For example, "External Trigger" sits at index 2
        // and so resolves through SystemEvent.getType(1).
        for (int i = 0; i < SUPPORTED_EVENT_TYPES.length; i++) {
            if (!eventString.equals(SUPPORTED_EVENT_TYPES[i])) {
                continue;
            }
            /*
             * Entries in SUPPORTED_EVENT_TYPES are one position ahead of the SystemEvent type
             * values. The offset is corrected for below.
             */
            return SystemEvent.getType(i - 1).toString();
        }
        // An unrecognised label gives null, just as a null input does.
        return null;
    }
}
