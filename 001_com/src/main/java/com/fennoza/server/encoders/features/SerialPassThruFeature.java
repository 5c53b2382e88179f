/*
 * Decides whether serial pass-through is offered for one encoder, using its capabilities and its
 * pass_thru_mode setting. The permitted value comes from the PASSTHRU permission lookup.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class SerialPassThruFeature extends LicenceAwareFeature {
	public SerialPassThruFeature(Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities,
								 Function<PermissionType, Integer> getPermission) {
		super(licence, "serial_pass_thru");

		boolean supported_from_caps =
				capabilities
						.map(EncoderCapabilities::getSerialPassThruSupported)
						.orElse(false);
		// All three conditions must hold for 1: the capability is present and true, the key is
		// present, and its value is not OFF in any letter case, so "off" or a missing key both
		// give 0.
		this.supported = supported_from_caps &&
						 settings.has("pass_thru_mode") &&
						 !StringUtils.equalsIgnoreCase(settings.getString("pass_thru_mode"), "OFF")
				? 1 : 0;
		this.permitted = getPermission.apply(PermissionType.PASSTHRU);
	}
}
