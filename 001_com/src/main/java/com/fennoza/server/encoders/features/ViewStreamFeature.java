/*
 * Marks stream viewing as supported for every encoder, so only the VIEW_STREAM permission from the
 * given function decides whether it is usable.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.licensing.Licence;

import java.util.function.Function;

public class ViewStreamFeature extends LicenceAwareFeature {
	public ViewStreamFeature(Licence licence, Function<PermissionType, Integer> function) {
		super(licence, "view_stream");

		this.supported = 1;
		this.permitted = function.apply(PermissionType.VIEW_STREAM);
	}
}
