/*
 * A node in one model's chain of HOCON config resources, ordered by firmware version, that renders
 * the merged config for a target version as concise JSON. buildChain sorts and links the nodes.
 * buildConfig starts at the head and walks nextPatch while the next node's version does not exceed
 * the target, layering patches over the config built so far.
 */
package com.fennoza.server.encoders;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;

import java.util.Collections;
import java.util.List;

class EncoderConfig implements Comparable<EncoderConfig> {
	String model;
	int firmwareVersion;
	ConfigFileType configFileType = ConfigFileType.COMPLETE;
	String firmwareFileName;
	/**
	 * Set only by buildChain; points to the next higher version and is null at the tail.
	 */
	EncoderConfig nextPatch;


	public String buildConfig(String firmwareVersion) {
		return chain(null, firmwareVersion);
	}

	private String chain(Config prevConfig, String targetFirmwareVersion) {
		EncoderConfig encoderConfig = this;
		Config newConfig = null;
		do {
			// The head, and any COMPLETE node, starts a fresh config and drops the earlier layers;
			// a patch wins over earlier values through withFallback.
			if (prevConfig != null && encoderConfig.configFileType != ConfigFileType.COMPLETE) {
				Config patchConfig = ConfigFactory.parseResources(encoderConfig.firmwareFileName);
				newConfig = patchConfig.withFallback(prevConfig);
				EncoderCapabilitiesFactory.m_sys_log.debug("Loaded patch config file: " + newConfig);
			} else {
				newConfig = ConfigFactory.parseResources(encoderConfig.firmwareFileName);
				EncoderCapabilitiesFactory.m_sys_log.debug("Loaded complete config file: " + newConfig);
			}
			// Since the chain is ascending, the first node newer than the target ends the walk;
			// e.g. nodes 1.0.0, 1.2.0 and 2.0.0 with target "1.5" (10500) merge only the first
			// two. The head is always loaded, even when it is newer than the target.
			if (encoderConfig.nextPatch == null || !encoderConfig.nextPatch.isRequired(targetFirmwareVersion)) {
				break;
			}
			prevConfig = newConfig;
			encoderConfig = encoderConfig.nextPatch;
		} while (true);
		// Substitutions are resolved only after all layers are merged, so a patch can refer to
		// values from earlier files.
		newConfig = newConfig.resolve();
		ConfigRenderOptions options = ConfigRenderOptions.concise();
		return newConfig.root().render(options);
	}

	public static EncoderConfig buildChain(List<EncoderConfig> encoderConfigs) {
		EncoderConfig retVal = null;
		// Sorts the caller's list in place; an empty list returns null.
		Collections.sort(encoderConfigs);
		EncoderConfig currentEncoderConfig = null;
		for (int i = 0; i < encoderConfigs.size(); i++) {
			if (currentEncoderConfig == null) {
				currentEncoderConfig = encoderConfigs.get(0);
				retVal = currentEncoderConfig;
			} else {
				currentEncoderConfig.nextPatch = encoderConfigs.get(i);
				currentEncoderConfig = currentEncoderConfig.nextPatch;
			}
		}
		return retVal;
	}

	private boolean isRequired(String targetFirmwareVersion) {
		if (this.firmwareVersion <= EncoderCapabilitiesFactory.firmwareVersionToNumber(targetFirmwareVersion)) {
			return true;
		}
		return false;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = EncoderCapabilitiesFactory.firmwareVersionToNumber(firmwareVersion);
	}

	public void setConfigFileType(ConfigFileType configFileType) {
		this.configFileType = configFileType;
	}

	public void setFirmwareFileName(String confFileName) {
		this.firmwareFileName = confFileName;
	}

	@Override
	public int compareTo(EncoderConfig o) {
		// Orders by model first, then by the packed firmware number.
		int modelCompare = this.model.compareTo(o.model);
		if (modelCompare == 0) {
			if (this.firmwareVersion < o.firmwareVersion) {
				return -1;
			} else if (this.firmwareVersion > o.firmwareVersion) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return modelCompare;
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("EncoderConfig{");
		sb.append("model='").append(model).append('\'');
		sb.append(", firmwareVersion='").append(firmwareVersion).append('\'');
		sb.append(", configFileType=").append(configFileType);
		sb.append('}');
		return sb.toString();
	}
}
