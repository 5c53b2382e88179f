/*
 * Rounds any Number to the nearest long with Math.round, so 2.5 becomes 3 and -2.5 becomes -2.
 * Values that are not Numbers, including null, pass through unchanged.
 */
package com.fennoza.server.snmp;

import org.snmp4j.agent.mo.jmx.types.TypedAttribute;

/**
 * A double MBean attribute (the data rates) served as a whole number, since SNMP has no floating-point type.
 */
public class DoubleToLongType extends TypedAttribute {

	public DoubleToLongType(String name) {
		super(name, Long.class);
	}

	@Override
	public Object transformFromNative(Object nativeValue) {
		return nativeValue instanceof Number ? Math.round(((Number) nativeValue).doubleValue()) : nativeValue;
	}
}
