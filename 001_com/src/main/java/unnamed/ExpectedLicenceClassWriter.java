/*
 * Saves each expected licence class put for an encoder to the owning cache's settings store.
 * Removals are ignored, so evicted or deleted entries stay stored.
 */
package unnamed;

import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.sql.SQLException;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.cache.integration.CacheWriterException;

final class ExpectedLicenceClassWriter implements CacheWriter<UUID, String> {
	
	private LicenceClassCache context;
	
	ExpectedLicenceClassWriter(LicenceClassCache licenceCache) {
		context = licenceCache;
	}
	
	@Override
	public void delete(@Nonnull UUID key, @Nullable String value, @Nonnull RemovalCause cause) {
		// Do nothing
	}

	@Override
	public void write(@Nonnull UUID encoderId, @Nonnull String licenceClass) {
		try {
			context.settingsStore.setExpectedLicenceClass(encoderId, licenceClass);
		}
		catch(SQLException e) {
			// write cannot declare SQLException, so the failure is rethrown unchecked to the
			// caller of the put.
			throw new CacheWriterException("Failed to set expected licence class", e);
		}
	}

}
