package com.fennoza.server.webservices.rest.filters;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate Jersey resource endpoints with this to prevent access unless the caller has the permissions in value to the
 * target given in targetType
 *
 */

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresPermission {

	/**
	 * The permissions to check the grant status of
	 */
	Permission.PermissionType[] value() default {};

	/**
	 * The target type to check the permissions grant status against
	 */
	TargetedPrincipals.TargetType targetType();

}
