/*
 * Unpacks a zip firmware package. open first checks that the archive holds both firmware.bin and
 * info.xml, then streams firmware.bin into a temporary file while counting its bytes and building
 * an MD5 digest. Later calls read either from that temp file (getFirmwareChunk) or straight from
 * the archive (getFile). So zip_filename, raw_firmware_file, firmware_size and firmware_md5 are
 * state that open sets and the other methods read. The chunk and MD5 methods expect open to have
 * returned true first, and close deletes the temp file.
 */
package com.fennoza.utils.firmware;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;

public class JuraFirmwarePackage implements FirmwarePackage {

    private Logger m_sys_log = Slf4jLoggerManager.getSystemLogger();

    /**
     * Size in bytes of the copy buffer used when streaming zip entries in loadFirmwareFile and
     * getFile.
     */
    private static final int BUF_SIZE = 64000;

    private String     zip_filename;
    private String     firmware_md5;
    /**
     * Byte count of the extracted firmware.bin, checked against the size the zip declares;
     * getFirmwareChunk trims its reads to it.
     */
    private int        firmware_size;

    /**
     * Temporary copy of firmware.bin, created by loadFirmwareFile and deleted by close or at JVM
     * exit.
     */
    private File       raw_firmware_file;

    public JuraFirmwarePackage(){}

    /**
     * Note: Not synchronized.
     *
     * @param fw_file - should be a zip file
     */
    @Override
    public boolean open(File fw_file){
        // Kept as an absolute path because every later method reopens the archive by this name.
        zip_filename = fw_file.getAbsolutePath();
        m_sys_log.info("Opening Jura firmware file: " + zip_filename);
        // Checking the entries first lets an incomplete archive fail before any temp file is
        // created.
        if(!containsCorrectFiles()){
            m_sys_log.info("Jura firmware file: " + zip_filename + " does not contain correct files.");
            return false;
        }
        if(!loadFirmwareFile("firmware.bin")){
            m_sys_log.info("Could not load firmware.bin from Jura firmware file: " + zip_filename);
            return false;
        }
        return true;
    }


    @Override
    public boolean close(){
        try{
            // File.delete reports failure through its boolean result rather than an exception, so
            // only a thrown exception, such as from a file that was never loaded, makes this
            // return false.
            raw_firmware_file.delete();
        }catch(Exception e){
            m_sys_log.warn("Problem cleaning up jura firmware files", e);
            return false;
        }
        return true;
    }


