/*
 * Shared helpers for the archive settings resource. One part fits an encoder's camera profile list
 * to the number of inputs an archive has, with an optional leading view-all profile. The other
 * part checks archive settings sent by a client against the supported manufacturers, models,
 * serial ports and interfaces. Every check returns false at the first rule that fails.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.rest.model.archive.ArchiveInfo;
import com.fennoza.server.webservices.rest.model.archive.EncoderArchiveSettingsInfo;

import java.util.LinkedList;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class EncoderArchiveSettingsUtils {
	public static EncoderSettings getEncoderSettingsForArchive(EncoderArchiveSettingsInfo archiveSettings, EncoderSettings encoderSettings, EncoderCapabilities encoderCapabilities) {
		// The input count is the length of the encoder's video input array, or 0 when the
		// capabilities list none.
		int viewInputCount = encoderCapabilities.getVideoInputs().map(JSONArray::length).orElse(0);
		
		return getEncoderSettingsForArchive(archiveSettings, encoderSettings, viewInputCount);
	}
	
	/**
	 * Changes encoderSettings.camera_profiles in place and returns a new EncoderSettings holding
	 * only that list. Example: the archive has 4 inputs and canViewAllInputs, and the list is
	 * [-1,0,1,2,3,4,5]. Removing -1 leaves six items, trimming leaves [0,1,2,3], and adding -1 in
	 * front gives five items.
	 */
	private static EncoderSettings getEncoderSettingsForArchive(EncoderArchiveSettingsInfo archiveSettings, EncoderSettings encoderSettings, int viewInputs) {
		EncoderSettings encoderArchiveSettings = new EncoderSettings();
		
		LinkedList<CameraProfileData> cameraProfiles = encoderSettings.camera_profiles;
		
		ArchiveInfo archiveInfo = SupportedExternalArchivesUtils.getArchiveDetails(archiveSettings.manufacturer, archiveSettings.model);
		
		boolean allInputs = archiveInfo != null && archiveInfo.canViewAllInputs;
		
		// Remove the existing view-all (-1) profile; it is added back in front below when supported
		for (CameraProfileData profile : cameraProfiles) {
			if (profile.input == -1) {
				cameraProfiles.remove(profile);
				break;
			}
		}
		
		// An unknown archive keeps the encoder's own input count.
		int inputs = archiveInfo != null ? archiveInfo.numInputs : viewInputs;
		// if there are less units in the encoder than the switcher, some will need to be added, and ditto the opposite
		while (inputs < cameraProfiles.size()) {
			cameraProfiles.removeLast();
		}
		
		// add profiles for the missing inputs
		while (inputs > cameraProfiles.size()) {
			CameraProfileData newProfile = new CameraProfileData();
			// Example: growing a list of 2 to 4 adds profiles for inputs 2 and 3.
			newProfile.input = cameraProfiles.size(); // input matches its position in the list
			newProfile.ptz_enabled = 0;
			newProfile.enabled = 1;
			cameraProfiles.addLast(newProfile);
		}
		
		// finally, add the -1 profile as the first
		if (allInputs) {
			CameraProfileData newProfile = new CameraProfileData();
			newProfile.input = -1;
			newProfile.ptz_enabled = 0;
			newProfile.enabled = 1;
			
			cameraProfiles.addFirst(newProfile);
		}
		
		encoderArchiveSettings.camera_profiles = cameraProfiles;
		
		return encoderArchiveSettings;
	}
	
	/**
	 * Returns false for null options and true for empty options. A null or empty value also
	 * passes. Otherwise the value must exactly equal one of the ";"-separated options: with
	 * "RS232;RS422", "RS232" passes and "rs232" fails.
	 */
	public static boolean validateString(String value, String validOptions) {
		if (validOptions == null) {
			return false;
		}
		
		if (validOptions.isEmpty()) {
			return true;
		}
		
		String[] options = validOptions.split(";");
		
		if (value == null) {
			// default value
			value = "";
		}
		
		if (value.isEmpty()) {
			return true;
		}
		
		final int count = options.length;
		
		// Reached when the options are only separators, e.g. ";" splits into a zero-length array.
		if (count == 0) {
			return false;
		}
		
		for (int io=0; io<count; ++io) {
			if (options[io].equals(value)) {
				return true;
			}
		}

		return false;
	}
	
	public static boolean validateIpAddress(String address) {
		if (address == null || address.isEmpty()) {
			// not checking if required field was in fact defined (empty address)
			return true;
		}

		String regex = null;
		
		if (address.contains(":")) {
			regex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + //1-3 digit number from 0-255
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5]):" +
					"\\d+$";
		} else {
			regex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		}
		
		return Pattern.matches(regex, address);
	}

	/**
	 * The checks run in order and return false at the first failure. A LAN-only archive needs an
	 * IP address, an "RS232;RS422" archive needs a serial port, and any other interface string
	 * needs neither.
	 */
	public static boolean validate(EncoderArchiveSettingsInfo archive) {
		boolean ret = true;
		
		ret = validateString(archive.manufacturer, SupportedExternalArchivesUtils.getValidManufacturers());
		if (ret == false)
			return false; 
		
		ret = validateString(archive.model, SupportedExternalArchivesUtils.getValidModels(archive.manufacturer));
		if (ret == false)
			return false; 
		
		ret = validateString(archive.serial, "RS232;RS422");
		if (ret == false)
			return false; 
		
		ret = validateIpAddress(archive.ipAddress);
		if (ret == false)
			return false; 
		
		String validModels = SupportedExternalArchivesUtils.getValidModels(archive.manufacturer);
		if (!validModels.contains(archive.model)) {
			return false;
		}
		
		ArchiveInfo archiveInfo = SupportedExternalArchivesUtils.getArchiveDetails(archive.manufacturer, archive.model);
		if (archiveInfo == null) {
			return false;
		}
		
		if (archiveInfo.interfaces.equals("LAN")) {
			// Should always have an IP address
			if (archive.ipAddress == null || archive.ipAddress.isEmpty()) {
				return false;
			}
		} else if(archiveInfo.interfaces.equals("RS232;RS422")) {
			if (archive.serial == null || archive.serial.isEmpty()) {
				return false;
			}
		}
		
		// Enhanced LAN integration needs an address only when the archive offers it and the client
		// turned it on.
		if (archiveInfo.hasEnhancedLanIntegration) {
			if (archive.enhancedLanIntegrationEnabled) {
				// LAN integration requires an IP Address
				if (archive.ipAddress == null || archive.ipAddress.isEmpty()) {
					return false;
				}
			}
		}
		
		return ret;
	}

}
