/*
 * Adapts EncoderSettingsDAO to EncoderSettingsStore. Most reads go straight to the DAO, but
 * getAllSettings is limited to the four licence keys and getSettings hands back a detached copy.
 * replaceSettings turns a partial write into an SQLException. The licence-class methods all go
 * through the DAO's expected-class setter and getter, and applyLicenceClass reduces a LicenceClass
 * to its key.
 */
package unnamed;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.xml.commands.SetEncoderSettings;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.licensing.LicenceClass;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * EncoderSettingsStore over the app database's encoder settings table.
 */
public final class EncoderSettingsDaoStore implements EncoderSettingsStore {

	/**
	 * The keys getAllSettings reads: the licence each encoder is assigned.
	 */
	private static final List<String> licenceKeys = Arrays.asList("RequiredLicenceClass", "RequiredLicenceLevel", "RequiredLicenceCount", "RequiredLicenceExtensions");

	private final EncoderSettingsDAO dao;

	public EncoderSettingsDaoStore(EncoderSettingsDAO dao) {
		this.dao = dao;
	}

	@Override
	public Iterable<EncoderSettingData> getAllSettings() {
		return dao.getSettings(licenceKeys);
	}

	/**
	 * Returns a copy, so callers may change it without touching the DAO's cached object.
	 */
	@Override
	public EncoderSettingData getSettings(UUID encoderId) {
		// The cast picks the DAO overload that takes a key list. An encoder with no result, or one
		// whose settings map is empty, is reported as null in both cases.
		EncoderSettingData stored = dao.getSettings(encoderId, (List<String>) null);
		if (stored == null || stored.getSettings().isEmpty()) {
			return null;
		}
		EncoderSettingData copy = new EncoderSettingData(encoderId);
		// Each value of a multi-valued key is added separately, so a key holding [a, b] keeps both
		// values in the copy.
		for (Map.Entry<String, List<String>> entry : stored.getSettings().entrySet()) {
			for (String value : entry.getValue()) {
				copy.addSetting(entry.getKey(), value);
			}
		}
		return copy;
	}

	/**
	 * The DAO logs and skips a key it fails to write; any key not written is reported here.
	 */
	@Override
	public void replaceSettings(EncoderSettingData settings) throws SQLException {
		// Keys are counted before the write. For example, 4 keys of which 3 are written throws
		// "Stored 3 of 4 ...". Nothing here undoes the keys that were written.
		int keys = settings.getSettings().size();
		int written = dao.addSettings(settings, SetEncoderSettings.UpdateType.CLEAR_TYPES);
		if (written < keys) {
			throw new SQLException("Stored " + written + " of " + keys + " encoder settings for " + settings.getEncoderId().orElse(null));
		}
	}

	@Override
	public Set<UUID> getConflictedIds() {
		return dao.getConflicted();
	}

	@Override
	public Set<UUID> getLicensedIds() {
		return dao.getLicensed();
	}

	@Override
	public void deleteSettings(UUID encoderId, String[] keys) throws SQLException {
		// Keys are deleted one at a time; if a delete throws, the loop stops, leaving earlier keys
		// deleted and later ones still stored.
		for (String key : keys) {
			dao.deleteSettings(encoderId, key);
		}
	}

	@Override
	public void applyLicenceClass(UUID encoderId, LicenceClass licenceClass) throws SQLException {
		// Only the class's key string is stored, so getExpectedLicenceClass later returns that key
		// rather than a LicenceClass.
		setExpectedLicenceClass(encoderId, licenceClass.getKey());
	}

	@Override
	public void setExpectedLicenceClass(UUID encoderId, String licenceClass) throws SQLException {
		dao.setExpectedLicenceClass(encoderId, licenceClass);
	}

	@Override
	public String getExpectedLicenceClass(UUID encoderId) {
		return dao.getExpectedLicenceClass(encoderId);
	}
}
