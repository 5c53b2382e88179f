/*
 * Caffeine loading cache in front of EncoderSettingsStore's expected licence class. A miss or an
 * expired entry loads from the store, and every put goes first through an
 * ExpectedLicenceClassWriter that is given this cache.
 */
package unnamed;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Write-through cache of the licence class each encoder is expected to use, keyed by encoder id.
 */
public final class LicenceClassCache {

	/**
	 * Not final, and the loader lambda reads this field on every load, so a replaced store is used
	 * from the next load onward.
	 */
	EncoderSettingsStore settingsStore;

	private LoadingCache<UUID, String> cache;

	public LicenceClassCache(EncoderSettingsStore settingsStore) {
		this.settingsStore = settingsStore;

		// As in LicenceCache: entries expire 3000 ms after write and are then reloaded from the store.
		this.cache = Caffeine.newBuilder()
				.expireAfterWrite(3000, TimeUnit.MILLISECONDS)
				.writer(new ExpectedLicenceClassWriter(this))
				.build(encoderId -> this.settingsStore.getExpectedLicenceClass(encoderId));
	}

	/**
	 * Null when the store holds no expected class for the encoder.
	 */
	public String getCachedClass(UUID encoderId) {
		// A miss blocks while the store is read; a null from the store caches nothing, so the next
		// call asks the store again.
		return cache.get(encoderId);
	}

	public void putCachedClass(UUID encoderId, String licenceClass) {
		// Runs the cache writer before storing; if the writer throws, the exception propagates and
		// the cached value is left unchanged. A successful put restarts the 3000 ms expiry.
		cache.put(encoderId, licenceClass);
	}
}
