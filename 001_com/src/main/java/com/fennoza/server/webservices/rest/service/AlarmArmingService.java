/*
 * Reads alarm arming for one encoder on behalf of the initiating principal: get builds the arming
 * schedule over the startTime to endTime window, and getAlarmsArmed answers with a single flag.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingScheduleResponse;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepoException;

public interface AlarmArmingService {

    AlarmArmingScheduleResponse get(RBACPrincipal initiator, String encoderId, long startTime, long endTime) throws PolicyManagerStorageException, EncoderConfigurationRepoException;
    
    boolean getAlarmsArmed(RBACPrincipal initiator, String encoderId);
}
