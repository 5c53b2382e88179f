/*
 * Read side of the server licence, plus two actions: rewriting licence files from the database,
 * and validating licence text. RlmLicenceManager answers several of these methods with the same
 * few facts. The maintenance end backs getStateSummary, getMaintenanceEnds and toSerializable. The
 * NOCRYPTO option backs getStateDetails, isEncryptionDisabled, isSecureEnabled and
 * getCryptoLicence.
 */
package unnamed;

import com.fennoza.utils.rlm.Product;
import com.fennoza.utils.rlm.ValidationResult;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * What the server's licence provides: product counts, sales reference, maintenance end and the
 * NOCRYPTO option, plus validation of licence text before it is accepted.
 */
public interface LicenceCounts {

	/**
	 * Licences held per product (permanent plus unexpired trial).
	 */
	Map<Product, Integer> getProductCounts();

	int getSoftwareViewerCount();

	/**
	 * RlmLicenceManager returns the same value as getSoftwareViewerCount.
	 */
	int getViewerLicenceTotal();

	/**
	 * The licence host id of this server, which is what the cluster records for the node.
	 */
	String getHostName();

	/**
	 * The sales reference of the server licence; empty for the default licence or none.
	 */
	String getReference();

	/**
	 * Maintenance end of the server licence in epoch milliseconds (0 when none).
	 */
	long getStateSummary();

	/**
	 * True when the server licence carries the NOCRYPTO option.
	 */
	boolean getStateDetails();

	/**
	 * RlmLicenceManager returns the licence's NOCRYPTO option here as well.
	 */
	boolean isEncryptionDisabled();

	/**
	 * Callers pass this as the "no crypto" flag (secure TCP is only opened when it is false), so it
	 * is the NOCRYPTO option of the licence.
	 */
	boolean isSecureEnabled();

	/**
	 * The NOCRYPTO option of the licence, as CryptoManager's isNoCrypto.
	 */
	boolean getCryptoLicence();

	/**
	 * Epoch milliseconds; RlmLicenceManager gives the same value as getStateSummary.
	 */
	long getMaintenanceEnds();

	/**
	 * The maintenance end as reported to clients ("maint_ends").
	 */
	long toSerializable();

	/**
	 * Writes the licences held in the database to licence files and reads the files again.
	 *
	 * @param recheck     check the server licence out again afterwards
	 * @param removeStale delete licence files the database no longer holds (default licences are kept)
	 */
	void writeLicenceFiles(boolean recheck, boolean removeStale) throws IOException;

	/**
	 * Validates licence text for this server.
	 *
	 * @param licence        the licence file text
	 * @param releaseDate    the release the maintenance must cover; null for this server's release
	 * @param clusterHostIds host ids the licence must name; null to skip the host check
	 */
	ValidationResult validate(String licence, LocalDate releaseDate, List<String> clusterHostIds);
}
