/*
 * Holds the decoded contents of one license: a hardware signature string, a sales reference,
 * issue, expiry and maintenance dates, a count and a signature string per product, and server and
 * crypto flags. A new instance starts with empty strings, zero counts and no dates. setDefaults
 * instead fills in a default license stamped with the current time and marks it as coming from
 * defaults, a mark LicenseDelta reads. LicenseTool accepts content only after validate passes, and
 * toBackup copies the whole content under another hardware signature.
 */
package com.fennoza.utils.rlm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public final class LicenseContent implements Cloneable {
    // tato trida udrzuje obsah licencniho souboru

    private String m_hw_sig;
    private String m_sales_reference_number;
    /**
     * Issue time as epoch milliseconds, unlike the expiry and maintenance dates, which are Date
     * objects; it is 0 after construction.
     */
    private long m_issued_date;
    /**
     * A null expiry makes isPermanent true; validate accepts a null expiry only when the server
     * license flag is set.
     */
    private Date m_expiry_date;
    private Date m_maint_ends_date;
    private boolean m_valid_server_license;
    /**
     * Per-product signature strings; the constructor sets none of them, so each stays null until
     * its setter runs.
     */
    private String sigEdgeVisSpecialist;
    private String sigEdgeVisLiteEncoders;
    private String
        sigEdgeVisEnhancedEncoders;
    private String sigEdgeVisEnterpriseEncoders;
    private String sigEdgeVisSafeZoneEncoders;
    private String sigEdgeVisExternalCameras;
    private String sigEdgeVisEdgeRecorders;
    private String sigEdgeVisMobileEncoders;
    private String sigSwViewers;
    private String sigEdgeVisServer;
    /**
     * Licensed quantity per product; validate rejects negatives in every count except the external
     * camera and edge recorder ones.
     */
    private int edgeVisSpecialist;
    private int edgeVisLiteEncoders;
    private int edgeVisEnhancedEncoders;
    private int edgeVisEnterpriseEncoders;
    private int edgeVisSafeZoneEncoders;
    private int edgeVisExternalCameras;
    private int edgeVisEdgeRecorders;
    private int edgeVisMobileEncoders;
    private int m_sw_viewers;
    /**
     * Starts true, and unlike the other flags the constructor does not reset it.
     */
    private boolean edgeVisServer = true;
    /**
     * Set only by setDefaults; LicenseDelta checks it to decide whether to subtract the default
     * counts from a previous license.
     */
    private boolean m_fromDefaults;
    /**
     * Default counts used by setDefaults and subtracted by LicenseDelta; every one of them is 0.
     */
    public static final int DefaultHWEncoders = 0;
    public static final int DefaultEdgeVisSpecialist = 0;
    public static final int DefaultEdgeVisLiteEncoders = 0;
    public static final int DefaultEdgeVisEnhancedEncoders = 0;
    public static final int DefaultEdgeVisEnterpriseEncoders = 0;
    public static final int DefaultEdgeVisSafeZoneEncoders = 0;
    public static final int DefaultEdgeVisExternalCameras = 0;
    public static final int DefaultEdgeVisEdgeRecorders = 0;
    public static final int DefaultEdgeVisMobileEncoders = 0;
    public static final int DefaultSWViewers = 0;
    private boolean m_no_crypto;

    /**
     * Both strings start empty rather than null, so validate can run on a fresh instance; it fails
     * until a hardware signature and either an expiry date or the server flag are supplied.
     */
    public LicenseContent() {
        m_hw_sig = "";
        m_sales_reference_number = "";
        m_issued_date = 0;
        m_expiry_date = null;
        m_maint_ends_date = null;
        m_no_crypto = false;
        m_valid_server_license = false;
        edgeVisSpecialist = 0;
        edgeVisLiteEncoders = 0;
        edgeVisEnhancedEncoders = 0;
        edgeVisEnterpriseEncoders = 0;
        edgeVisSafeZoneEncoders = 0;
        edgeVisExternalCameras = 0;
        edgeVisEdgeRecorders = 0;
        edgeVisMobileEncoders = 0;
        m_sw_viewers = 0;
    }

    /**
     * Overwrites the counts and the issue and maintenance dates, but leaves the hardware
     * signature, sales reference, expiry date and other flags as they were.
     */
    public void setDefaults(){
        // base licenses
        edgeVisSpecialist = DefaultEdgeVisSpecialist;
        edgeVisLiteEncoders = DefaultEdgeVisLiteEncoders;
        edgeVisEnhancedEncoders = DefaultEdgeVisEnhancedEncoders;
        edgeVisEnterpriseEncoders = DefaultEdgeVisEnterpriseEncoders;
        edgeVisSafeZoneEncoders = DefaultEdgeVisSafeZoneEncoders;
        edgeVisExternalCameras = DefaultEdgeVisExternalCameras;
        edgeVisEdgeRecorders = DefaultEdgeVisEdgeRecorders;
        edgeVisMobileEncoders = DefaultEdgeVisMobileEncoders;
        m_sw_viewers = DefaultSWViewers;

        // issued now, maintenance for one year
        Calendar c = Calendar.getInstance( TimeZone.getTimeZone("UTC"));
        setIssuedDate(c.getTime().getTime());
        // Calendar.add keeps the day of month where it can and clamps to the last valid day
        // otherwise, so a leap day moves to the 28th.
        c.add(Calendar.YEAR, 1);
        setMaintenanceEndsDate(c.getTime());
        setPermanent(true);
        m_fromDefaults = true;
    }

    public String getHWSig() {
        return m_hw_sig;
    }

    /**
     * Replaces the whole list built by addHWSig; the declared Exception forces callers such as
     * toBackup to catch it.
     */
    public void setHWSig(String id) throws Exception {
        m_hw_sig = id;
    }

    /**
     * Builds a comma-separated list: starting from "A", adding "B" gives "A, B"; a null or empty
     * current value is replaced rather than prefixed with a separator.
     */
    public void addHWSig(String id) throws Exception {
        if (m_hw_sig != null && !m_hw_sig.isEmpty()) {
            m_hw_sig += ", " + id;
        } else {
            m_hw_sig = id;
        }
    }

    public String getSalesReferenceNumber() {
        return m_sales_reference_number;
    }

    public void setSalesReferenceNumber(String id) {
        m_sales_reference_number = id;
    }

    /**
     * Takes epoch milliseconds, the same form setDefaults stores.
     */
    public void setIssuedDate(long t) {
        m_issued_date = t;
    }

    public long getIssuedDate() {
        return m_issued_date;
    }

    public void setMaintenanceEndsDate(Date t) {
        m_maint_ends_date = t;
    }

    public Date getMaintenanceEndsDate() {
        return m_maint_ends_date;
    }

    public void setExpiryDate(Date t) {
        m_expiry_date = t;
    }

    public Date getExpiryDate() {
        return m_expiry_date;
    }

    public void setPermanent(boolean permanent) {
        if (!permanent) {
            m_expiry_date = null;
        }
    }

    /**
     * A license counts as permanent exactly when it has no expiry date.
     */
    public boolean isPermanent() {
        return m_expiry_date == null;
    }

    public boolean isValidServerLicense() {
        return m_valid_server_license;
    }

    public void setIsValidServerLicense(boolean is){
        m_valid_server_license = is;
    }

    public int getSoftViewers() {
        return m_sw_viewers;
    }

    public void setSoftViewers(int v) {
        m_sw_viewers = v;
    }

    public int getEdgeVisLiteEncoders() {
        return edgeVisLiteEncoders;
    }


    public void setEdgeVisLiteEncoders(int edgeVisLiteEncoders) {
        this.edgeVisLiteEncoders = edgeVisLiteEncoders;
    }

    public int getEdgeVisEnterpriseEncoders() {
        return edgeVisEnterpriseEncoders;
    }


    public void setEdgeVisEnterpriseEncoders(int edgeVisEnterpriseEncoders) {
        this.edgeVisEnterpriseEncoders = edgeVisEnterpriseEncoders;
    }

    public void setEdgeVisSafeZoneEncoders(int edgeVisSafeZoneEncoders) {
        this.edgeVisSafeZoneEncoders = edgeVisSafeZoneEncoders;
    }

    public String getSigEdgeVisExternalCameras() {
        return sigEdgeVisExternalCameras;
    }

    public void setSigEdgeVisExternalCameras(String sigEdgeVisExternalCameras) {
        this.sigEdgeVisExternalCameras = sigEdgeVisExternalCameras;
    }

    public String getSigEdgeVisEdgeRecorders() {
        return sigEdgeVisEdgeRecorders;
    }

    public void setSigEdgeVisEdgeRecorders(String sigEdgeVisEdgeRecorders) {
        this.sigEdgeVisEdgeRecorders = sigEdgeVisEdgeRecorders;
    }

    public int getEdgeVisSafeZoneEncoders() {
        return edgeVisSafeZoneEncoders;
    }

    public int getEdgeVisEdgeRecorders() {
        return edgeVisEdgeRecorders;
    }

    public void setEdgeVisEdgeRecorders(int edgeVisEdgeRecorders) {
        this.edgeVisEdgeRecorders = edgeVisEdgeRecorders;
    }

    public int getEdgeVisExternalCameras() {
        return edgeVisExternalCameras;
    }

    public void setEdgeVisExternalCameras(int edgeVisExternalCameras) {
        this.edgeVisExternalCameras = edgeVisExternalCameras;
    }

    public int getEdgeVisSpecialist() {
        return edgeVisSpecialist;
    }

    public void setEdgeVisSpecialist(int edgeVisSpecialist) {
        this.edgeVisSpecialist = edgeVisSpecialist;
    }

    public int getEdgeVisEnhancedEncoders() {
        return edgeVisEnhancedEncoders;
    }

    public void setEdgeVisEnhancedEncoders(int edgeVisEnhancedEncoders) {
        this.edgeVisEnhancedEncoders = edgeVisEnhancedEncoders;
    }

    public int getEdgeVisMobileEncoders() {
        return edgeVisMobileEncoders;
    }

    public void setEdgeVisMobileEncoders(int edgeVisMobileEncoders) {
        this.edgeVisMobileEncoders = edgeVisMobileEncoders;
    }


    /**
     * Requires a non-empty hardware signature, so a null one throws NullPointerException here. It
     * also needs either the server flag or an expiry date, plus non-negative counts for all
     * products except external cameras and edge recorders; signatures, the issue time and the date
     * values themselves are not checked.
     */
    public boolean validate() {
        return (m_hw_sig.length() != 0) &&
                ((m_valid_server_license) || (m_expiry_date != null))
                && (edgeVisSpecialist >= 0) & (edgeVisLiteEncoders >= 0)
                && (edgeVisEnhancedEncoders >= 0)
                && (edgeVisEnterpriseEncoders >= 0)
                && (edgeVisSafeZoneEncoders >= 0)
                && (edgeVisMobileEncoders >= 0)
                && (m_sw_viewers >= 0);
    }

    /**
     * One line per product count in a fixed order, each ending in a newline; dates, signatures and
     * flags are left out.
     */
    @Override
    public String toString() {
        return
                "EdgeVis Specialist: " + edgeVisSpecialist + "\n" +
                "EdgeVis Lite:       " + edgeVisLiteEncoders + "\n" +
                "EdgeVis Enhanced:   " + edgeVisEnhancedEncoders + "\n" +
                "EdgeVis Enterprise: " + edgeVisEnterpriseEncoders + "\n" +
                "EdgeVis SafeZone:   " + edgeVisSafeZoneEncoders + "\n" +
                "EdgeVis External Cameras:" + edgeVisExternalCameras + "\n" +
                "EdgeVis Edge Recorders:" + edgeVisEdgeRecorders + "\n" +
                "EdgeVis Mobile:     " + edgeVisMobileEncoders + "\n" +
                "Software Viewers:   " + m_sw_viewers + "\n";
    }

    public void setEdgeVisServer(boolean edgeVisServer) {
        this.edgeVisServer = edgeVisServer;
    }

    public boolean isEdgeVisServer() {
        return edgeVisServer;
    }

    /**
     * Returns null for a null or empty signature instead of a copy. Otherwise the copy matches
     * this license in every field except the hardware signature, including the defaults mark and
     * the very same Date objects.
     */
    public LicenseContent toBackup(String backupHwSig) {
        if (StringUtils.isEmpty(backupHwSig)) {
            return null;
        }
        // Neither clone nor setHWSig can fail here, since the class implements Cloneable and
        // setHWSig only assigns, but both declare checked exceptions, so any failure is rethrown
        // unchecked.
        try {
            LicenseContent backup = (LicenseContent) this.clone();
            backup.setHWSig(backupHwSig);
            return backup;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Field-by-field copy from Object.clone: strings are immutable, but the Date fields are
     * shared, so changing one Date in place affects both original and copy.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isFromDefaults() {
        return m_fromDefaults;
    }

    public String getSigEdgeVisSpecialist() {
        return sigEdgeVisSpecialist;
    }

    public void setSigEdgeVisSpecialist(String sigEdgeVisSpecialist) {
        this.sigEdgeVisSpecialist = sigEdgeVisSpecialist;
    }

    public String getSigEdgeVisLiteEncoders() {
        return sigEdgeVisLiteEncoders;
    }

    public void setSigEdgeVisLiteEncoders(String sigEdgeVisLiteEncoders) {
        this.sigEdgeVisLiteEncoders = sigEdgeVisLiteEncoders;
    }

    public String getSigEdgeVisEnhancedEncoders() {
        return sigEdgeVisEnhancedEncoders;
    }

    public void setSigEdgeVisEnhancedEncoders(String sigEdgeVisEnhancedEncoders) {
        this.sigEdgeVisEnhancedEncoders = sigEdgeVisEnhancedEncoders;
    }

    public String getSigEdgeVisEnterpriseEncoders() {
        return sigEdgeVisEnterpriseEncoders;
    }

    public void setSigEdgeVisEnterpriseEncoders(String sigEdgeVisEnterpriseEncoders) {
        this.sigEdgeVisEnterpriseEncoders = sigEdgeVisEnterpriseEncoders;
    }

    public String getSigEdgeVisSafeZoneEncoders() {
        return sigEdgeVisSafeZoneEncoders;
    }

    public void setSigEdgeVisSafeZoneEncoders(String sigEdgeVisSafeZoneEncoders) {
        this.sigEdgeVisSafeZoneEncoders = sigEdgeVisSafeZoneEncoders;
    }

    public String getSigEdgeVisMobileEncoders() {
        return sigEdgeVisMobileEncoders;
    }

    public void setSigEdgeVisMobileEncoders(String sigEdgeVisMobileEncoders) {
        this.sigEdgeVisMobileEncoders = sigEdgeVisMobileEncoders;
    }

    public String getSigSwViewers() {
        return sigSwViewers;
    }

    public void setSigSwViewers(String sigSwViewers) {
        this.sigSwViewers = sigSwViewers;
    }

    public String getSigEdgeVisServer() {
        return sigEdgeVisServer;
    }

    public void setSigEdgeVisServer(String sigEdgeVisServer) {
        this.sigEdgeVisServer = sigEdgeVisServer;
    }


    public void setNoCrypto(boolean m_no_crypto) {
        this.m_no_crypto = m_no_crypto;
    }

    public boolean isNoCrypto() {
        return m_no_crypto;
    }
}
