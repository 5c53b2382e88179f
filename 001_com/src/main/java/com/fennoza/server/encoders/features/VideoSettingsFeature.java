/*
 * Reports video settings as supported for any encoder whose capabilities are known, with
 * permission from the MODIFY_VIDEO_PARAMETERS lookup.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class VideoSettingsFeature extends LicenceAwareFeature {
	public VideoSettingsFeature(Licence licence, Optional<EncoderCapabilities> capabilities, Function<PermissionType, Integer> getPermission) {
		super(licence, "video_settings");

		// Only presence is checked and no capability value is read, so any present capabilities
		// give 1.
		this.supported = capabilities.isPresent() ? 1 : 0;
		this.permitted = getPermission.apply(PermissionType.MODIFY_VIDEO_PARAMETERS);
	}
}
