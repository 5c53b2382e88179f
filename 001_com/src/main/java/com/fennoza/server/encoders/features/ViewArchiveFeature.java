/*
 * Decides whether archived content can be viewed on one encoder, with permission from the
 * VIEW_ARCHIVE_CONTENT lookup. It also exposes the shared archive test that the start/stop
 * archiving feature calls.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class ViewArchiveFeature extends LicenceAwareFeature {
	public ViewArchiveFeature(Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities,
							  Function<PermissionType, Integer> getPermission) {
		super(licence, "view_archive");

		this.permitted = getPermission.apply(PermissionType.VIEW_ARCHIVE_CONTENT);
		this.supported = isArchiveSupported(settings, capabilities);
	}

	/**
	 * Archive is supported if the capabilities indicate that the encoder has an integrated archive
	 * OR the settings specify a non-empty archive type and archive playback is on.
	 *
	 * @param settings Settings for the current encoder
	 * @param capabilities The capabilities for the current encoder
	 * @return 1 if archive is supported, otherwise 0
	 */
	public static int isArchiveSupported(EncoderSettings settings, Optional<EncoderCapabilities> capabilities) {
		// If we have capabilities, check them for an integrated archive
		if (capabilities.map(EncoderCapabilities::getIntegratedArchive).orElse(false)) {
			// An integrated archive ends the test here, so the settings are never read in that
			// case.
			return 1;
		}
		// Otherwise, check the archive settings
		if (settings.has("archive_type") && !settings.get("archive_type").isEmpty() && settings.getBoolean("archive_playback")) {
			// has is tested first, so get is only called for a key that is present. For example, a
			// non-empty archive_type with archive_playback false still falls through to 0.
			return 1;
		}
		return 0;
	}
}
