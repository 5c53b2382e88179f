/*
 * Decides whether a fixed location can be set for one encoder, with permission from the
 * MODIFY_LOCATION lookup.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class StaticLocationFeature extends LicenceAwareFeature {
	public StaticLocationFeature(Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities,
								 Function<PermissionType, Integer> getPermission) {
		super(licence, "static_location");

		boolean supported_from_caps = capabilities.map(EncoderCapabilities::getStaticLocation).orElse(false);
		// Needs the static-location capability and also needs GPSFeature.isGPSEnabled to return
		// false for these settings, so an encoder with GPS enabled reports 0 even when the
		// capability is true.
		this.supported = supported_from_caps && !GPSFeature.isGPSEnabled(settings, capabilities) ? 1 : 0;
		this.permitted = getPermission.apply(PermissionType.MODIFY_LOCATION);
	}
}
