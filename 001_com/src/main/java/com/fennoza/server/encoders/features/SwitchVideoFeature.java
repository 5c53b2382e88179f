/*
 * Decides whether video input switching is offered for one encoder, using its capabilities and its
 * configured camera profiles, with permission from the SWITCH_VIDEO_INPUT lookup.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class SwitchVideoFeature extends LicenceAwareFeature {
	public SwitchVideoFeature(Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities,
							  Function<PermissionType, Integer> getPermission) {
		super(licence, "switch_video_input");

		// The lambda runs only when capabilities are present. It needs the capability plus at
		// least two camera profiles, so null profiles, a single profile or absent capabilities all
		// give 0.
		boolean multiple_camera_profiles =
				capabilities
						.map(caps -> caps.getSwitchVideoInput() && settings.camera_profiles != null && settings.camera_profiles.size() > 1)
						.orElse(false);
		this.supported = multiple_camera_profiles ? 1 : 0;
		this.permitted = getPermission.apply(PermissionType.SWITCH_VIDEO_INPUT);
	}
}
