/*
 * Works out, for one encoder, whether secure connect is offered. The inherited supported flag is
 * set from the capabilities, and the permitted value comes straight from the supplied permission
 * lookup.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class SecureConnectFeature extends LicenceAwareFeature {
	public SecureConnectFeature(Licence licence, Optional<EncoderCapabilities> capabilities,
								Function<PermissionType, Integer> getPermission) {
		super(licence, "secure_connect");

		// Absent capabilities count as unsupported and give 0.
		boolean supported_from_caps = capabilities.map(EncoderCapabilities::getSupportsSecureConnect).orElse(false);
		this.supported = supported_from_caps ? 1 : 0;
		this.permitted = getPermission.apply(PermissionType.USE_SECURE_CONNECT);
	}
}
