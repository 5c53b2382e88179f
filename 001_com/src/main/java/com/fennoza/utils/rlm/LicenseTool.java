/*
 * Keeps a primary and an optional backup license content, loading each from a license file and
 * writing it back out through RLMLicense. Loading reads the whole text and hands it to RLMLicense
 * only when it starts with "HOST". The setters accept new content only when validate passes, and
 * the two LicenseDelta values are stored for callers without being computed here.
 */
package com.fennoza.utils.rlm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;

public class LicenseTool {

    private LicenseContent m_keyInfo;
    private LicenseContent m_backupKeyInfo;
    private LicenseDelta m_backupServerDelta;
    private LicenseDelta m_primaryServerDelta;

    /**
     * Both contents start as empty objects rather than null; the two deltas start null.
     */
    public LicenseTool() {
        m_keyInfo = new LicenseContent();
        m_backupKeyInfo = new LicenseContent();
    }

    public LicenseContent readKey(File licenseFile) throws Exception {
        // Replaces the primary even when read returns null for text that does not start with
        // "HOST".
        m_keyInfo = read(licenseFile);
        return m_keyInfo;
    }

    public LicenseContent readBackupKey(File backupLicenseFile) throws Exception {
        // A null file clears the backup, matching setBackupKeyInfo, where null means no backup.
        if (backupLicenseFile == null) {
            m_backupKeyInfo = null;
        }
        else {
            m_backupKeyInfo = read(backupLicenseFile);
        }
        return m_backupKeyInfo;
    }

    private LicenseContent read(File file) throws Exception {
        // FileReader opens the file here, before the error wrapping in read(Reader), so a missing
        // file surfaces as its own FileNotFoundException; it decodes with the platform default
        // charset.
        return read(new FileReader(file));
    }

    public LicenseContent read(Reader reader) throws Exception {
        String content = "";

        try {
            String line = "";
            // Closing the BufferedReader also closes the caller's reader. Each line is
            // re-terminated with a newline, so CRLF input is normalised and the last line ends in
            // a newline even if the file did not.
            try (BufferedReader br = new BufferedReader(reader)) {
                while ((line = br.readLine()) != null) {
                    content += line + "\n";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception("An error occurred while reading the license file.");
        }

        LicenseContent keyInfo = null;

        try {
            // Text that does not start with "HOST", including an empty file, yields null rather
            // than an error.
            if (content.startsWith("HOST")) {
                keyInfo = readRLMLicense(content);
            }

            return keyInfo;
        } catch (Exception ex) {
            throw new Exception("The license file is invalid.", ex);
        }
    }

    private LicenseContent readRLMLicense(String key) throws Exception {
        RLMLicense rlmKey = new RLMLicense(key);
        return rlmKey.getLicenseContent();
    }

    public boolean saveKey(File f) throws Exception {
        RLMLicense rlmKey = new RLMLicense(m_keyInfo);
        return rlmKey.generateKey(f);
    }

    public boolean saveBackupKey(File f) throws Exception {
        RLMLicense rlmKey = new RLMLicense(m_backupKeyInfo);
        return rlmKey.generateKey(f);
    }

    /**
     * keyInfo must be non-null; invalid content is rejected and the previous primary kept.
     */
    public boolean setKeyInfo(LicenseContent keyInfo) {
        if (keyInfo.validate()) {
            m_keyInfo = keyInfo;
            return true;
        }
        return false;
    }

    public boolean setBackupKeyInfo(LicenseContent backupKeyInfo) {
        if (backupKeyInfo == null) {
            m_backupKeyInfo = null; // valid
            return true;
        } else if (backupKeyInfo.validate()) { // not null
            m_backupKeyInfo = backupKeyInfo;
            return true;
        } else {
            return false;
        }
    }

    public LicenseContent getKeyInfo() {
        return m_keyInfo;
    }

    public LicenseContent getBackupKeyInfo() {
        return m_backupKeyInfo;
    }

    public void setBackupServerDelta(LicenseDelta backupServerDelta) {
        this.m_backupServerDelta = backupServerDelta;
    }

    public LicenseDelta getBackupServerDelta() {
        return m_backupServerDelta;
    }

    public void setPrimaryServerDelta(LicenseDelta primaryServerDelta) {
        this.m_primaryServerDelta = primaryServerDelta;
    }

    public LicenseDelta getPrimaryServerDelta() {
        return m_primaryServerDelta;
    }
}
