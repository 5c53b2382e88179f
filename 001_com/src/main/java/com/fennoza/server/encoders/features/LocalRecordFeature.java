/*
 * Local record feature, supported on every encoder; only the LOCALLY_RECORD_STREAM permission
 * value decides whether it may be used.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.licensing.Licence;

import java.util.function.Function;

public class LocalRecordFeature extends LicenceAwareFeature
{
	public LocalRecordFeature(Licence licence, Function<Permission.PermissionType, Integer> bitmask)
	{
		super(licence, "local_record");

		this.supported = 1;

		this.permitted = bitmask.apply(Permission.PermissionType.LOCALLY_RECORD_STREAM);
	}
}
