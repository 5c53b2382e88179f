/*
 * Loads each model's capability config files once, during class initialisation, and turns them
 * into EncoderCapabilities JSON for a device. The static block scans the capabilities/model
 * resources, with one subdirectory per model. It parses each .conf file name into an EncoderConfig
 * and links a model's files into a chain ordered by firmware version, stored under the lowercased
 * directory name. The build methods first try a capabilities hash in the CapabilitiesStoreDAO;
 * otherwise they pick a chain with getKeyForModel and render it for the device's firmware version.
 */
package com.fennoza.server.encoders;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.CapabilitiesStoreDAO;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class EncoderCapabilitiesFactory {

	static final Logger m_sys_log = Slf4jLoggerManager.getSystemLogger();

	/**
	 * Keyed by the lowercased model directory name; each value is the head of that model's chain,
	 * which has the lowest firmware version.
	 */
	private static final Map<String, EncoderConfig> capabilitiesByModel = new HashMap<String, EncoderConfig>();
	private static final String CAPABILITIES_DIR = "capabilities/model";

	private static final String WINDOWS_ENCODER = "windowsencoder";
	private static final String S400 = "S400";

	static {
		try {
			List<String> allModels = listDir(CAPABILITIES_DIR, true);
			for (String model : allModels) {
				String modelDir = CAPABILITIES_DIR + "/" + model;
				List<String> modelDirList = listDir(modelDir, false);
				final List<EncoderConfig> currentEncoderConfigList = new ArrayList<EncoderConfig>();
				for (String fileName : modelDirList) {
					if (fileName.endsWith(".conf")) {
						String confFileName = modelDir + "/" + fileName;
						Slf4jLoggerManager.getSystemLogger().debug("Found model: {} and firmware: {} in dir: {}", model, fileName,
								confFileName);
						// File names are model_type_version.conf or model_version.conf; e.g.
						// abc_complete_1.2.3.conf splits into abc, complete and 1.2.3, giving
						// version 10203, while names with any other number of underscore parts are
						// skipped.
						String tmpFileName = fileName.replace(".json", "").replace(".conf", "");
						String[] chunks = tmpFileName.split("\\_");
						EncoderConfig encoderConfig = null;
						if (chunks.length == 3) {
							encoderConfig = new EncoderConfig();
							encoderConfig.setModel(chunks[0]);
							encoderConfig.setFirmwareVersion(chunks[2]);
							// An unknown middle part makes parse return null, which
							// EncoderConfig.chain treats like a patch because it is not COMPLETE.
							encoderConfig.setConfigFileType(ConfigFileType.parse(chunks[1]));
							encoderConfig.setFirmwareFileName(confFileName);
						} else if (chunks.length == 2) {
							encoderConfig = new EncoderConfig();
							encoderConfig.setModel(chunks[0]);
							encoderConfig.setFirmwareVersion(chunks[1]);
							// Two-part names count as patches, overriding the COMPLETE default of
							// the field.
							encoderConfig.setConfigFileType(ConfigFileType.PATCH);
							encoderConfig.setFirmwareFileName(confFileName);
						}
						if (nonNull(encoderConfig)) {
							currentEncoderConfigList.add(encoderConfig);
						}
					}
				}
				EncoderConfig linkedConfig = EncoderConfig.buildChain(currentEncoderConfigList);
				// Lowercasing here matches modelNameToKey in getKeyForModel, so directory names
				// and device names compare without regard to case.
				capabilitiesByModel.put(modelNameToKey(model), linkedConfig);
			}

		} catch (Exception e) {
			// Any failure stops the scan and is only logged, leaving the map with the models
			// already processed, and class initialisation still succeeds.
			m_sys_log.error("", e);
		}
	}

	/**
	 * Listed hashes are treated as absent so callers fall back to the model files; callers rule
	 * out null first, since a switch on a null String throws NullPointerException.
	 */
	public static boolean isBadHash(String hash) {
		/*
		 * Capabilities hashes known to be invalid
		 */
		switch (hash) {
		case "TdSjq/IlRzZfoeworAIF9Q==":
			return true;
		default:
			return false;
		}
	}

	public static int firmwareVersionToNumber(String c) {
		String[] version = c.split("[\\-\\.]");
		int[] numbers = { 0, 0, 0 };
		for (int i = 0; i < version.length && i < 3; i++) {
			numbers[i] = Integer.parseInt(version[i]);
		}
		return (numbers[0] * 10000 + numbers[1] * 100 + numbers[2]);
	}

	private static String modelNameToKey(String name) {
		// StringUtils.lowerCase returns null for null, and a null key never matches a loaded
		// model.
		return StringUtils.lowerCase(name);
	}

	public static Optional<EncoderCapabilities> build(Optional<ComponentInfo> componentInfo) {
		// An empty Optional, or a null result from doBuild, yields an empty Optional.
		return componentInfo.map(EncoderCapabilitiesFactory::doBuild);
	}

	public static Optional<EncoderCapabilities> build(ComponentInfo componentInfo) {
		return Optional.ofNullable(doBuild(componentInfo));
	}

	/**
	 * Build capabilities json string from CapabilitiesStoreDAO, or from the model config files, and return encoderCapabilities.
	 */
	private static EncoderCapabilities doBuild(ComponentInfo componentInfo) {
		if (isNull(componentInfo)) {
			return null;
		}
		String capabilities = null;
		// When a usable hash is present only the store is consulted; a hash the store lacks ends
		// in the warning below, with no fallback to the model files.
		if (componentInfo.getCapabilitiesHash().isPresent() && !isBadHash(componentInfo.getCapabilitiesHash().get())) {
			Optional<String> capabilititiesOpt = componentInfo.getCapabilitiesHash()
					.flatMap(AppDataManager.getInstance().getCapabilitiesStoreDAO()::get);
			capabilities = capabilititiesOpt.orElse(null);
		} else {
			final String key = getKeyForModel(componentInfo);
			if (capabilitiesByModel.containsKey(key)) {
				EncoderConfig encoderConfig = capabilitiesByModel.get(key);
				capabilities = encoderConfig.buildConfig(componentInfo.getFirmwareVersion());
			}
		}
		// An empty string from the store or from the chain counts as not found.
		if (StringUtils.isEmpty(capabilities)) {
			m_sys_log.warn("Could not find JSON config for componentInfo with productName: {}, model: {}, productVersion: {}",
					componentInfo.getProductName(), componentInfo.getModel(), componentInfo.getFirmwareVersion());
			return null;
		}
		if (m_sys_log.isDebugEnabled()) {
			m_sys_log.debug("JSON config for componentInfo with productName: {}, model: {}, productVersion: {}, was: {}",
					componentInfo.getProductName(), componentInfo.getModel(), componentInfo.getFirmwareVersion(), capabilities);
		}
		EncoderCapabilities encoderCapabilities = new EncoderCapabilities(capabilities);
		encoderCapabilities.setProductName(componentInfo.getProductName());
		encoderCapabilities.setModel(componentInfo.getModel());
		return encoderCapabilities;
	}

	/**
	 * Build capabilities json string from CapabilitiesStoreDAO, or from the model config files, and return encoderCapabilities.
	 */
	public static Optional<EncoderCapabilities> build(RBACPrincipal principal) {
		// Uses the same two sources as doBuild, but the hash comes from the principal's stored
		// encoder settings. Only when that hash is null, empty or bad is the cluster's component
		// info cache used to pick a chain of model files.
		final EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
		final String hash = encoderSettingsDAO.getCapabilitiesHash(principal.getUuid());
		if (Strings.isNullOrEmpty(hash) || isBadHash(hash)) {
			ClusterServer clusterServer = ClusterServerProvider.get();
			ComponentInfo componentInfo = clusterServer.getComponentInfoCache().get(principal.getUuid());

			if (isNull(componentInfo)) {
				m_sys_log.warn("Could not find component info for encoder: {}", principal.getName());
				return Optional.empty();
			}
			final String key = getKeyForModel(componentInfo);
			if (capabilitiesByModel.containsKey(key)) {
				EncoderConfig encoderConfig = capabilitiesByModel.get(key);
				String capabilities = encoderConfig.buildConfig(componentInfo.getFirmwareVersion());
				EncoderCapabilities encoderCapabilities = new EncoderCapabilities(capabilities);
				encoderCapabilities.setProductName(componentInfo.getProductName());
				encoderCapabilities.setModel(componentInfo.getModel());
				if (m_sys_log.isDebugEnabled()) {
					m_sys_log.debug("JSON config for componentInfo with productName: {}, model: {}, productVersion: {}, was: {}",
							componentInfo.getProductName(), componentInfo.getModel(), componentInfo.getFirmwareVersion(),
							capabilities);
				}
				return Optional.of(encoderCapabilities);
			}
			m_sys_log.warn("Could not find JSON config for componentInfo with productName: {}, model: {}, productVersion: {}",
					componentInfo.getProductName(), componentInfo.getModel(), componentInfo.getFirmwareVersion());
			return Optional.empty();
		}
		final CapabilitiesStoreDAO capabilitiesStoreDAO = AppDataManager.getInstance().getCapabilitiesStoreDAO();
		final Optional<String> capabilities = capabilitiesStoreDAO.get(hash);
		if (capabilities.isPresent()) {
			// Capabilities from the store are returned without product name or model set, unlike
			// the model-file path above.
			return Optional.of(new EncoderCapabilities(capabilities.get()));
		}
		m_sys_log.warn("Could not find capabilities for encoder: {}", principal.getName());
		return Optional.empty();
	}

	/**
	 * Windows encoders always use the product name, S400 units use it only when it is non-empty,
	 * and every other device uses the model; e.g. model S400 with an empty product name gives key
	 * s400.
	 */
	private static String getKeyForModel(ComponentInfo componentInfo) {
		String key = "";
		if (WINDOWS_ENCODER.equalsIgnoreCase(componentInfo.getModel())) {
			key = modelNameToKey(componentInfo.getProductName());
		} else if (S400.equalsIgnoreCase(componentInfo.getModel()) && nonNull(componentInfo.getProductName())
				&& !componentInfo.getProductName().isEmpty()) {
			key = modelNameToKey(componentInfo.getProductName());
		} else {
			key = modelNameToKey(componentInfo.getModel());
		}
		return key;
	}

	/**
	 *
	 * @param directory
	 *            - the directory
	 * @param getDirectoryNames
	 *            - if true returns directory names in listDir else returns the names of the files
	 */
	private static List<String> listDir(String directory, boolean getDirectoryNames) throws IOException, URISyntaxException {
		List<String> resources = new ArrayList<>();

		String path = directory;
		// The code source is either a JAR file or a classes directory, and the two branches list
		// resources differently.
		File command = new File((EncoderCapabilitiesFactory.class).getProtectionDomain().getCodeSource().getLocation().toURI());
		if (command.isFile()) {
			final JarFile jar = new JarFile(command);
			final Enumeration<JarEntry> entries = jar.entries(); // gives ALL entries in jar
			while (entries.hasMoreElements()) {
				final String name = entries.nextElement().getName();
				// The trailing slash keeps one model's prefix from matching a longer model name.
				// Entry names split into three parts for a model directory and four for a file
				// inside it, so this depth test depends on CAPABILITIES_DIR having two segments.
				if (name.startsWith(path + "/")) { // filter according to the path
					String[] data = name.split("/");
					if (data.length == 3 && getDirectoryNames) { // model name
						resources.add(data[2]);
					} else if (data.length == 4 && !getDirectoryNames) { // firmware version
						resources.add(data[3]);
					}
				}
			}
			jar.close();
		} else {

			// Outside a JAR every child of the directory is returned whatever getDirectoryNames
			// says, which is why the static block filters on .conf.
			URL url = (EncoderCapabilitiesFactory.class).getResource("/" + path);
			if (url != null) {
				try {
					File dir = new File(url.toURI());
					for (File file : dir.listFiles()) {
						resources.add(file.getName());
					}
				} catch (URISyntaxException e) {
				}
			}
		}
		return resources;
	}

	/**
	 * Loads a file from the resource folder, returning the content or empty if none available.
	 */
	static Optional<String> loadFromResources(String name) {
		String content = null;
		InputStream inputCapabilitiesStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		if (null == inputCapabilitiesStream) {
			// A missing resource is thrown as an IOException, not returned as an empty Optional.
			throw sneakyThrow(new IOException("Could not read file: " + name));
		}
		try {
			content = IOUtils.toString(inputCapabilitiesStream);
		} catch (IOException e) {
			m_sys_log.warn("failed to load capabilities resource - " + name);
			throw sneakyThrow(e);
		}
		// Empty content is reported as an empty Optional.
		if (null == content || content.isEmpty()) {
			content = null;
		}
		return Optional.ofNullable(content);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the checked exception is thrown unchanged; returning
		// RuntimeException lets callers write throw sneakyThrow(...) so the compiler sees that
		// path end.
		throw (T) thrown;
	}
}
