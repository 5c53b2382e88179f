/*
 * Reads an encoder's stored settings and turns them into a licence with LicenceCache.toLicence. A
 * null from the store yields null, so the cache holds nothing for that encoder.
 */
package unnamed;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.server.licensing.SerializableLicence;
import com.github.benmanes.caffeine.cache.CacheLoader;

import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

final class LicenceLoader implements CacheLoader<UUID, SerializableLicence> {
	private LicenceCache cache;
	
	LicenceLoader(LicenceCache licenceCache) {
		cache = licenceCache;
	}
	
	@CheckForNull
	@Override
	public SerializableLicence load(@Nonnull UUID encoderId) {
		EncoderSettingData settings = cache.store.getSettings(encoderId);
		
		if(settings == null) {
			return null;
		}
					
		return LicenceCache.toLicence(settings);
	}

}
