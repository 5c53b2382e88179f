/*
 * Callback interface for changes to policies, encoder configurations, principal assignments and
 * streams; the principal and stream callbacks also receive a ChangeType saying how the item
 * changed.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationType;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.streams.EVStream;

import java.util.UUID;

public interface PrincipalChangeNotifier {

    public void onPolicyUpdate(PolicyType policy_type, UUID policy_id);

    public void onEncoderConfigUpdate(EncoderConfigurationType config_type, UUID config_id, UUID encoder_id);

    public void onEncoderPrincipalChange(RBACPrincipal user_or_group, ChangeType changeType);

    /**
     * Overload that names the user or group and the encoder by UUID rather than by principal
     * object.
     */
    public void onEncoderPrincipalChange(UUID user_or_group_id, UUID encoderId, ChangeType changeType);

    public void onStreamChange(RBACPrincipal p, EVStream es, ChangeType changeType);

    public enum ChangeType {
        ADD, REMOVE, EDIT, PERMISSION_CHANGE
    }
}
