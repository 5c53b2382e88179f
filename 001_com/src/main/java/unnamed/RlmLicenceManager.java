/*
 * Implements LicenceCounts on top of RLMLicenceExtractor, which reads the licence directory, and
 * ClusterNodeLicenceDAO, which holds licence text by reference. The extractor is created by start
 * or on first use, so every count, reference and maintenance query reflects the last scan.
 * writeLicenceFiles writes database rows to files, can delete stale files, rescans and can then
 * attempt a checkout. checkoutLicence always returns false and records only the reason, in
 * lastError. getHostId works from network hardware alone, independent of the licence files.
 */
package unnamed;

import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.data.model.dao.ClusterNodeLicenceDAO;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.rlm.Product;
import com.fennoza.utils.rlm.RLMLicenceExtractor;
import com.fennoza.utils.rlm.RLMLicenseFileValidator;
import com.fennoza.utils.rlm.ValidationResult;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * The server's licence: licence text is kept in the database (ClusterNodeLicenceDAO) and as .lic
 * files in the licence location, where it is read by RLMLicenceExtractor.
 *
 * Checking a licence out, and verifying its signature, is the RLM licence server's job. There is
 * no RLM licence server or library here, so both always refuse: checkoutLicence fails and the
 * server runs unlicensed.
 */
public class RlmLicenceManager implements LicenceCounts {

	/**
	 * Appended to every result validate returns, so every result carries this message.
	 */
	static final String ERROR_MSG_SIGNATURE_UNVERIFIED = "Licence signature cannot be verified without the RLM licence server";

	protected final Logger logger = Slf4jLoggerManager.getSystemLogger();

	protected final ClusterNodeLicenceDAO licenceDao;

	/**
	 * Null until start runs; getExtractor calls start on first use.
	 */
	private volatile RLMLicenceExtractor extractor;

	/**
	 * Set only by checkoutLicence, and empty until the first checkout attempt.
	 */
	private volatile String lastError = "";

	public RlmLicenceManager(ClusterNodeLicenceDAO licenceDao) {
		this.licenceDao = licenceDao;
	}

	/**
	 * Reads the licence files in the licence location.
	 */
	public void start() {
		// Each call builds a new extractor over the licence location as currently configured, so a
		// changed location takes effect from here on.
		extractor = new RLMLicenceExtractor(getLicenceDir(), new File("."));
	}

	/**
	 * Brings the licence files up to date with the database. A failure to read the database
	 * throws.
	 */
	public void updateLicences(boolean recheck, boolean removeStale) throws IOException {
		// Same as writeLicenceFiles; the IOException raised when the database cannot be read
		// reaches the caller.
		writeLicenceFiles(recheck, removeStale);
	}

	/**
	 * Asks the RLM licence server for the server licence of this version. The RLM licence server is
	 * not available, so the checkout is always refused; getLastError says why.
	 */
	public boolean checkoutLicence(String version) {
		// With zero server licences the reason names the directory searched; with any positive
		// count the reason is "refused". Either way the method returns false.
		if (getExtractor().getTotalLicences(Product.EV_SERVER.getName()) == 0) {
			lastError = "No " + Product.EV_SERVER.getName() + " licence found in " + getLicenceDir().getAbsolutePath();
		}
		else {
			lastError = "Checkout of " + Product.EV_SERVER.getName() + " " + version + " refused: no RLM licence server is available to verify the licence";
		}
		return false;
	}

	public String getLastError() {
		return lastError;
	}

	public String getSalesRef() {
		return getExtractor().getSalesRef();
	}

	/**
	 * Epoch milliseconds; 0 when there is no server licence or it has no maintenance end.
	 */
	public long getMaintenanceEndsDate() {
		return getExtractor().getMaintenanceEndsDate();
	}

