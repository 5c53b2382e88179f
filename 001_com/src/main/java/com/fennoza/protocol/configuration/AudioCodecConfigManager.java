package com.fennoza.protocol.configuration;

import com.fennoza.protocol.xml.data.Data;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Class that loads a list of supported audio codecs (encoders and decoders).
 * This class allows the server to use multiple different audio codec and also
 * provides a central place to lookup unique audio codec configuration values.
 */
public class AudioCodecConfigManager extends XMLConfigFile {

	/** The singleton object */
	private static AudioCodecConfigManager s_this = null;

	protected AudioCodecConfigManager() {
		super("audio_codecs");
	}

	/**
	 * Returns the singleton object
	 * 
	 * @return the single instance of this class.
	 */
	public static AudioCodecConfigManager instance() {
		// Created on first call, and the same instance is returned afterwards.
		if (s_this == null) {
			s_this = new AudioCodecConfigManager();
		}
		return s_this;
	}

	/**
	 * Gets the configuration information describing a specific list of
	 * parameters required to change the mode of a specific codec within a
	 * class.
	 * 
	 * @param codec
	 *            the string representing the codec being requested.
	 * @param codec_mode
	 *            the string representing the mode of the codec being requested
	 * 
	 * @return the config
	 */
	public AudioCodecConfig getConfig(String codec, String codec_mode) {
		// The lookup key is mode, then ":", then codec name, the same layout as
		// AudioCodecConfig.getKey.
		return (AudioCodecConfig) this.getEntry(codec_mode + ":"
				+ codec);
	}

	/**
	 * Returns the configuration objects for each unique codec (key'd by name
	 * and mode)
	 * 
	 * @return the all support audio codec information.
	 */
	public List<AudioCodecConfig> getAllConfig() {
		// Callers get copies, so changing them leaves the stored entries untouched. The copies
		// lose stereo_mode.
		LinkedList<AudioCodecConfig> l = new LinkedList<AudioCodecConfig>();
		Iterator it = m_data_entries.keySet().iterator();
		while (it.hasNext()) {
			AudioCodecConfig data = (AudioCodecConfig) m_data_entries.get(it
					.next());
			l.add(data.clone());
		}
		return l;
	}

	/**
	 * Any version is accepted, since entries are only collected.
	 */
	protected boolean versionCheck(String version) {
		// Nothing to determine about version
		// as we're just accumulating audio codec
		// entries
		return true;
	}

	protected Data createData(Node node) {
		// Only nodes named exactly "audio_codec" create entries. This match is case-sensitive,
		// unlike the tag matching in AudioCodecConfig.parseXML.
		if (node.getNodeName().equals("audio_codec")) {
			return new AudioCodecConfig();
		} else {
			return null;
		}
	}
}
