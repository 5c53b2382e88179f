/*
 * Models a granted licence as an edition, a count and a set of extension entries, and builds a
 * read-only settings map from them once, at construction. A null SerializableLicence gives an
 * unlicensed licence with count 0. The query methods combine the edition's own product and feature
 * keys with those of each extension.
 */
package com.fennoza.server.licensing;

import com.fennoza.utils.rlm.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Defines a licence class and level for capability verification
 */
public final class Licence
{
	private LicenceEdition edition;
	private int count;
	private Set<LicenceExtensionEntry> extensions;

	private Map<String,String> settings;

	public Licence(SerializableLicence serializableLicence) {
		if (serializableLicence == null) {
			initialize(LicenceEdition.UNLICENSED, 0, Collections.emptySet());
			return;
		}
		LicenceEdition edition = LicenceEdition.fromNames(serializableLicence.licenceClass, serializableLicence.licenceLevel);
		// Items that fail to parse become empty Optionals and are dropped, so one good and one
		// malformed item give a one-entry set; an empty string splits to one empty item, which
		// parse also rejects.
		Set<LicenceExtensionEntry> extensions = Arrays.asList(serializableLicence.licenceExtensions.split(",")).stream()
				.map(LicenceExtensionEntry::parse).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());

		initialize(edition, serializableLicence.licenceCount, extensions);
	}

	public Licence(LicenceEdition edition, int count) {
		this(edition, count, Collections.emptySet());
	}

	public Licence(LicenceEdition edition, int count, Set<LicenceExtensionEntry> extensions) {
		initialize(edition, count, extensions);
	}

	private void initialize(LicenceEdition edition, int count, Set<LicenceExtensionEntry> extensions) {
		this.edition = edition;
		this.count = count;
		this.extensions = extensions;
		// Edition settings go in first so that extension keys overwrite them. A switched extension
		// becomes "true" only when its count equals that extension's maximum, otherwise "false". A
		// counted extension adds its count to any value already under its key, so two entries of 3
		// and 4 for one key with no edition value give "7".
		Map<String,String> map = new HashMap<>();
		this.edition.getSettings().forEach(map::put);

		// Register any multi-licences
		extensions.stream().filter(entry -> entry.getExtension().isSwitchedExtension())
				.forEach(entry -> map.put(
						entry.getExtension().getKey(),
						Boolean.toString(entry.getCount() == entry.getExtension().getMaxLicences())));

		// Register any counted licences
		extensions.stream().filter(entry -> !entry.getExtension().isSwitchedExtension())
				.forEach(entry -> map.compute(
						entry.getExtension().getKey(),
						(s,v)-> (Integer.toString(entry.getCount() + (v==null?0:Integer.parseInt(v))))));

		settings = Collections.unmodifiableMap(map);
	}


	public final int getCount() { return count; }
	public final LicenceEdition getEdition() { return edition; }

	public final String toString() {
		return String.format("licence: %s", edition.toString());
	}

	// Streaming settings that match this edition
	public final int getMinFrameStep() { return edition.getMinFrameStep(); }
	public final int getMaxHeight() { return edition.getMaxHeight(); }
	public final Map<String,String> getSettings() { return settings; }
	public final Set<LicenceExtensionEntry> getExtensions() { return Collections.unmodifiableSet(extensions); }

	/**
	 * Returns true if the product is supported by the licence
	 */
	public final boolean supportsProduct(Product product) {
		// Objects.equals treats two nulls as equal, so an edition without a product, such as
		// UNLICENSED, matches a null product.
		return (Objects.equals(edition.getProduct(), product)
				|| extensions.stream().anyMatch(entry->entry.getExtension().getProduct().equals(product)));
	}

	/**
	 * Returns true if the feature key is supported by the licence
	 */
	public final boolean hasFeature(String key)
	{
		return (edition.getFeatureKeys().contains(key) || extensions.stream().anyMatch(entry -> entry.supportsFeature(key)));
	}

	public final SerializableLicence toSerializable() {
		// Reverses the SerializableLicence constructor: extensions become key:count items joined
		// by commas, in set iteration order.
		return new SerializableLicence(edition.getLicenceClass().getKey(), edition.getLevel().getKey(), count,
				extensions.stream().map(LicenceExtensionEntry::toString).collect(Collectors.joining(",")));
	}
}
