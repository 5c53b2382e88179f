/*
 * GOP download feature, supported when capabilities report GOP download. It reuses
 * ARCHIVE_DOWNLOAD, so one permission value governs both it and ArchiveDownloadFeature.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class GOPDownloadFeature extends LicenceAwareFeature
{

	public GOPDownloadFeature( Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{		
		super(licence, "gop_download");

		supported = capabilities.map(EncoderCapabilities::getGOPDownload).orElse(false) ? 1 : 0;

		permitted = bitmask.apply(Permission.PermissionType.ARCHIVE_DOWNLOAD);
	}

}
