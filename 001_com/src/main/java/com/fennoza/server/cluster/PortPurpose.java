/*
 * Names the role a port serves and converts it to and from lowercase strings. fromString ignores
 * case and returns null for null or unknown text, so fromString(p.toString()) returns p for every
 * constant.
 */
package com.fennoza.server.cluster;

import java.io.Serializable;

public enum PortPurpose implements Serializable {
    SECURE_CONTROL,
    CONTROL,
    MUX,
    VIDEO,
    SECURE_WEBAPI;

    public static PortPurpose fromString(String val) {
        if (val == null)
            return null;

        // Example: both 'MUX' and 'Mux' lower-case to 'mux' and give MUX.
        switch (val.toLowerCase()) {
        case "secure_control":
            return SECURE_CONTROL;
        case "control":
            return CONTROL;
        case "secure_webapi":
            return SECURE_WEBAPI;
        case "mux":
            return MUX;
        case "video":
            return VIDEO;
        default:
            return null;
        }
    }

    @Override
    public final String toString() {
        switch (this) {
        case SECURE_CONTROL:
            return "secure_control";
        case CONTROL:
            return "control";
        case MUX:
            return "mux";
        case VIDEO:
            return "video";
        case SECURE_WEBAPI:
            return "secure_webapi";
        default:
            return "";
        }
    }
}
