/*
 * Archive bookmark feature, offered under the same archive-support check that ViewArchiveFeature
 * applies to the encoder's settings and capabilities. Its permission comes from the
 * ARCHIVE_BOOKMARK value.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class ArchiveBookmarkFeature extends LicenceAwareFeature
{
	public ArchiveBookmarkFeature( Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "archive_bookmarks");

		this.supported = ViewArchiveFeature.isArchiveSupported(settings, capabilities);
		this.permitted = bitmask.apply(Permission.PermissionType.ARCHIVE_BOOKMARK);
	}

}
