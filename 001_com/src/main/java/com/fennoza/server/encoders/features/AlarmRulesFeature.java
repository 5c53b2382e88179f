/*
 * Alarm rules feature, supported on every encoder whatever its capabilities; whether a user may
 * use it comes only from the MANAGE_ALARM_RULES permission value.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.licensing.Licence;

import java.util.function.Function;

public class AlarmRulesFeature extends LicenceAwareFeature
{
	public AlarmRulesFeature( Licence licence, Function<Permission.PermissionType, Integer> bitmask )
	{
		super( licence, "alarm_rules" );

		this.supported = 1;
		this.permitted = bitmask.apply( Permission.PermissionType.MANAGE_ALARM_RULES );
	}

}
