/*
 * Saves each licence put into the cache as that encoder's settings, replacing what the store
 * holds. Removals and expiries are ignored.
 */
package unnamed;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.server.licensing.SerializableLicence;
import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.sql.SQLException;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.cache.integration.CacheWriterException;

final class LicenceWriter implements CacheWriter<UUID, SerializableLicence> {

	private LicenceCache cache;
	
	LicenceWriter(LicenceCache licenceCache) {
		this.cache = licenceCache;
	}
	
	@Override
	public void delete(@Nonnull UUID key, @Nullable SerializableLicence value, @Nonnull RemovalCause cause) {
		
	}

	@Override
	public void write(@Nonnull UUID encoderId, @Nonnull SerializableLicence licence) {
		EncoderSettingData settings = LicenceCache.toSettings(licence);
		// toSettings leaves the encoder id unset, so it must be added before replaceSettings.
		settings.setEncoderId(encoderId);
		try {
			cache.store.replaceSettings(settings);
		}
		catch (SQLException e) {
			// The SQLException is wrapped because write cannot declare it; the put that triggered
			// the write fails.
			throw new CacheWriterException("Failed to store encoder settings (licence)", e);
		}

	}

}
