/*
 * Container that Java fills with a class's repeated PermissionRequired annotations;
 * PermissionLookup registers each element of value.
 */
package com.fennoza.protocol.security.access_control;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RepeatablePermissionRequired {
    PermissionRequired[] value();
}
