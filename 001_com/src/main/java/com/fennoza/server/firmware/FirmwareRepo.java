/*
 * Declares the operations a firmware store offers, from listing and reading stored firmware to
 * writing, removing and checking space. It also holds a static check that a package's files match
 * the checksums in its release manifest.
 */
package com.fennoza.server.firmware;

import com.fennoza.utils.firmware.FirmwareDetails;
import com.fennoza.utils.firmware.FirmwarePackage;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public interface FirmwareRepo {
	List<StoredFirmwareDescription> getFirmwareDescriptions();

	byte[] getFileFromFirmware(String firmwareName, String name);

	byte[] getChunkFromFirmware(String firmwareName, String name, int index, int size, int count);

	String getMd5FromFirmware(String firmwareName, String name);

	Set<String> getFileListFromFirmware(String firmwareName);

	/**
	 * Write a firmware update stream
	 *
	 * @param stream input stream of the update
	 * @param oemName oemName of the update to create
	 */
	Optional<String> writeFirmware(InputStream stream, String oemName) throws FileNotFoundException, IOException;
	FirmwarePackage getFirmwarePackage(String name);
	boolean firmwarePresent(String name);
	boolean exists(String firmwareId);
	String getFirmwareChanges(String firmwareId, String currentVersion, String targetVersion);
	boolean removeFirmwareFile(String name);
	boolean spaceAvailable();

	/**
	 * Walks the package's own file list, so a manifest entry with no matching file in the package
	 * is not checked here.
	 */
	static boolean validateFirmwarePackage(FirmwarePackage firmware_package, FirmwareDetails current_release) {
		// ensure that all files in the firmware pkg's file list show up with the same md5 in the manifest
		Set<String> file_list = firmware_package.getFileList();
		// A null or empty list fails, so a package with no files never validates.
		if (file_list == null || file_list.isEmpty()) {
			Slf4jLoggerManager.getSystemLogger().warn("VALIDATE FIRMWARE PACKAGE: No firmware file list found");
			return false;
		}
		for (String filename : file_list) {
			// info.xml is skipped, since its checksums are the reference being compared against.
			if ("info.xml".equals(filename)) {
				continue;
			}
			String firmwarePkgFileMD5 = firmware_package.getFirmwareMD5(filename);
			// An empty checksum from either side fails rather than being treated as a match.
			if (StringUtils.isEmpty(firmwarePkgFileMD5)) {
				Slf4jLoggerManager.getSystemLogger().warn("VALIDATE FIRMWARE PACKAGE: Required firmware not present or we " +
																  "couldn't get the md5 for some reason");
				return false;
			}
			String knownGoodFileMD5 = current_release.getFirmwareMD5(filename);
			if (StringUtils.isEmpty(knownGoodFileMD5)) {
				Slf4jLoggerManager.getSystemLogger().warn("VALIDATE FIRMWARE PACKAGE: Could not get MD5 from info.xml file for firmware file: " + filename);
				return false;
			}
			// The comparison is an exact string match, so checksums that differ only in letter
			// case are rejected.
			if(!Objects.equals(knownGoodFileMD5, firmwarePkgFileMD5)){
				Slf4jLoggerManager.getSystemLogger().warn("VALIDATE FIRMWARE PACKAGE: Checksum in firmware file and manifest do not match");
				return false;
			}
		}
		return true;
	}
}
