/*
 * Sets virtual PTZ support from the encoder capabilities and permission from the USE_VIRTUAL_PTZ
 * lookup.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class VPTZFeature extends LicenceAwareFeature {
	public VPTZFeature(Licence licence, Optional<EncoderCapabilities> capabilities,
					   Function<PermissionType, Integer> getPermission) {
		super(licence, "vptz");

		// Absent capabilities fall back to 0; otherwise the capability flag maps directly to 1 or
		// 0.
		this.supported =
				capabilities
						.map(caps -> caps.getVirtualPTZ() ? 1 : 0)
						.orElse(0);
		this.permitted = getPermission.apply(PermissionType.USE_VIRTUAL_PTZ);
	}
}
