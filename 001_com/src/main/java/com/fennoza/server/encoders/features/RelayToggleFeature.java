/*
 * Relay toggle feature, supported when capabilities report a relay, else 0, and permitted
 * according to TOGGLE_RELAY.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class RelayToggleFeature extends LicenceAwareFeature
{
	public RelayToggleFeature(Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask)
	{
		super(licence, "relay_toggle");

		this.supported = capabilities.map(EncoderCapabilities::getRelay).orElse(false) ? 1 : 0;
		this.permitted = bitmask.apply(Permission.PermissionType.TOGGLE_RELAY);
	}
}
