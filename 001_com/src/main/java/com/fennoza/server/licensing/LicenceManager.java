package com.fennoza.server.licensing;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.rlm.Product;

import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.cache.CacheException;

import org.slf4j.Logger;

import unnamed.EncoderSettingsStore;
import unnamed.LicenceCache;
import unnamed.LicenceClassCache;
import unnamed.LicenceCounts;

/**
 * class that manages allocation of licences between viewers and encoders
 */
public class LicenceManager {

	/**
	 * A Logger variable to log
	 */
	private final Logger logger = Slf4jLoggerManager.getSystemLogger();
	/**
	 * Store for the encoder settings.
	 */
	private final EncoderSettingsStore encoderSettings;
	/**
	 * Store for the number of licences in total.
	 */
	private final LicenceCounts counts;
	/**
	 * Provider for the principal management
	 */
	private final PrincipalManagementProvider principalManager;
	/**
	 * The Cluster Server
	 */
	private ClusterServer clusterServer;

	/**
	 * These are set only by initialise(); until it runs, any load or store throws
	 * NullPointerException.
	 */
	private static LicenceCache assignmentStore;
	private static LicenceClassCache classStore;

	/**
	 * toFormatter() uses the default locale, so month abbreviations are parsed in that locale.
	 */
	private static DateTimeFormatter issuedDateFormatter = new DateTimeFormatterBuilder()
			.parseCaseInsensitive()
			.appendPattern("dd-MMM-yyyy")
			.toFormatter();
	/**
	 * The regex accepts only lower-case month letters; the formatter is case-insensitive, so those
	 * still parse.
	 */
	private static final Pattern issuedPattern = Pattern.compile("issued=([0-9]{2}-[a-z]{3}-[0-9]{4})");
	/**
	 * This matches when NOCRYPTO appears as a colon-prefixed option anywhere after "options=".
	 */
	private static final Pattern noCryptoPattern = Pattern.compile("options=.*:NOCRYPTO.*");

	/**
	 * Perform static initialisation
	 *
	 * @param settingsStore implementation of a licence store
	 */
	public static void initialise(EncoderSettingsStore settingsStore) {
		assignmentStore = new LicenceCache(settingsStore);
		classStore = new LicenceClassCache(settingsStore);
	}

	/**
	 * Creates an instance
	 *
	 * @param encoderSettings  the encoder settings provider
	 * @param counts           pool for the total counts available
	 * @param acProvider       the access control provider (not used)
	 * @param principalManager the principal management provider
	 */
	public LicenceManager(
			final EncoderSettingsStore encoderSettings, final LicenceCounts counts,
			final AccessControlProvider acProvider, final PrincipalManagementProvider principalManager) {
		this.encoderSettings = encoderSettings;
		this.counts = counts;
		this.principalManager = principalManager;
	}

	private synchronized LicencePool getPool(Product product) {
		// A product with no configured count gets a total of 0, so every request for it fails.
		final Integer count = this.counts.getProductCounts().getOrDefault(product, 0);
		return new LicencePool(product.getName(), count, 0);
	}

	/**
	 * Creates a licence pool for every edition and extension product
	 *
	 * @return the new licence pools by product
	 */
	private Map<Product, LicencePool> createAllPools() {
		Map<Product, LicencePool> pools = new EnumMap<>(Product.class);
		for (LicenceEdition licenceEdition : LicenceEdition.copyValues()) {
			final Product product = licenceEdition.getProduct();
			// Editions without a product get no pool; every extension gets one.
			if (product != null) {
				pools.put(product, getPool(product));
			}
		}
		for (LicenceExtension extension : LicenceExtension.getAll()) {
			final Product product = extension.getProduct();
			pools.put(product, getPool(product));
		}
		return pools;
	}

	/**
	 * Creates a licence pool to track licence usage for the given product
	 *
	 * @return LicencePool corresponding to the product
	 */
	public final LicencePool getPoolFor(Product product) {
		// All pools are rebuilt from every encoder's settings on each call. Returns null for a
		// product without a pool.
		return getAllPools().get(product);
	}

