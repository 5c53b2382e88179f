package com.fennoza.protocol.configuration;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.data.Data;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Audio codec data object that contains the name of the codec and the various
 * configuration values that change the mode it is in.
 */
public class AudioCodecConfig implements Data {

	/** The codec name. */
	public String codec_name = null;

	/** The codec config. */
	public String codec_config = null;

	/** The description. */
	public String description = null;

	/** The bit rate. */
	public int bit_rate = -200;

	/** The sample rate. */
	public int sample_rate = -200;

	/** The bits sample. */
	public int bits_sample = -200;

	/** The channels. */
	public int channels = -200;

	/** The stereo_mode */
	public boolean stereo_mode = false;

	@Override
	public boolean parseXML(Node node) {
		if (node == null) {
			return false;
		}
		NodeList children = node.getChildNodes();
		// Only element children are read, and tags match ignoring case. Unknown tags are skipped,
		// and a repeated tag overwrites the earlier value.
		for (int i = 0; children != null && i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String child_tag = n.getNodeName();
				if (child_tag.equalsIgnoreCase("name")) {
					codec_name = Command.getNodeStringValue(n);
				} else if (child_tag.equalsIgnoreCase("config")) {
					codec_config = Command.getNodeStringValue(n);
				} else if (child_tag.equalsIgnoreCase("description")) {
					description = Command.getNodeStringValue(n);
				} else if (child_tag.equalsIgnoreCase("bit_rate")) {
					bit_rate = Command.getNodeIntValue(n);
				} else if (child_tag.equalsIgnoreCase("sample_rate")) {
					sample_rate = Command.getNodeIntValue(n);
				} else if (child_tag.equalsIgnoreCase("bits")) {
					bits_sample = Command.getNodeIntValue(n);
				} else if (child_tag.equalsIgnoreCase("channels")) {
					channels = Command.getNodeIntValue(n);
				}
			}
		}
		// Only name, config and description are required. A missing numeric tag does not fail the
		// parse, and that field keeps -200.
		return (codec_name != null && codec_config != null && description != null);
	}

	@Override
	public void createXML(MessagePrinter printer) {
		// stereo_mode is not written, so it does not survive a write and re-parse.
		printer.addOpenSection("audio_codec");
		printer.addParameter("name", codec_name);
		printer.addParameter("config", codec_config);
		printer.addParameter("description", description);
		printer.addParameter("bit_rate", bit_rate);
		printer.addParameter("sample_rate", sample_rate);
		printer.addParameter("bits", bits_sample);
		printer.addParameter("channels", channels);
		printer.addCloseSection("audio_codec");
	}

	@Override
	public Object getKey() {
		// The key is getMode() plus ":" and the name, the same order getConfig builds. Channels 2,
		// rate 48000, bits 16, bit rate 64000, description "std" and name "c1" give
		// "2:48000:16:64000:std:c1".
		return "" + (channels) + ":" + (sample_rate) + ":" + (bits_sample)
				+ ":" + (bit_rate) + ":" + (description) + ":" + (codec_name);
	}

	/**
	 * Function gets the codec parameter required to tell a device what codec to
	 * use.
	 * 
	 * @return the codec name string.
	 */
	public String getCodec() {
		return codec_name;
	}

	/**
	 * Gets the mode.
	 * 
	 * @return the mode string that describes all the parameters of the codec
	 */
	public String getMode() {
		// Field order here must match the split order in parseModeString.
		return "" + (channels) + ":" + (sample_rate) + ":" + (bits_sample)
				+ ":" + (bit_rate) + ":" + (description);
	}

	/**
	 * Parses the mode string extra.
	 * 
	 * @param name
	 *            The name of the codec which is a parameter in the codec
	 *            command
	 * @param mode
	 *            The mode string which is a parameter in the codec command.
	 * @param config
	 *            The extra configuration file information required by the
	 *            codec. This parameter is defined as a parameter in the codec
	 *            command
	 * 
	 * @return true, if successful
	 */
	public boolean parseModeStringExtra(String name, String mode, String config) {
		if (!parseModeString(name, mode)) {
			return false;
		}
		// The config is set only when the mode string parsed.
		this.codec_config = config;
		return true;
	}

	/**
	 * Parses the mode string.
	 * 
	 * @param name
	 *            The name of the codec which is a parameter in the codec
	 *            command
	 * @param mode
	 *            The mode string which is a parameter in the codec command.
	 * 
	 * @return true, if successful
	 */
	public boolean parseModeString(String name, String mode) {
		if (name == null || mode == null) {
			return false;
		}
		// The name is stored before the element count is checked, so a rejected mode still changes
		// codec_name.
		this.codec_name = name;
		// A description that contains ':' produces more than five parts and is rejected.
		String[] elements = mode.split(":");
		if (elements.length != 5) {
			return false;
		}
		channels = Command.parseInt(elements[0]);
		sample_rate = Command.parseInt(elements[1]);
		bits_sample = Command.parseInt(elements[2]);
		bit_rate = Command.parseInt(elements[3]);
		description = elements[4];
		return true;
	}

	@Override
	public AudioCodecConfig clone() {
		// stereo_mode is not copied, so the copy has false.
		AudioCodecConfig c = new AudioCodecConfig();
		c.codec_name = this.codec_name;
		c.codec_config = this.codec_config;
		c.description = this.description;
		c.bit_rate = this.bit_rate;
		c.sample_rate = this.sample_rate;
		c.bits_sample = this.bits_sample;
		c.channels = this.channels;
		return c;
	}

	@Override
	public boolean equals(Object arg0) {
		if (!(arg0 instanceof AudioCodecConfig)) {
			return false;
		}
		AudioCodecConfig c = (AudioCodecConfig) arg0;
		if (c == null) {
			return false;
		}
		// codec_config and stereo_mode play no part in equality. Name and description are compared
		// ignoring case.
		if (!this.codec_name.equalsIgnoreCase(c.codec_name)) {
			return false;
		}
		if (!this.description.equalsIgnoreCase(c.description)) {
			return false;
		}
		if (this.bit_rate != c.bit_rate) {
			return false;
		}
		if (this.sample_rate != c.sample_rate) {
			return false;
		}
		if (this.bits_sample != c.bits_sample) {
			return false;
		}
		if (this.channels != c.channels) {
			return false;
		}
		return true;
	}

	/**
	 * Only one truncated decimal is kept: 64000 gives "64", 64500 gives "64.5", and 64050 gives
	 * "64.0".
	 */
	private String getKBitsString(int bits) {
		if (bits % 1000 == 0) {
			return Integer.toString(bits / 1000);
		}
		return (bits / 1000) + "." + ((bits % 1000) / 100);
	}

	public String toString() {
		// With stereo_mode set, the displayed rate is twice bit_rate.
		return getKBitsString(stereo_mode ? bit_rate*2 : bit_rate)
				+ " kbits "
				+ codec_name + " (" + description + ") ";
	}
}