    protected boolean containsCorrectFiles(){
        boolean has_firmware = false, has_infofile = false;
        // Only the presence of the two names matters; matching ignores case, and a duplicate entry
        // just sets the flag again.
        try(ZipFile zf = new ZipFile(zip_filename)){
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                String zipEntryName = entry.getName();
                if(zipEntryName.equalsIgnoreCase("firmware.bin")){
                    has_firmware = true;
                }
                if(zipEntryName.equalsIgnoreCase("info.xml")){
                    has_infofile = true;
                }
            }
        }catch(IOException e){
            m_sys_log.warn("Error in containsCorrectFiles with zip: " + zip_filename, e);
            return false;
        }
        // Any IOException while opening or scanning the zip counts as invalid, the same as a
        // missing entry.
        return has_firmware && has_infofile;
    }

    @Override
    public boolean loadFirmwareFile(String filename){
        //extract file to temp
        try{
            raw_firmware_file = File.createTempFile("firmware", "bin");
            // Registered before extraction so the temp file is removed at JVM exit even if a later
            // step returns false.
            raw_firmware_file.deleteOnExit();
        }catch(IOException e){
            m_sys_log.warn("Error creating temp file", e);
            return false;
        }
        // Two readers over the same archive: the ZipFile looks up the declared uncompressed size
        // from the central directory, while the ZipInputStream streams the entry data in order.
        try(ZipInputStream in = new ZipInputStream(new FileInputStream(zip_filename))){
            try(ZipFile zf = new ZipFile(zip_filename)){
                try(RandomAccessFile raw_firmware = new RandomAccessFile(raw_firmware_file, "rw")){
                    ZipEntry entry = in.getNextEntry();
                    //get size
                    ZipEntry size_entry = zf.getEntry(filename);
                    if(size_entry == null){
                        m_sys_log.warn("Could not find firmware entry: " + filename + " in firmware file " + zip_filename);
                        return false;
                    }
                    // The declared size is kept to check the streamed byte count below.
                    int size = (int) size_entry.getSize();

                    // Steps forward entry by entry until the stream sits at the wanted entry,
                    // matched ignoring case; reaching the end without a match returns false.
                    while(!entry.getName().equalsIgnoreCase(filename)){
                        entry = in.getNextEntry();
                        if(entry == null){
                            m_sys_log.warn("Error - got null entry in ZIP file: " + filename);
                            return false;
                        }
                    }

                    MessageDigest md5er = MessageDigest.getInstance("MD5");
                    byte[] buf = new byte[BUF_SIZE];
                    int read = 0, len=0;
                    // Each buffer is hashed and written to the temp file in the same pass, so the
                    // digest covers exactly the bytes that were stored.
                    while((len = in.read(buf, 0, BUF_SIZE)) > 0){
                        md5er.update(buf, 0, len);
                        raw_firmware.write(buf, 0, len);
                        read += len;
                    }
                    // Example: a declared size of 200000 read as 64000+64000+64000+8000 passes;
                    // any other total fails and leaves firmware_size and firmware_md5 unchanged.
                    if(size != read){
                        m_sys_log.warn("Error - didn't read the correct number of bytes from the ZIP file");
                        return false;
                    }
                    firmware_size = size;
                    firmware_md5 = CreatePackage.createHex(md5er);
                }
            }
        }catch(Exception e){
            // Catching Exception also covers a missing MD5 algorithm, so every failure in
            // extraction is reported as false.
            m_sys_log.warn("Error in loadFirmwareFile with file: " + filename, e);
            return false;
        }
        return true;
    }

    @Override
    public byte[] getFile(String filename){
        try(ZipInputStream in = new ZipInputStream(new FileInputStream(zip_filename))){
            try(ZipFile zf = new ZipFile(zip_filename)){
                ZipEntry entry = in.getNextEntry();
                //check that the entry exists
                ZipEntry size_entry = zf.getEntry(filename);
                // The exact-name lookup must succeed before the case-insensitive scan below runs;
                // otherwise null is returned.
                if(size_entry == null){
                    m_sys_log.warn("Could not find entry: " + filename + " in firmware file " + zip_filename);
                    return null;
                }
                while(!entry.getName().equalsIgnoreCase(filename)){
                    entry = in.getNextEntry();
                    if(entry == null){
                        m_sys_log.warn("Error - got null entry in ZIP file: " + filename);
                        return null;
                    }
                }
                // The whole entry is collected in memory before it is returned.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[BUF_SIZE];
                int len = 0;
                while((len = in.read(buf, 0, BUF_SIZE)) > 0){
                    out.write(buf, 0, len);
                }
                return out.toByteArray();
            }
        }catch(IOException e){
            m_sys_log.warn("Error in getFile with file: " + filename, e);
            return null;
        }
    }

    @Override
    public byte[] getFirmwareChunk(int start, int len, String fileName, int total_size) {
        try(RandomAccessFile raw_firmware = new RandomAccessFile(raw_firmware_file, "r")){
            // Trims the last chunk at the end of the firmware: with firmware_size 100000, start
            // 96000 and len 8000, size becomes 4000.
            int size = len;
            if(start + len > firmware_size){
                size = firmware_size - start;
            }
            byte[] buf = new byte[size];
            raw_firmware.seek(start);
            // A single RandomAccessFile.read may return fewer bytes than asked, and any short read
            // gives null.
            int read = raw_firmware.read(buf, 0, size);
            if(read != size){
                m_sys_log.warn("Error in getFirmwareChunk. Did not read number of bytes that were expected.");
                return null;
            }
            return buf;
        }catch(IOException e){
            m_sys_log.warn("Error in getFirmwareChunk", e);
            return null;
        }
    }

    @Override
    public String getFirmwareMD5(String file_name){
        // Returns the digest of the loaded firmware.bin whatever name is passed; it is null until
        // loadFirmwareFile succeeds.
        return firmware_md5;
    }

    @Override
    public Set<String> getFileList(){
        // Only the firmware image is listed, even though open also requires info.xml in the
        // archive.
        return Collections.singleton("firmware.bin");
    }

}
