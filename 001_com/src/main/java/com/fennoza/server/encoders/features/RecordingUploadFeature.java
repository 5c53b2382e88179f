/*
 * Recording upload feature that takes no licence. Support comes from the external application
 * principals, both licence fields are fixed at 0, and permission comes from ARCHIVE_UPLOAD.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.configuration.Feature;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

public class RecordingUploadFeature extends Feature {

	public RecordingUploadFeature(UUID domain, PrincipalManagementProvider pmp,
			Function<Permission.PermissionType, Integer> bitmask) {

		this.name = "recording_upload";

		// go through the principals and see if there is one with our domain.  If so the upload
		// is supported
		Collection<RBACPrincipal> extApps = pmp.getAllPrincipals(PrincipalType.ExternalApplication);
		// Principals with a non-null deleted value are skipped, and one of the rest whose domain
		// equals this domain is enough. Objects.equals makes a null domain match a principal with
		// a null domain.
		this.supported = extApps.stream().filter(a -> a.getDeleted() == null )  // active uploaders
			.anyMatch(a -> Objects.equals(a.getDomain(), domain)) ? 1 : 0;

		this.licence_required = 0;
		this.licensed = 0;

		this.permitted = bitmask.apply(Permission.PermissionType.ARCHIVE_UPLOAD);

	}

}