	/**
	 * The RLM "ether" host id: the hardware address of the first (by name) network interface that
	 * is up, not loopback and not virtual, as lower-case hex.
	 */
	public String getHostId() {
		try {
			Map<String, byte[]> addresses = new TreeMap<>();
			// The TreeMap orders interfaces by name, so eth0 is chosen over eth1 whatever order
			// the system lists them in; only 6-byte hardware addresses are considered.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = nif.getHardwareAddress();
				if (nif.isUp() && !nif.isLoopback() && !nif.isVirtual() && mac != null && mac.length == 6) {
					addresses.put(nif.getName(), mac);
				}
			}
			if (!addresses.isEmpty()) {
				StringBuilder hostId = new StringBuilder();
				for (byte b : addresses.values().iterator().next()) {
					// Two lower-case hex digits per byte with no separators; a negative byte such
					// as -1 prints as "ff".
					hostId.append(String.format("%02x", b));
				}
				return hostId.toString();
			}
		}
		catch (SocketException e) {
			logger.warn("Could not read the network interfaces for the licence host id.", e);
		}
		return "unknown";
	}

	@Override
	public Map<Product, Integer> getProductCounts() {
		Map<Product, Integer> counts = new EnumMap<>(Product.class);
		// Product names the Product enum does not know are dropped; the counts come straight from
		// the extractor's last scan.
		getExtractor().getLicences().forEach((name, count) -> {
			Product product = Product.fromProductName(name);
			if (product != null) {
				counts.put(product, count);
			}
		});
		return counts;
	}

	@Override
	public int getSoftwareViewerCount() {
		return getExtractor().getTotalLicences(Product.SOFTWARE_VIEWER.getName());
	}

	@Override
	public int getViewerLicenceTotal() {
		// The software viewer is the only viewer product counted, so the total equals that count.
		return getSoftwareViewerCount();
	}

	@Override
	public String getHostName() {
		// The host name here is the licence host id, not a DNS name.
		return getHostId();
	}

	@Override
	public String getReference() {
		return getSalesRef();
	}

	@Override
	public long getStateSummary() {
		return getMaintenanceEnds();
	}

	@Override
	public boolean getStateDetails() {
		return getCryptoLicence();
	}

	@Override
	public boolean isEncryptionDisabled() {
		return getCryptoLicence();
	}

	@Override
	public boolean isSecureEnabled() {
		return getCryptoLicence();
	}

	@Override
	public boolean getCryptoLicence() {
		return getExtractor().isServerNoCrypto();
	}

	@Override
	public long getMaintenanceEnds() {
		return getMaintenanceEndsDate();
	}

	@Override
	public long toSerializable() {
		return getMaintenanceEnds();
	}

	@Override
	public void writeLicenceFiles(boolean recheck, boolean removeStale) throws IOException {
		// A null map counts as a database failure and leaves the disk untouched; an empty map
		// writes nothing but can still trigger the stale-file deletion.
		Map<String, String> licences = licenceDao.getAll();
		if (licences == null) {
			throw new IOException("Could not read the licences from the database");
		}
		File dir = getLicenceDir();
		Set<String> written = new HashSet<>();
		for (Map.Entry<String, String> licence : licences.entrySet()) {
			// toFileName keeps the file inside the licence directory. For example, "a/b/site"
			// becomes "site.lic", so two references with the same base name write the same file
			// and one overwrites the other.
			File file = new File(dir, toFileName(licence.getKey()));
			// Files.write truncates and overwrites any existing file with the same name.
			Files.write(file.toPath(), licence.getValue().getBytes(StandardCharsets.UTF_8));
			written.add(file.getName());
		}
		if (removeStale) {
			// A stale file is any .lic file not written in this call. Any name ending in
			// default-licence.lic is kept, for example "site-default-licence.lic".
			File[] files = dir.listFiles((d, name) -> name.endsWith(".lic") && !name.endsWith("default-licence.lic") && !written.contains(name));
			if (files != null) {
				for (File file : files) {
					if (!file.delete()) {
						logger.warn("Failed to delete licence file {}", file.getName());
					}
				}
			}
		}
		// Rescans after the files change so that counts and maintenance reflect them; this runs
		// even when recheck is false.
		getExtractor().scan();
		// The checkout never succeeds, so recheck=true only adds a warning giving the reason.
		if (recheck && !checkoutLicence(Configuration.getProperty("server_product_version"))) {
			logger.warn("Licence recheck: {}", lastError);
		}
	}

	/**
	 * Checks the text with RLMLicenseFileValidator against the server product. The signature can
	 * only be verified by the RLM licence server, so that check always fails.
	 */
	@Override
	public ValidationResult validate(String licence, LocalDate releaseDate, List<String> clusterHostIds) {
		ValidationResult result = new RLMLicenseFileValidator().isValid(licence, Product.EV_SERVER.getName(),
				releaseDate != null ? releaseDate : getReleaseDate(), clusterHostIds);
		result.appendValidationMessage(ERROR_MSG_SIGNATURE_UNVERIFIED);
		return result;
	}

	protected File getLicenceDir() {
		// An unset or empty location means the working directory.
		return new File(StringUtils.defaultIfEmpty(Configuration.getProperty(Configuration.LICENSE_LOCATION), "."));
	}

	/**
	 * A database reference becomes a file name in the licence location, never a path elsewhere.
	 */
	protected static String toFileName(String reference) {
		// getName drops every directory part, including "..", so "../x" becomes "x.lic".
		String name = new File(reference).getName();
		return name.endsWith(".lic") ? name : name + ".lic";
	}

	private RLMLicenceExtractor getExtractor() {
		if (extractor == null) {
			start();
		}
		return extractor;
	}

	private static LocalDate getReleaseDate() {
		try {
			// The expected format is day/month/four-digit year; a missing or malformed release
			// date falls back to today.
			return LocalDate.parse(VersionInfo.getReleaseDate(), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		}
		catch (DateTimeParseException | NullPointerException e) {
			return LocalDate.now();
		}
	}
}
