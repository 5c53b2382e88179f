/*
 * Holds one release's metadata, either filled in by InfoFileInput from info.xml or built from real
 * files through addFile. Per-file MD5, SHA-256 and size are kept in file_info, keyed by file name.
 * Each per-file setter creates the entry on first use, so these fields can arrive in any order.
 * The per-file getters return null, or -200 for size, when nothing is recorded. Version handling
 * keeps two values: the version as parsed, and a comparison version that InfoFileInput may lower
 * for no-crypto builds.
 */
package com.fennoza.utils.firmware;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class FirmwareDetails {
	/**
	 * The fields stay null until set. Boxing size lets "no size recorded" differ from a size of 0.
	 */
	private static class FileInfo {
		String sha256;
		String md5;
		Integer size;
	}

	// Default firmware file name
	public static final String FIRMWARE_FILENAME = "firmware.bin";
	// The info.xml file name inside a package
	public static final String INFO_FILENAME = "info.xml";
	// Value of 'kind' field inside info.xml for 'Jura' firmware
	public static final String KIND_JURA_FIRMWARE = "MK4";
	// Value of 'kind' field inside info.xml for Skye firmware
	public static final String KIND_SKYE_FIRMWARE = "SKYE";

	/**
	 * Keeps -200 until set. InfoFileInput may store here a version lowered by 80, while
	 * raw_software_version keeps the parsed number.
	 */
	private int firmware_version = -200;
	/**
	 * HashMap gives no key order, so getFileList iterates in an unspecified order.
	 */
	private HashMap<String, FileInfo> file_info = new HashMap<>();
	private String firmware_release;
	private String release_date;
	private String build;
	private String firmware_kind;
	private int raw_software_version;
	private List<String> new_features;
	private List<String> bug_fixes;
	private List<SupportedHardware> supported_hardware;
	/**
	 * Read by isNoCrypto and set by InfoFileInput from no_crypto or from the version.
	 */
	private boolean noCrypto;
	private boolean signed;
	private boolean no_crypto;
	
	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public void setRawSoftwareVersion(int raw_software_version) {
		this.raw_software_version = raw_software_version;
	}

	public int getRawSoftwareVersion() {
		return raw_software_version;
	}

	public int getSoftwareVersion() {
		return firmware_version;
	}

	/**
	 * Pads a five-digit version to six digits, then reads two digits at a time. Integer.valueOf
	 * drops leading zeros, and dots follow the first two pairs. For example, 120345 gives "12",
	 * "03" and "45", which become "12.3.45", and 10203 becomes "010203", which gives "1.2.3".
	 */
	public String getPrettySoftwareVersion() {
		String charArray = Integer.toString(getSoftwareVersion());
		StringBuilder result = new StringBuilder();
		if (charArray.length() == 5) {
			charArray = "0" + charArray;
		}
		for (int i = 0; i + 1 < charArray.length(); i += 2) {
			Integer nextValue = Integer
					.valueOf(charArray.substring(i, i + 1) + charArray.substring(i + 1, i + 2));
			result.append(nextValue);
			if (i == 0 || i == 2) {
				result.append(".");
			}
		}
		return result.toString();
	}

	public void setSoftwareVersion(int software_build) {
		this.firmware_version = software_build;
	}

	public String getFirmwareRelease() {
		return firmware_release;
	}

	public void setFirmwareRelease(String software_version) {
		this.firmware_release = software_version;
	}

	public String getFirmwareKind() {
		return firmware_kind;
	}

	public void setFirmwareKind(String firmware_kind) {
		this.firmware_kind = firmware_kind;
	}

	public String getFirmwareMD5(String filename) {
		FileInfo fi = file_info.get(filename);
		return fi != null? fi.md5 : null;
	}

	public void setFirmwareMD5(String filename, String firmware_md5) {
		FileInfo fi = createOrGetFileInfo(filename);
		fi.md5 = firmware_md5;
	}

	public String getFirmwareSHA256(String filename) {
		FileInfo fi = file_info.get(filename);
		return fi != null? fi.sha256 : null;
	}

	public void setFirmwareSHA256(String filename, String firmware_sha256) {
		FileInfo fi = createOrGetFileInfo(filename);
		fi.sha256 = firmware_sha256;
	}

	/**
	 * Returns -200 when the file has no entry or its size was never set.
	 */
	public int getFirmwareSize(String filename) {
		FileInfo fi = file_info.get(filename);
		if (fi != null && fi.size != null) {
			return fi.size;
		}
		return -200;
	}

	public void setFirmwareSize(String filename, int firmware_size) {
		FileInfo fi = createOrGetFileInfo(filename);
		fi.size = firmware_size;
	}

	private FileInfo createOrGetFileInfo(String filename) {
		// Creates and stores an empty FileInfo on first access, so later setters update the same
		// object.
		return file_info.computeIfAbsent(filename, aFilename -> new FileInfo());
	}

	public String getReleaseDate() {
		return release_date;
	}

	public void setReleaseDate(String release_date) {
		this.release_date = release_date;
	}

	/**
	 * DateFormat.getDateInstance uses the JVM's default locale and style, so the stored text
	 * depends on where the code runs.
	 */
	public void setReleaseDate(Date release_date) {
		this.release_date = DateFormat.getDateInstance().format(release_date);
	}

	public List<String> getNewFeatures() {
		return new_features;
	}

	public void setNewFeatures(List<String> new_features) {
		this.new_features = new_features;
	}

	public List<String> getBugFixes() {
		return bug_fixes;
	}

	public void setBugFixes(List<String> bug_fixes) {
		this.bug_fixes = bug_fixes;
	}

	public List<SupportedHardware> getSupportedHardware() {
		return supported_hardware;
	}

	public void setSupportedHardware(List<SupportedHardware> supportedHardware) {
		this.supported_hardware = supportedHardware;
	}
	
	/**
	 * Runs CRC-32 over bytes[offset, offset+len) and then over the bytes of the stored MD5 text
	 * for that file. Returns 0 when no MD5 is recorded.
	 */
	public long calcCRC32(String filename, byte[] bytes, int offset, int len) {
		FileInfo fi = file_info.get(filename);
		String md5 = fi!=null ? fi.md5 : null;
		if (md5!=null) {
		    Checksum checksumEngine = new CRC32();
		    checksumEngine.update(bytes, offset, len);
		    checksumEngine.update(md5.getBytes(), 0, md5.length());
		    return checksumEngine.getValue();
		} else {
			return 0;
		}
	}

	public void setSigned(boolean signed) {
	    this.signed = signed;
	}

	public boolean isSigned() {
	    return signed;
	}
	
	public boolean isNoCrypto() {
	    return noCrypto;
	}

	public void setNoCrypto(boolean noCrypto) {
	    this.noCrypto = noCrypto;
	}

	public boolean isJuraFirmware() {
		return KIND_JURA_FIRMWARE.equals(firmware_kind);
	}

	public boolean isSkyeFirmware() {
		return KIND_SKYE_FIRMWARE.equals(firmware_kind);
	}

	/**
	 * Returns HashMap's live key view, so removing a name from it also removes that file's entry.
	 */
	public Set<String> getFileList() {
		return file_info.keySet();
	}

	/**
	 * Updates the info details to include file size, md5, etc.
	 */
	public void addFile(String imageName, File file) {
		FileInfo fi = new FileInfo();
		fi.sha256 = CreatePackage.checksum("SHA-256", file);
		fi.md5 = CreatePackage.checksum("MD5", file);
		fi.size = CreatePackage.fileSize(file);
		file_info.put(imageName, fi);
	}
}
