/*
 * Contract behind which encoder settings persist. The licence caches read through it and call its
 * writing methods, which report failure with SQLException. The read methods declare no checked
 * exception.
 */
package unnamed;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.server.licensing.LicenceClass;

import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;

/**
 * Storage for the per-encoder settings that hold licence assignments and licence classes. The
 * writing methods throw SQLException when the store could not write; the caches turn that into a
 * CacheWriterException.
 */
public interface EncoderSettingsStore {

	/**
	 * The licence settings of every encoder.
	 */
	Iterable<EncoderSettingData> getAllSettings();

	/**
	 * All settings of one encoder, or null when it has none.
	 */
	EncoderSettingData getSettings(UUID encoderId);

	/**
	 * Replaces the stored values of every key present in the settings; other keys are kept.
	 */
	void replaceSettings(EncoderSettingData settings) throws SQLException;

	Set<UUID> getConflictedIds();

	Set<UUID> getLicensedIds();

	void deleteSettings(UUID encoderId, String[] keys) throws SQLException;

	/**
	 * Records the licence class the encoder reported itself as.
	 */
	void applyLicenceClass(UUID encoderId, LicenceClass licenceClass) throws SQLException;

	/**
	 * Takes the class as a plain string; applyLicenceClass is the typed counterpart.
	 */
	void setExpectedLicenceClass(UUID encoderId, String licenceClass) throws SQLException;

	/**
	 * Null when no class is recorded for the encoder, and LicenceClassCache passes that null on.
	 */
	String getExpectedLicenceClass(UUID encoderId);
}
