/*
 * Keeps a short-lived per-encoder cache of licence requirements backed by an encoder settings
 * store. Reads that miss load settings through LicenceLoader and convert them with toLicence. Puts
 * go through LicenceWriter, which converts with toSettings and replaces the stored settings.
 * Entries expire three seconds after being written or loaded, so store changes made elsewhere show
 * up within that window.
 */
package unnamed;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.server.licensing.LicenceLevel;
import com.fennoza.server.licensing.SerializableLicence;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.cache.integration.CacheWriterException;

import org.apache.commons.lang3.StringUtils;

public final class LicenceCache {
	
	/**
	 * Package-visible so the loader and writer can reach the store.
	 */
	EncoderSettingsStore store;
	
	private LoadingCache<UUID, SerializableLicence> cache;
	
	/**
	 * All five setting keys that invalidate deletes for an encoder; this includes
	 * ExpectedLicenceClass, which toSettings does not write.
	 */
	private static String[] licenceSettingKeys = {"RequiredLicenceExtensions", "RequiredLicenceClass", "RequiredLicenceLevel", "RequiredLicenceCount", "ExpectedLicenceClass"};
	
	public LicenceCache(EncoderSettingsStore store) {
		this.store = store;
		
		this.cache = Caffeine.newBuilder()
				.expireAfterWrite(3000, TimeUnit.MILLISECONDS)
				.writer(new LicenceWriter(this))
				.build(new LicenceLoader(this));
	}
	
	// Missing or invalid settings fall back to unlicensed / not required
	static SerializableLicence toLicence(EncoderSettingData settings) {
		
		LicenceClass licenceClass = LicenceClass.UNLICENSED;
		LicenceLevel licenceLevel = LicenceLevel.NOT_REQUIRED;
		int licenceCount = 0;
		String licenceExtensions = "";
		
		if(licenceSettingKeys != null) {
			licenceClass = LicenceClass.fromKey(settings.getFirstSetting("RequiredLicenceClass"));
			licenceLevel = LicenceLevel.fromKey(settings.getFirstSetting("RequiredLicenceLevel"));
			
			try {
				// parseInt throws NumberFormatException for a missing (null) or non-numeric value
				// such as "12x", which leaves the count at 0.
				licenceCount = Integer.parseInt(settings.getFirstSetting("RequiredLicenceCount"));
			}
			catch(NumberFormatException e) {
				licenceCount = 0;
			}
			
			licenceExtensions = StringUtils.defaultString(settings.getFirstSetting("RequiredLicenceExtensions"), "");
		}
		
		if(licenceClass == null) {
			licenceClass = LicenceClass.UNLICENSED;
		}
		
		
		if(licenceLevel == null) {
			licenceLevel = LicenceLevel.NOT_REQUIRED;
		}
		
		SerializableLicence sl = new SerializableLicence(licenceClass.getKey(), licenceLevel.getKey(), licenceCount, licenceExtensions);
		
		return sl;
	}
	
	public final SerializableLicence getLicence(UUID encoderId) {
		// Loads on a miss; when the store has no settings for the encoder the result is null and
		// nothing is cached.
		return cache.get(encoderId);
	}
	
	public final void putLicence(UUID encoderId, SerializableLicence licence) {
		cache.put(encoderId, licence);
	}
	
	public final void invalidate(UUID encoderId) {
		try {
			store.deleteSettings(encoderId, licenceSettingKeys);
		}
		catch(SQLException e) {
			throw new CacheWriterException("Failed to delete encoder settings", e);
		}
		// Clears the entries of every encoder, once the stored keys for this one are gone.
		cache.invalidateAll();
	}
		
	static EncoderSettingData toSettings(SerializableLicence sl) {
		EncoderSettingData settings = new EncoderSettingData();
		settings.addSetting("RequiredLicenceExtensions", sl.licenceExtensions);
		settings.addSetting("RequiredLicenceCount", Integer.toString(sl.licenceCount));
		settings.addSetting("RequiredLicenceClass", sl.licenceClass);
		settings.addSetting("RequiredLicenceLevel", sl.licenceLevel);
		
		return settings;
	}

}
