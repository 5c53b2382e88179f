/*
 * Reads a flat firmware container of back-to-back records. Each record is a 108-byte header (a
 * 100-byte zero-terminated name, a 4-byte big-endian length and a 4-byte big-endian CRC32)
 * followed by that many data bytes. open walks the whole file once through parseOffsets, checks
 * each record's CRC, computes its MD5, and indexes the data offset of every record that checks out
 * by name in m_file_offsets. getFile and getFirmwareChunk then reopen the container and seek
 * straight to those offsets, so loadFirmwareFile and close have nothing to do.
 */
package com.fennoza.utils.firmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class StandardFirmwarePackage implements FirmwarePackage {

    /**
     * Header layout: the name field, then the length, then the CRC, giving 108 bytes per header.
     */
    private static final int FILENAME_LENGTH = 100;
    private static final int FILE_LENGTH = 4;
    private static final int FILE_CRC = 4;
    private static final int PARSE_READ_BUFF_SIZE = 1024;

    private File m_firmware_file;

    /**
     * Index entry for one record; m_offset points at its first data byte, just past the header.
     */
    private class FirmwareDescription
    {
        String m_filename;
        int    m_length;
        long   m_crc;
        int    m_offset;
        String m_md5 = "";
    }

    /**
     * Holds only records whose data was complete and whose CRC matched; a later record with the
     * same name replaces an earlier one.
     */
    private final Map<String, FirmwareDescription> m_file_offsets;

    public StandardFirmwarePackage() {
        m_file_offsets = new HashMap<String, FirmwareDescription>();
    }

    @Override
    public synchronized boolean open(File fw_file) {
        // A null or missing file, or any exception from parsing, gives false; records indexed
        // before an exception stay in the map.
        if (fw_file != null) {
            m_firmware_file = fw_file;
            if (m_firmware_file.exists()) {
                try {
                    parseOffsets();
                    return true;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Fills exactly length bytes by looping over partial reads; returns null if the stream ends
     * first or an IOException occurs.
     */
    private byte[] readFromFile(FileInputStream input_stream, final int length) {
        byte[] res = new byte[length];
        int to_read = length;
        try {
            int read = -1;

            while (((read = input_stream.read(res, length - to_read, to_read)) != -1)
                    && (to_read > 0)) {
                to_read -= read;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return (to_read == 0 ? res : null);
    }

    private void parseOffsets() throws IOException, NoSuchAlgorithmException {
        try (FileInputStream input_stream = new FileInputStream(m_firmware_file)) {
            final int desc_read_length = FILENAME_LENGTH + FILE_LENGTH + FILE_CRC;
            int desc_read = 0;
            byte[] desc_array = new byte[desc_read_length];
            int offset = 0;
            byte[] file_contents = new byte[PARSE_READ_BUFF_SIZE];
            // Stops at end of file, or at a read that returns fewer than the 108 header bytes.
            while (((desc_read = input_stream.read(desc_array, 0, desc_read_length)) != -1)
                    && (desc_read == desc_read_length)) {
                FirmwareDescription desc = new FirmwareDescription();
                //get the null terminated filename from the raw memory
                int name_end = 0;
                // The name ends at the first zero byte in the 100-byte field; if the field has no
                // zero byte, name_end stays 0 and the name is empty.
                for (int i = 0; i < FILENAME_LENGTH; ++i) {
                    if (desc_array[i] == 0) {
                        name_end = i;
                        break;
                    }
                }
                // Decoded with the platform default charset.
                desc.m_filename = new String(desc_array, 0, name_end);
                ByteBuffer wrapper = ByteBuffer.wrap(desc_array);
                //this will be the big endian value of the int
                desc.m_length = wrapper.getInt(FILENAME_LENGTH);
                //read the bytes as an unsigned int into a long so we don't lose data
                desc.m_crc = ((long) wrapper.getInt(FILENAME_LENGTH + FILE_LENGTH)) & 0xFFFFFFFFL;
                // Offsets are tracked by arithmetic, not asked of the stream: the first record's
                // data starts at 108, and if its length is 500 the next header starts at 608 and
                // its data at 716.
                offset += desc_read_length;
                desc.m_offset = offset;
                offset += desc.m_length;
                //read the file
                MessageDigest md5er = MessageDigest.getInstance("MD5");
                CRC32 crc = new CRC32();
                int to_read = desc.m_length;
                int read = -1;
                // Reads at most 1024 bytes at a time and never past the record, so the stream ends
                // at the next header even though the data is only hashed, not kept.
                while (((read = input_stream.read(file_contents, 0, Math.min(PARSE_READ_BUFF_SIZE, to_read))) != -1)
                        && (to_read > 0)) {
                    to_read -= read;
                    crc.update(file_contents, 0, read);
                    md5er.update(file_contents, 0, read);
                }
                // m_crc is masked to an unsigned value so it can equal CRC32.getValue, which is
                // never negative (header bytes FF FF FF FF become 4294967295). A CRC mismatch
                // drops just this record, and parsing goes on with the next header because its
                // data was already consumed.
                if ((to_read == 0)
                        && (crc.getValue() == desc.m_crc)) {
                    desc.m_md5 = CreatePackage.createHex(md5er);
                    if (desc.m_md5 != null) {
                        m_file_offsets.put(desc.m_filename, desc);
                    }
                }
            }
        }
    }

    @Override
    public synchronized boolean close() {
        return true;
    }
    
    @Override
    public boolean loadFirmwareFile(final String filename) {
        return true;
    }

    @Override
    public synchronized byte[] getFile(final String filename) {
        try (FileInputStream input_stream = new FileInputStream(m_firmware_file)) {
            if (m_file_offsets.containsKey(filename)) {
                FirmwareDescription desc = m_file_offsets.get(filename);
                // Moving the stream's channel position moves the FileInputStream itself, so the
                // next read starts at the record's first data byte.
                input_stream.getChannel().position(desc.m_offset);
                return readFromFile(input_stream, desc.m_length);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public synchronized String getFirmwareMD5(final String file_name) {
        // Unknown names, including records dropped by the CRC check, give an empty string rather
        // than null.
        if (m_file_offsets.containsKey(file_name)) {
            return m_file_offsets.get(file_name).m_md5;
        }
        return "";
    }

    @Override
    public synchronized byte[] getFirmwareChunk(final int start, final int len, final String file_name, final int total_size) {
        if (m_file_offsets.containsKey(file_name)) {
            FirmwareDescription desc = m_file_offsets.get(file_name);
            try (FileInputStream input_stream = new FileInputStream(m_firmware_file)) {
                // start counts from the first data byte of the named file. A chunk is trimmed at
                // the end of the named file, and a start at or past that end gives null.
                if (start >= desc.m_length)
                    return null;
                input_stream.getChannel().position(desc.m_offset + start);
                // Example: for a 500-byte record, start 400 and len 256 read 100 bytes.
                return readFromFile(input_stream, Math.min(len, desc.m_length - start));
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public Set<String> getFileList() {
        // Names of the indexed records only, in HashMap order.
        return m_file_offsets.keySet();
    }

}
