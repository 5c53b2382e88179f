/*
 * Pairs a licence extension with a count and converts to and from the key:count text used in
 * serialized licences.
 */
package com.fennoza.server.licensing;

import java.io.Serializable;
import java.util.Optional;

public final class LicenceExtensionEntry implements Serializable
{
	protected final int count;
	private LicenceExtension extension;

	public LicenceExtensionEntry(int count, LicenceExtension extension) {
		this.count = count;
		this.extension = extension;
	}

	public final int getCount() { return this.count; }
	public final LicenceExtension getExtension() { return extension; }

	public final String toString() { return String.format("%s:%d", extension.getKey(), count); }

	public static Optional<LicenceExtensionEntry> parse(String licenceExtension) {
		try
		{
			String[] split = licenceExtension.split(":");
			// For "k:3" this yields key k and count 3; a missing count, a non-integer count
			// (NumberFormatException is an IllegalArgumentException) or an
			// IllegalArgumentException from findByKey gives an empty result.
			return Optional.of(new LicenceExtensionEntry(Integer.parseInt(split[1]), LicenceExtension.findByKey(split[0])));
		}
		catch(IllegalArgumentException|IndexOutOfBoundsException exception)
		{
			return Optional.empty();
		}
	}

	public final boolean equals(Object other) {
		if (other instanceof LicenceExtensionEntry)
		{
			LicenceExtensionEntry entry = (LicenceExtensionEntry)other;
			// Extensions are compared by identity.
			if (entry.count == count && entry.extension == extension)
				return true;
			else
				return false;
		}
		else
			return super.equals(other);
	}

	/**
	 * Agrees with equals: the same count and extension give the same hash.
	 */
	public final int hashCode() { return count * 31 + extension.hashCode();	}

	public final boolean supportsFeature(String key) { return extension.getSupportedFeatures().contains( key ); }
}
