/*
 * Holds one camera input's profile: serial PTZ link settings, analog picture adjustments, source
 * type and a nested preset list. Every int field starts at -200 and every String at null, and
 * those two values mean "not set". merge fills only unset fields from another profile, and isEmpty
 * reports whether all fields are still unset. A profile is filled from a camera_profile XML
 * element through parseXML or from a settings map through fromSettingsCache, and createXML writes
 * it back under an id attribute equal to input. getKey returns input, so profiles are identified
 * by input index, while getSrcType and getPTZConfigurable derive their answers from several fields
 * together.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.utils.configuration.SettingNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CameraProfileData implements Data, Serializable {
	/**
	 * -200 marks an int field as unset; merge, isEmpty and getPTZConfigurable all test for it, so
	 * a stored value of -200 reads as missing.
	 */
	public int input = -200;
	public String name = null;
	public int enabled = -200;
	public int ptz_enabled = -200;
	public int terminated = -200;
	public String type = null;
	public int baud_rate = -200;
	public int data_bits = -200;
	public int stop_bits = -200;
	public String parity = null;
	public String serial_port = null;
	public int address = -200;
	public String analog_format = null;
	public int hue = -200;
	public int colour = -200;
	public int brightness = -200;
	public int contrast = -200;
	public int dvr_input = -200;
	public int virtual_input = -200;
	/**
	 * Private so reads go through getSrcType, which falls back to a derived type while this stays
	 * null.
	 */
	private String src_type = null;
	/**
	 * setPTZConfigurable stores 1 or 0 here; getPTZConfigurable treats any negative value as
	 * unset.
	 */
	private int ptz_configurable = -200;
	public String src_res = null;
	/**
	 * Starts as an empty preset list rather than null; merge and isEmpty call into it directly.
	 */
	public CameraPresetData presets = new CameraPresetData();
	public String custom_ptz_settings = null;
	public String ptz_capabilities = null;

	private boolean ipSeries; // not written to XML and not copied by the copy constructor

	public CameraProfileData() { }

	/**
	 * Field-by-field copy used by clone; presets gets a new CameraPresetData built from the
	 * source's, so the two profiles hold distinct preset objects.
	 */
	public CameraProfileData(CameraProfileData cpd) {
		this.input = cpd.input;
		this.name = cpd.name;
		this.enabled = cpd.enabled;
		this.ptz_enabled = cpd.ptz_enabled;
		this.terminated = cpd.terminated;
		this.type = cpd.type;
		this.data_bits = cpd.data_bits;
		this.stop_bits = cpd.stop_bits;
		this.parity = cpd.parity;
		this.baud_rate = cpd.baud_rate;
		this.serial_port = cpd.serial_port;
		this.address = cpd.address;
		this.analog_format = cpd.analog_format;
		this.hue = cpd.hue;
		this.colour = cpd.colour;
		this.brightness = cpd.brightness;
		this.contrast = cpd.contrast;
		this.dvr_input = cpd.dvr_input;
		this.virtual_input = cpd.virtual_input;
		this.src_type = cpd.src_type;
		this.src_res = cpd.src_res;
		this.custom_ptz_settings = cpd.custom_ptz_settings;
		this.ptz_capabilities = cpd.ptz_capabilities;
		this.ptz_configurable = cpd.ptz_configurable;
		this.presets = new CameraPresetData(cpd.presets);
	}

	/**
	 * Picks a display name in three steps: the JSON "name" if the JSON is present and has that
	 * key, else profile.name if non-empty, else a one-based label from input. optString with a
	 * null default returns null for a missing key, and map turns that into an empty Optional, so a
	 * JSON object without "name" still falls through. Example: no JSON, name "" and input 2 gives
	 * "Video input 3".
	 */
	public static String buildInputName(final CameraProfileData profile, final Optional<JSONObject> json) {
		return json.map(input_data -> input_data.optString("name", null))
				.orElseGet(() -> {
					if (!StringUtils.isEmpty(profile.name)) {
						//setting 'name' explicitly
						return profile.name;
					}
					//considering input indexes start from 0
					return "Video input " + (profile.input + 1);
				});
	}

	/**
	 * Compares every field that is parsed and printed, plus presets, using the null-safe
	 * two-argument helper for objects; ipSeries is not compared.
	 */
	@Override
	public boolean equals(final Object arg) {
		if(arg == null) return false;

		// Compare all as opposed to hash
		if(!(arg instanceof CameraProfileData))
			return false;

		final CameraProfileData cpd = (CameraProfileData) arg;

		return input == cpd.input
				&& equals(name, cpd.name)
				&& enabled == cpd.enabled
				&& ptz_enabled == cpd.ptz_enabled
				&& terminated == cpd.terminated
				&& equals(type, cpd.type)
				&& data_bits == cpd.data_bits
				&& stop_bits == cpd.stop_bits
				&& equals(parity, cpd.parity)
				&& baud_rate == cpd.baud_rate
				&& equals(serial_port, cpd.serial_port)
				&& address == cpd.address
				&& equals(analog_format, cpd.analog_format)
				&& hue == cpd.hue
				&& colour == cpd.colour
				&& brightness == cpd.brightness
				&& contrast == cpd.contrast
				&& dvr_input == cpd.dvr_input
				&& virtual_input == cpd.virtual_input
				&& equals(src_type, cpd.src_type)
				&& equals(src_res, cpd.src_res)
				&& equals(custom_ptz_settings, cpd.custom_ptz_settings)
				&& equals(ptz_capabilities, cpd.ptz_capabilities)
				&& equals(Integer.valueOf(ptz_configurable), Integer.valueOf(cpd.ptz_configurable))
				&& equals(presets, cpd.presets);
	}

	/**
	 * Null-safe equality helper: two nulls match, exactly one null does not, otherwise the first
	 * argument's equals decides.
	 */
	public boolean equals(Object o1, Object o2) {
		if(o1 == null && o2 == null) return true;
		if(o1 == null || o2 == null) return false;

		return o1.equals(o2);
	}

	/**
	 * Reads each child element into the field whose name matches its tag, ignoring case. Text
	 * nodes, comments and unknown elements are skipped, and a field whose tag is absent keeps its
	 * current value. Flag tags go through Command.parseBoolean into int fields. Always returns
	 * true.
	 */
	@Override
	public boolean parseXML(Node node) {
		NodeList children = node.getChildNodes();
		for(int j = 0; children != null && j < children.getLength(); j++) {
			Node n = children.item(j);
			if(n.getNodeType() != Node.ELEMENT_NODE) continue;

			String child_tag = n.getNodeName();
			if(child_tag.equalsIgnoreCase("input"))
				input = Command.getNodeIntValue(n);
			else if(child_tag.equalsIgnoreCase("name"))
				name = Command.getNodeStringValue(n);
			else if(child_tag.equalsIgnoreCase("enabled"))
				enabled = Command.parseBoolean(Command.getNodeStringValue(n));
			else if(child_tag.equalsIgnoreCase("ptz_enabled"))
				ptz_enabled = Command.parseBoolean(Command.getNodeStringValue(n));
			else if(child_tag.equalsIgnoreCase("terminated"))
				terminated = Command.parseBoolean(Command.getNodeStringValue(n));
			else if(child_tag.equalsIgnoreCase("type"))
				type = Command.getNodeStringValue(n);
			else if(child_tag.equalsIgnoreCase("data_bits"))
				data_bits = Command.getNodeIntValue(n);
			else if(child_tag.equalsIgnoreCase("stop_bits"))
				stop_bits = Command.getNodeIntValue(n);
			else if(child_tag.equalsIgnoreCase("parity"))
				parity = Command.getNodeStringValue(n);
			else if(child_tag.equalsIgnoreCase("baud_rate"))
				baud_rate = Command.getNodeIntValue(n);
			else if(child_tag.equalsIgnoreCase("serial_port"))
				serial_port = Command.getNodeStringValue(n);
			else if(child_tag.equalsIgnoreCase("address"))
				address = Command.getNodeIntValue(n);
			else if(child_tag.equalsIgnoreCase("analog_format"))
				analog_format = Command.getNodeStringValue(n);
			else if(child_tag.equalsIgnoreCase("hue"))
				hue = Command.getNodeIntValue(n);
			else if(child_tag.equalsIgnoreCase("colour"))
				colour = Command.getNodeIntValue(n);
			else if(child_tag.equalsIgnoreCase("brightness"))
				brightness = Command.getNodeIntValue(n);
			else if(child_tag.equalsIgnoreCase("contrast"))
				contrast = Command.getNodeIntValue(n);
			else if(child_tag.equalsIgnoreCase("dvr_input"))
				dvr_input = Command.getNodeIntValue(n);
			else if(child_tag.equalsIgnoreCase("virtual_input"))
				virtual_input = Command.parseBoolean(Command.getNodeStringValue(n));
			else if(child_tag.equalsIgnoreCase("ptz_configurable"))
				ptz_configurable = Command.parseBoolean(Command.getNodeStringValue(n));
			else if(child_tag.equalsIgnoreCase("src_type"))
				src_type = Command.getNodeStringValue(n);
			else if(child_tag.equalsIgnoreCase("src_res"))
				src_res = Command.getNodeStringValue(n);
			else if(child_tag.equalsIgnoreCase("custom_ptz_settings"))
				custom_ptz_settings = Command.getNodeStringValue(n);
			else if(child_tag.equalsIgnoreCase("ptz_capabilities"))
				ptz_capabilities = Command.getNodeStringValue(n);
			else if(child_tag.equalsIgnoreCase("presets")) {
				// Recreates presets if it has been set to null before parsing into it.
				if(presets == null)
					presets = new CameraPresetData();
				// Passes the input value parsed so far, so the id depends on document order: an
				// input element that comes after presets is not seen here, and a fresh profile
				// would pass -200.
				presets.setCameraInputId(input);
				presets.parseXML(n);
			}
		}

		return true;
	}

	/**
	 * Same mapping as parseXML, but from a settings map keyed by SettingNode. Only String values
	 * are parsed, and the one non-String case handled is presets, whose value is cast to a Map and
	 * handed to CameraPresetData. Non-String values under any other setting are ignored. Always
	 * returns true.
	 */
	public boolean fromSettingsCache(Map<SettingNode, Object> profile) {
		for(Map.Entry<SettingNode, Object> node: profile.entrySet()) {
			final String child_tag = node.getKey().getSetting();
			if (node.getValue() instanceof String) {
				if(child_tag.equalsIgnoreCase("input"))
					input = Command.parseInt((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("name"))
					name = (String) node.getValue();
				else if(child_tag.equalsIgnoreCase("enabled"))
					enabled = Command.parseBoolean((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("ptz_enabled"))
					ptz_enabled = Command.parseBoolean((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("terminated"))
					terminated = Command.parseBoolean((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("type"))
					type = (String) node.getValue();
				else if(child_tag.equalsIgnoreCase("data_bits"))
					data_bits = Command.parseInt((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("stop_bits"))
					stop_bits = Command.parseInt((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("parity"))
					parity = (String) node.getValue();
				else if(child_tag.equalsIgnoreCase("baud_rate"))
					baud_rate = Command.parseInt((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("serial_port"))
					serial_port = (String) node.getValue();
				else if(child_tag.equalsIgnoreCase("address"))
					address = Command.parseInt((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("analog_format"))
					analog_format = (String) node.getValue();
				else if(child_tag.equalsIgnoreCase("hue"))
					hue = Command.parseInt((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("colour"))
					colour = Command.parseInt((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("brightness"))
					brightness = Command.parseInt((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("contrast"))
					contrast = Command.parseInt((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("dvr_input"))
					dvr_input = Command.parseInt((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("virtual_input"))
					virtual_input = Command.parseBoolean((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("ptz_configurable"))
					ptz_configurable = Command.parseBoolean((String) node.getValue());
				else if(child_tag.equalsIgnoreCase("src_type"))
					src_type = (String) node.getValue();
				else if(child_tag.equalsIgnoreCase("src_res"))
					src_res = (String) node.getValue();
				else if(child_tag.equalsIgnoreCase("custom_ptz_settings"))
					custom_ptz_settings = (String) node.getValue();
				else if(child_tag.equalsIgnoreCase("ptz_capabilities"))
					ptz_capabilities = (String) node.getValue();
			} else if(child_tag.equalsIgnoreCase("presets")) {
				// Unlike parseXML, no camera input id is passed to presets here.
				if(presets == null) presets = new CameraPresetData();
				presets.fromSettingsCache((Map) node.getValue());
			}
		}
		return true;
	}

	/**
	 * Writes a camera_profile section whose id attribute repeats input, then every field in a
	 * fixed order, unset ones included, leaving MessagePrinter to decide how -200 and null are
	 * rendered. The flag fields go through addParameterAsBool, and nested presets are written
	 * inside the section before it closes.
	 */
	@Override
	public void createXML(MessagePrinter printer) {
		HashMap<String, String> attribs = new HashMap<String, String>();
		attribs.put("id", Integer.toString(input));
		printer.addOpenSection("camera_profile", attribs, false);
		printer.addParameter("input", input);
		printer.addParameter("name", name);
		printer.addParameterAsBool("enabled", enabled);
		printer.addParameterAsBool("ptz_enabled", ptz_enabled);
		printer.addParameterAsBool("terminated", terminated);
		printer.addParameter("type", type);
		printer.addParameter("data_bits", data_bits);
		printer.addParameter("stop_bits", stop_bits);
		printer.addParameter("parity", parity);
		printer.addParameter("baud_rate", baud_rate);
		printer.addParameter("serial_port", serial_port);
		printer.addParameter("address", address);
		printer.addParameter("analog_format", analog_format);
		printer.addParameter("hue", hue);
		printer.addParameter("colour", colour);
		printer.addParameter("brightness", brightness);
		printer.addParameter("contrast", contrast);
		printer.addParameter("dvr_input", dvr_input);
		printer.addParameterAsBool("virtual_input", virtual_input);
		printer.addParameter("src_type", src_type);
		printer.addParameter("src_res", src_res);
		printer.addParameter("custom_ptz_settings", custom_ptz_settings);
		printer.addParameter("ptz_capabilities", ptz_capabilities);
		printer.addParameterAsBool("ptz_configurable", ptz_configurable);
		if(presets != null)
			presets.createXML(printer);
		printer.addCloseSection("camera_profile");
	}

	/**
	 * Lists only identity and serial-link settings plus presets, not every field.
	 */
	@Override
	public String toString() {
		return "CameraProfileData: id " + input + ", name " + name + ", type " + type + ", data_bits " + data_bits
				+ ", stop_bits " + stop_bits + ", parity " + parity + ", baud " + baud_rate + ", serial " + serial_port
				+ ", address " + address + ", presets " + presets;
	}

	/**
	 * Fills each unset field of this profile from cpd and keeps fields that are already set, so
	 * this profile wins on conflicts. Example: hue 50 here and 70 in cpd stays 50, while hue -200
	 * here becomes 70. Presets are combined by CameraPresetData.merge.
	 */
	public void merge(CameraProfileData cpd) {
		if(this.input == -200) this.input = cpd.input;
		if(this.name == null) this.name = cpd.name;
		if(this.enabled == -200) this.enabled = cpd.enabled;
		if(this.ptz_enabled == -200) this.ptz_enabled = cpd.ptz_enabled;
		if(this.terminated == -200) this.terminated = cpd.terminated;
		if(this.type == null) this.type = cpd.type;
		if(this.data_bits == -200) this.data_bits = cpd.data_bits;
		if(this.stop_bits == -200) this.stop_bits = cpd.stop_bits;
		if(this.parity == null) this.parity = cpd.parity;
		if(this.baud_rate == -200) this.baud_rate = cpd.baud_rate;
		if(this.serial_port == null) this.serial_port = cpd.serial_port;
		if(this.address == -200) this.address = cpd.address;
		if(this.analog_format == null) this.analog_format = cpd.analog_format;
		if(this.hue == -200) this.hue = cpd.hue;
		if(this.colour == -200) this.colour = cpd.colour;
		if(this.brightness == -200) this.brightness = cpd.brightness;
		if(this.contrast == -200) this.contrast = cpd.contrast;
		if(this.dvr_input == -200) this.dvr_input = cpd.dvr_input;
		if(this.virtual_input == -200) this.virtual_input = cpd.virtual_input;
		if(this.src_type == null) this.src_type = cpd.src_type;
		if(this.src_res == null) this.src_res = cpd.src_res;
		if(this.custom_ptz_settings == null) this.custom_ptz_settings = cpd.custom_ptz_settings;
		if(this.ptz_capabilities == null) this.ptz_capabilities = cpd.ptz_capabilities;
		if(this.ptz_configurable == -200) this.ptz_configurable = cpd.ptz_configurable;
		presets.merge(cpd.presets);
	}
	
	/**
	 * True only when every field is still at -200 or null and presets reports empty; ipSeries is
	 * not considered.
	 */
	public boolean isEmpty() {
		return(
			this.input == -200
			&& this.name == null
			&& this.enabled == -200
			&& this.ptz_enabled == -200
			&& this.terminated == -200
			&& this.type == null
			&& this.data_bits == -200
			&& this.stop_bits == -200
			&& this.parity == null
			&& this.baud_rate == -200
			&& this.serial_port == null
			&& this.address == -200
			&& this.analog_format == null
			&& this.hue == -200
			&& this.colour == -200
			&& this.brightness == -200
			&& this.contrast == -200
			&& this.dvr_input == -200
			&& this.virtual_input == -200
			&& this.src_type == null
			&& this.src_res == null
			&& this.custom_ptz_settings == null
			&& this.ptz_capabilities == null
			&& this.ptz_configurable == -200
			&& presets.isEmpty()
		);
	}

	/**
	 * Keys profiles by input index, boxed as an Integer.
	 */
	@Override
	public Object getKey() {
			return new Integer(input);
	}

	/**
	 * Delegates to the copy constructor, so the copy gets its own presets object.
	 */
	@Override
	public CameraProfileData clone() {
		return new CameraProfileData(this);
	}

	/**
	 * getSrcType reads this flag to answer "ipcamera" when no explicit or virtual type applies.
	 */
	public void setIpSeries(final boolean ipSeries) {
		this.ipSeries = ipSeries;
	}

	/**
	 * Resolves the source type in order of precedence: an explicit src_type, then "virtual" when
	 * virtual_input is 1, then "ipcamera" when ipSeries is set, else "fixed". Example: src_type
	 * null, virtual_input 0 and ipSeries true gives "ipcamera".
	 */
	public String getSrcType() {
		if (src_type != null){
			return src_type;
		}

		if (this.virtual_input == 1){
			return "virtual";			
		}

		if (this.ipSeries){
			return "ipcamera";
		}
		
		return "fixed";
	}

	public void setSrcType(String src_type) {
		this.src_type = src_type;
	}

	/**
	 * An explicit 1 means configurable and 0 means not. When the value is unset (any negative
	 * value), only fixed sources count as configurable. Example: ptz_configurable -200 with
	 * src_type null, virtual_input 0 and ipSeries false resolves to "fixed", so the result is
	 * true; with virtual_input 1 it is false.
	 */
	public boolean getPTZConfigurable() {
		return ptz_configurable == 1 || (ptz_configurable < 0 && getSrcType().equals("fixed"));
	}

	/**
	 * Stores 1 or 0, so from then on the explicit value overrides the fallback based on source
	 * type.
	 */
	public void setPTZConfigurable(boolean ptzConfigurable) {
		this.ptz_configurable = ptzConfigurable? 1 : 0;
	}
}
