package com.fennoza.utils.firmware;

import java.io.File;
import java.util.Set;

/**
 * A firmware package whose files can be loaded and read in chunks.
 */
public interface FirmwarePackage {

	/**
	 * Success is reported through boolean results, and no method declares checked exceptions.
	 */
	boolean open(File firmware_file);
	boolean close();
	boolean loadFirmwareFile(String fw_filename);
	byte[] getFile(String filename);
	
	String getFirmwareMD5(String fw_filename);
	byte[] getFirmwareChunk(int chunk_number, int chunk_size, String fw_filename, int image_offset);
	Set<String> getFileList();
}
