/*
 * Holds a licence as plain strings and a count so it can be stored and rebuilt; extensions use
 * comma-separated key:count text.
 */
package com.fennoza.server.licensing;

import java.io.Serializable;

public class SerializableLicence implements Serializable
{
	public final String licenceClass, licenceLevel, licenceExtensions;
	public final int licenceCount;

	public SerializableLicence(String licenceClass, String licenceLevel, int licenceCount, String licenceExtensions) {
		this.licenceClass = licenceClass;
		this.licenceLevel = licenceLevel;
		this.licenceCount = licenceCount;
		this.licenceExtensions = licenceExtensions;
	}

}
