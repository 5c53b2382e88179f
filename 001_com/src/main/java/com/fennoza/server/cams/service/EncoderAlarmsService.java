/*
 * Supplies the supported-alarms information for an encoder, as seen by the given principal.
 */
package com.fennoza.server.cams.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cams.data.SupportedAlarmsInfo;

public interface EncoderAlarmsService {

    SupportedAlarmsInfo getSupportedAlarmsForEncoder(RBACPrincipal principal);

}
