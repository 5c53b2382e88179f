/*
 * Reports whether archiving can be started and stopped on one encoder, with permission from the
 * START_STOP_ARCHIVING lookup.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class StartStopArchivingFeature extends LicenceAwareFeature {
	public StartStopArchivingFeature(Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities,
									 Function<PermissionType, Integer> getPermission) {
		super(licence, "start_stop_archiving");

		// Uses the same archive test as the view-archive feature, so both report identical support
		// and any change to that test affects both.
		this.supported = ViewArchiveFeature.isArchiveSupported(settings, capabilities);
		this.permitted = getPermission.apply(PermissionType.START_STOP_ARCHIVING);
	}
}