	/**
	 * Creates the licence pools with the licences required by all encoders allocated
	 *
	 * @return the licence pools by product
	 */
	public final Map<Product, LicencePool> getAllPools() {
		final Map<Product, Integer> requiredExtensions = new HashMap<>();
		for (EncoderSettingData settings : this.encoderSettings.getAllSettings()) {
			// An unknown or missing class adds no edition count, but the encoder's extensions
			// below are still counted.
			final LicenceClass licenceClass = LicenceClass.fromKey(settings.getFirstSetting("RequiredLicenceClass"));
			if (licenceClass != null) {
				final LicenceLevel licenceLevel = LicenceLevel.fromKey(settings.getFirstSetting("RequiredLicenceLevel"));
				final int count = settings.getFirstIntSetting("RequiredLicenceCount", 0);
				requiredExtensions.merge(
						LicenceEdition.fromTypes(licenceClass, licenceLevel).getProduct(),
						count,
						Integer::sum
				);
			}
			// A missing setting is treated as empty; entries that parse to empty are skipped.
			Stream.of(Optional.ofNullable(settings.getFirstSetting("RequiredLicenceExtensions")).orElse("").split(","))
					.map(LicenceExtensionEntry::parse)
					.filter(Optional::isPresent)
					.map(Optional::get)
					.forEach(
							e ->
									requiredExtensions.merge(e.getExtension().getProduct(), e.getCount(), Integer::sum));
		}
		final Map<Product, LicencePool> pools = createAllPools();
		// computeIfPresent leaves products without a pool untouched. Products that no encoder
		// requires get 0 added.
		Stream.of(
				Stream.of(LicenceEdition.copyValues())
						.map(LicenceEdition::getProduct),
				Stream.of(LicenceExtension.getAll())
						.map(LicenceExtension::getProduct)
		)
				.flatMap(Function.identity())
				.forEach(product -> {
							final Integer required = requiredExtensions.get(product);
							final int allocated = (required != null) ? required : 0;
							pools.computeIfPresent(product,
									(p, current) -> current.addAllocated(allocated)
							);
						}
				);
		return pools;
	}

	/**
	 * Attempts to assign a licence to an encoder. the assignment is only successful if their is a
	 * pool with enough free licences. upon successful assignment, the assignment is stored for the
	 * encoder.
	 *
	 * @param principal The encoder receiving the licence
	 * @param edition   The licence being assigned
	 * @return success true if the assignment was successful (if false, nothing was changed) If this is
	 * unlicensed, it is not checked against totals.
	 */
	public final boolean assignLicence(RBACPrincipal principal, LicenceEdition edition, int count, LicenceExtensionEntry... extensionEntries) {
		{
			// If any extension does not support the edition, the whole request is rejected and
			// nothing is stored.
			final Optional<LicenceExtension> conflicted = Stream.of(extensionEntries)
					.map(LicenceExtensionEntry::getExtension)
					.filter(extension -> !extension.supports(edition))
					.findAny();

			if (conflicted.isPresent()) {
				logger.warn("Licence assignment rejected for {} {},{} with invalid extension {}",
						principal.getName(), edition.getLicenceClass(), edition.getLevel(),
						conflicted.get().name());
				return false;
			}
		}
		{
			// A maximum of 0 skips this check. For example, EXTERNAL_CAMERA (maximum 1) with count
			// 2 is rejected.
			final var largeCount = Stream.of(extensionEntries)
					.filter(e -> e.getExtension().getMaxLicences() > 0)
					.filter(e -> e.count > e.getExtension().getMaxLicences())
					.findAny();
			if (largeCount.isPresent()) {
				logger.warn(
						"Requested count {} is higher than the maximum that extension {} supports ({})",
						largeCount.get().count, largeCount.get().getExtension(), principal.getName()
				);
				return false;
			}
		}
		// UNLICENSED skips all pool checks and is stored with count 0 and no extensions.
		if (edition == LicenceEdition.UNLICENSED) {
			storeAssignment(principal, edition.getLicenceClass(), edition.getLevel(), 0);
			logger.warn("Granting UNLICENSED for {}", principal.getName());
			return true;
		}
		final Map<Product, LicencePool> pools = getAllPools();
		final Map<Product, Integer> deltas;
		{
			// toMap throws IllegalStateException if two entries name the same extension.
			deltas = Stream.of(extensionEntries)
					.collect(Collectors.toMap(
							e -> e.getExtension().getProduct(),
							LicenceExtensionEntry::getCount
					));
			deltas.merge(edition.getProduct(), count, Integer::sum);
		}

		{
			// The principal's current assignment is subtracted first, so a reassignment only needs
			// to fit the difference. Example: total 5, allocated 5 including this encoder's 2;
			// re-requesting 2 leaves free 2, which fits.
			final Licence existingLicence = loadAssignment(principal.getUuid());
			final Map<Product, Integer> removed = existingLicence.getExtensions().stream().collect(Collectors.toMap(
					ext -> ext.getExtension().getProduct(), LicenceExtensionEntry::getCount
			));
			removed.merge(existingLicence.getEdition().getProduct(), existingLicence.getCount(), Integer::sum);
			// Editions without a product add a null key; removing it keeps compute() off a missing
			// pool.
			removed.remove(null);
			removed.forEach((product, delta) -> {
				pools.compute(product,
						(p, sub) -> sub.removeAllocated(delta)
				);
			});
		}

		// Every requested product must have enough free licences; otherwise nothing is stored.
		if (deltas.keySet().stream().allMatch(product -> {
			final LicencePool pool = pools.get(product);
			final int delta = deltas.get(product);
			return pool.getFree() >= delta;
		})) {
			// apply the count
			storeAssignment(principal, edition.getLicenceClass(), edition.getLevel(), count, extensionEntries);
			return true;
		} else {
			Slf4jLoggerManager.getSystemLogger().info(
					"there are insufficient licences to cover the whole of the request for {} {} {}",
					principal.getName(), edition, count
			);
			return false;
		}
	}

