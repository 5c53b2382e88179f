/*
 * Attaches to a command class the builder that computes its permissions and, for
 * DefaultPermBuilder, the fixed permission list. Runtime retention and the index let
 * PermissionLookup find it, and repeating it names several builders.
 */
package com.fennoza.protocol.security.access_control;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

@Repeatable(RepeatablePermissionRequired.class)
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PermissionRequired {

    Class<? extends PermissionBuilder<?>> builder() default DefaultPermBuilder.class;

    Permission.PermissionType[] list() default {};
}
