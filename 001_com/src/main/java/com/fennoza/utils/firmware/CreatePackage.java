/*
 * Builds firmware package files in one of two layouts and offers file size and digest helpers. The
 * flat layout writes the info file and then each map entry as a record: a 100-byte zero-padded
 * Latin-1 name, a 4-byte length, a 4-byte CRC-32 and the raw bytes. The zip layout stores the info
 * file as "info.xml" and then each map entry under its key, at best compression. In both layouts,
 * map iteration order decides the order of the records after the info file. The checksum helpers
 * feed a file or array through MessageDigest, and createHex turns the digest into text with
 * Base64Encoder.
 */
package com.fennoza.utils.firmware;

import com.fennoza.utils.number.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CreatePackage {

	public CreatePackage() {
	}

	/**
	 * Reads the file twice, once for the CRC and once for the content, so the file must not change
	 * between the two passes. For the name "info.xml", bytes 0..7 hold the name and bytes 8..99
	 * stay zero, so 108 header bytes come before the content.
	 */
	private static void writeFile(DataOutputStream out, String name, File file) throws IOException {
		if (!file.exists() || !file.isFile()) {
			throw new IOException("Expected to read from an existing file: " + file.getAbsolutePath());
		}
		byte[] filename = new byte[100];
		Arrays.fill(filename, (byte) 0);

		Charset latin1Charset = Charset.forName("ISO-8859-1");

		// Latin-1 encodes each char as one byte, so the char count equals the number of encoded
		// bytes to copy.
		System.arraycopy(latin1Charset.encode(name).array(), 0, filename, 0, name.length());
		out.write(filename, 0, filename.length);
		// DataOutputStream.writeInt writes 4 bytes, high byte first, as does the CRC below.
		out.writeInt((int) file.length());
		// CRC32.getValue holds an unsigned 32-bit value in a long, and the int cast keeps exactly
		// those 32 bits.
		out.writeInt(calcCRC(file));

		writeContent(out, file);
		out.flush();
		System.out.println("\nFinished writing");
	}

	/**
	 * Copies in blocks of up to 4096 bytes and prints one dot per block as progress.
	 */
	private static void writeContent(DataOutputStream out, File file) throws IOException {
		byte[] buf = new byte[4096];
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				System.out.print(".");
			}
		}
	}

	/**
	 * Computes CRC-32 over the whole file, streaming it in blocks of up to 4096 bytes.
	 */
	private static int calcCRC(File file) throws IOException {
		byte[] buf = new byte[4096];
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			CRC32 crc_calc = new CRC32();
			int len;
			while ((len = in.read(buf)) > 0) {
				crc_calc.update(buf, 0, len);
			}
			return (int) crc_calc.getValue();
		}
	}
	/**
	 * The info record's name is the info_file path string as passed, not a fixed name. On
	 * IOException it prints the message and returns false, and a partly written output file is
	 * left behind.
	 */
	public static boolean createStandardFirmwarePackage(String out_filename,
														String info_file,
														Map<String,File> firmware_files) {
		System.out.println("Writing out fw package to:" + out_filename);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(out_filename))) {
			File info_fp = new File(info_file);
			System.out.println("Writing out info file from:" + info_fp.getAbsolutePath());
			writeFile(out, info_file, info_fp);
			for(Map.Entry<String, File> entry: firmware_files.entrySet()) {
				System.out.println("Writing out fw bin file from:" + entry.getKey()+"="+entry.getValue());
				writeFile(out, entry.getKey(), entry.getValue());
			}
			out.flush();
			out.close();
		} catch(IOException e) {
			System.out.println("Error in CreateFirmwarePackage: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Unlike the flat layout, the info file is always stored under the entry name "info.xml",
	 * whatever its path. Failures print a stack trace and return false.
	 */
	public static boolean createJuraFirmwarePackage(String out_filename, String info_file, Map<String, File> files) {
		byte[] buf = new byte[4096];

		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(out_filename))) {
			out.setLevel(Deflater.BEST_COMPRESSION);
			{
				// Write the file list
				writeFileToZip(buf, out, "info.xml", new File(info_file));
				for (Map.Entry<String, File> in_file : files.entrySet()) {
					writeFileToZip(buf, out, in_file.getKey(), in_file.getValue());
				}
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The caller's buffer is reused for every entry, and the key becomes the zip entry name as
	 * given.
	 */
	private static void writeFileToZip(byte[] buf, ZipOutputStream out, String key, File file) throws IOException {
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			ZipEntry entry = new ZipEntry(key);
			out.putNextEntry(entry);
			int len;
			{
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			// Closing the entry before the next putNextEntry finishes its compressed data.
			out.closeEntry();
		}
	}

	/**
	 * Any exception yields -1. For a missing file, File.length gives 0 rather than an exception.
	 */
	public static int fileSize(String filename) {
		try {
			File in_file = new File(filename);
			return fileSize(in_file);
		} catch(Exception e) {
			return -1;
		}
	}

	public static int fileSize(File in_file) {
		return (int) in_file.length();
	}

	/**
	 * Returns the MD5 of the whole array, or null if anything throws.
	 */
	public static String checksum(byte[] file) {
		try {
			MessageDigest md5er = MessageDigest.getInstance("MD5");
			md5er.update(file, 0, file.length);
			return createHex(md5er);
		} catch(Exception e) {
			return null;
		}
	}
	
	public static String checksum(String filename) {
		try {
			File in_file = new File(filename);
			return checksum(in_file);
		} catch(Exception e) {
			return null;
		}
	}

	public static String checksum(File file) {
		return checksum("MD5", file);
	}
	
	/**
	 * Reads the file in 8192-byte blocks until read returns -1. An unknown algorithm name or a
	 * read error yields null.
	 */
	public static String checksum(String algo, File file) {
		try {
			InputStream fin = new FileInputStream(file);
			MessageDigest md = MessageDigest.getInstance(algo);

			byte[] buffer = new byte[8192];
			int read;

			do {
				read = fin.read(buffer);
				if (read > 0) {
					md.update(buffer, 0, read);
				}
			} while (read != -1);

			fin.close();

			return createHex(md);
		} catch(Exception e) {
		    return null;
		}
	}

	/**
	 * MessageDigest.digest also resets md, so each digest can be encoded only once.
	 */
	public static String createHex(MessageDigest md) {
		byte raw[]= md.digest();
		if (raw == null) {
		    return null;
		}
		final Base64Encoder enc = new Base64Encoder();
		return enc.encode(raw);
	}
}