	/**
	 * Stores the current assignment for the given encoder
	 *
	 * @param principal    the desired encoder
	 * @param licenceClass the type
	 * @param level        the level
	 * @param count        the count
	 */
	private static void storeAssignment(RBACPrincipal principal, LicenceClass licenceClass, LicenceLevel level, int count, LicenceExtensionEntry... extensionEntries) {
		final var licence = new Licence(LicenceEdition.fromTypes(licenceClass, level), count, new HashSet<>(Arrays.asList(extensionEntries)));
		assignmentStore.putLicence(principal.getUuid(), licence.toSerializable());
	}

	/**
	 * sets the supported extensions for the given encoder
	 *
	 * @param uuid       the desired encoder
	 * @param extensions the supported extensions
	 */
	public final void setSupportedExtensions(UUID uuid, final Set<LicenceExtension> extensions) throws SQLException {
		EncoderSettingData settings = encoderSettings.getSettings(uuid);
		if (settings == null) {
			settings = new EncoderSettingData(uuid);
		}
		// Keys are joined with commas; an empty set stores an empty string.
		settings.addSetting("supported_extensions", extensions.stream().map(LicenceExtension::getKey).collect(Collectors.joining(",")));
		encoderSettings.replaceSettings(settings);
	}

	/**
	 * gets the supported extensions for the given encoder
	 *
	 * @param uuid the desired encoder
	 * @return the supported extensions
	 */
	public final Set<LicenceExtension> getSupportedExtensions(UUID uuid) {
		final EncoderSettingData settings = encoderSettings.getSettings(uuid);
		if (settings != null && settings.getFirstSetting("supported_extensions") != null) {
			// An unknown or empty key maps to null, so a null element can appear in the result.
			return Stream.of(settings.getFirstSetting("supported_extensions").split(","))
					.map(LicenceExtension::findByKey)
					.collect(Collectors.toSet());
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Sets the cluster server
	 *
	 * @param clusterServer that contains the session and security providers
	 */
	public final void setClusterServer(final ClusterServer clusterServer) {
		this.clusterServer = clusterServer;
	}

	/**
	 * Count the number of active concurrent users logged in to the system
	 *
	 * @return int Number of licensed users logged in the system
	 */
	public final int countViewerLicences() {
		return clusterServer
				.getSessionCache()
				.countLicensedByRole("viewer");
	}

	/**
	 * Get the number of total user viewer licences
	 *
	 * @return the total
	 */
	public final int getLicensedCount() {
		return counts.getSoftwareViewerCount();
	}

	/**
	 * Gets the uuids of all encoders which have assignments
	 *
	 * @return Set of uuids
	 */
	public final Set<UUID> getAssignedUuids() {
		return encoderSettings.getConflictedIds();
	}

	/**
	 * Gets the uuids of all encoders which have no assignments
	 *
	 * @return Set of uuids
	 */
	public final Set<UUID> getUnassignedUuids() {
		return encoderSettings.getLicensedIds();
	}

	/**
	 * Removes any type assignments for the given encoders
	 *
	 * @param principal the encoder to become unassigned
	 */
	public void releaseLicence(RBACPrincipal principal) {
		assignmentStore.invalidate(principal.getUuid());
	}

	/**
	 * retrieve current assignment name of the given encoder
	 *
	 * @param name the desired encoder
	 * @return assignment
	 */
	public final Licence getAssignmentByName(String name) {
		return loadAssignment(
				principalManager.getPrincipal(name).map(RBACPrincipal::getUuid).orElse(null)
		);

	}

	/**
	 * Loads the current assignment for the given encoder
	 *
	 * @param uuid the desired encoder
	 * @return the result
	 */
	public static Licence loadAssignment(UUID uuid) {
		try {
			// A cache failure is reported as UNLICENSED with count 0, so callers never see the
			// exception.
			return new Licence(assignmentStore.getLicence(uuid));
		} catch (final CacheException exception) {
			Slf4jLoggerManager.getSystemLogger().warn("Caught exception while getting encoder licence.", exception);
			return new Licence(LicenceEdition.UNLICENSED, 0);
		}
	}

	public final LicenceCounts getCounts() {
		return counts;
	}

	public static Optional<LicenceClass> loadExpectedClass(UUID uuid) {
		try {
			return Optional.ofNullable(LicenceClass.fromKey(classStore.getCachedClass(uuid)));
		} catch (final CacheException exception) {
			Slf4jLoggerManager.getSystemLogger().warn("Caught exception while trying to load expected licence class.", exception);
			return Optional.empty();
		}
	}

	public static void storeExpectedClass(UUID uuid, LicenceClass licenceClass) {
		classStore.putCachedClass(uuid, licenceClass.getKey());
	}

	public final boolean isClassMismatched(String encoderName) {
		// An encoder name that cannot be resolved counts as mismatched.
		return principalManager.getPrincipal(encoderName)
				.map(RBACPrincipal::getUuid)
				.map(this::hasClassMismatch)
				.orElse(true);
	}

	public boolean hasClassMismatch(UUID encoder) {
		final Licence assignment = loadAssignment(encoder);
		final LicenceClass installedClass = assignment.getEdition().getLicenceClass();
		final Optional<LicenceClass> desiredClass = loadExpectedClass(encoder);
		// A mismatch requires both classes to be known, neither UNLICENSED, and different.
		return desiredClass.isPresent()
				&& desiredClass.get() != LicenceClass.UNLICENSED
				&& installedClass != null
				&& installedClass != LicenceClass.UNLICENSED
				&& !desiredClass.get().equals(installedClass);
	}

	public static Licence unlicensedAssignment() {
		// The count is Integer.MAX_VALUE, not 0.
		return new Licence(LicenceEdition.UNLICENSED, Integer.MAX_VALUE);
	}

	public final void reconcileLicences() {
		this.logger.warn("Checking allocated licences against available ...");
		this.getAllPools().forEach((product, pool) -> {
			// If allocation exceeds the total, up to that many matching encoders are released, in
			// the order the principal manager returns them.
			final int freeLicences = pool.getTotal() - pool.getAllocated();
			if (freeLicences < 0) {
				this.logger.warn("over allocated licences detected for Product : {}", pool.getProductName());
				int unlicense = Math.abs(freeLicences);
				this.logger.warn("unlicensing {} encoders with Product : {}", unlicense, product.getName());
				principalManager.getAllPrincipals(PrincipalType.Encoder)
						.stream()
						.filter(principal -> loadAssignment(principal.getUuid()).supportsProduct(product))
						.limit(unlicense)
						.forEach(this::releaseLicence);
			}
		});
	}

	public final boolean isLicenceCurrent(final String manifest) throws LicenceException {

		// Every issued= entry is checked. Any date in the future returns false, and no entry at
		// all throws. A matched but invalid month throws an unchecked DateTimeParseException. An
		// issue date of today counts as current.
		Matcher matcher = LicenceManager.issuedPattern.matcher(manifest);
		boolean matched = false;
		while (matcher.find()) {
			matched = true;
			final String dateStr = matcher.group(1);

			final LocalDateTime issueDate = LocalDate.parse(dateStr, issuedDateFormatter)
					.atTime(0, 0, 0);
			final ZonedDateTime licenceDate = ZonedDateTime.of(issueDate, ZoneId.of("UTC"));
			Duration duration = Duration.between(licenceDate, ZonedDateTime.of(LocalDateTime.now(), ZoneId.of("UTC")));
			// an issue date in the future is not valid yet
			if (duration.isNegative()) {
				return false;
			}
		}
		if (!matched) {
			throw new LicenceException("An issued date was not found");
		}

		return true;
	}

	public static boolean isNoCrypto(final String manifest) {
		final Matcher matcher = LicenceManager.noCryptoPattern.matcher(manifest);
		return matcher.find();
	}

}
