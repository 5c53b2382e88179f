/*
 * Scans two directories for ".lic" files, reads each with LicenseTool, and folds the per-product
 * counts into a map from product name to LicenceInfo. scan() parses the RLM directory first, then
 * lays the application directory's result over it when the two differ, and swaps the finished map
 * into the field in one assignment. The getters only read that map: the server product supplies
 * the maintenance end date, sales reference and no-crypto flag, and a product's total is its
 * permanent count plus its trial count. Within one directory, the newest permanent issue date sets
 * the count, equal issue dates add together, and unexpired trials add.
 */
package com.fennoza.utils.rlm;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class RLMLicenceExtractor {

    /**
     * Running totals for one product, built up across every licence file in a directory.
     */
    private static class LicenceInfo {
        String          productName;
        long            issuedDate           = 0l;
        long            maintenanceEndsDate  = 0l;
        boolean         noCrypto             = false;
        String          salesRef             = "";
        int             permanentCount;
        int             trialCount           = 0;
        /**
         * Signatures already counted for this product, so a file carrying the same signature again
         * adds nothing.
         */
        final Set<String> signatures = new HashSet<>();

        public LicenceInfo() {
        }

        @Override
        public String toString() {
            return "LicenceInfo{" +
                    "productName='" + productName + '\'' +
                    ", issuedDate=" + issuedDate +
                    ", maintenanceEndsDate=" + maintenanceEndsDate +
                    ", salesRef='" + salesRef + '\'' +
                    ", permanentCount=" + permanentCount +
                    ", trialCount=" + trialCount +
                    '}';
        }
    }

    /**
     * Replaced as a whole by scan() and never changed in place, so a reader sees either the old
     * map or the new one.
     */
    private Map<String, LicenceInfo> m_licences = Collections.emptyMap();
    private File m_rlmDir;
    private File m_appDir;

    public RLMLicenceExtractor(File rlmDir, File appDir) {
        
        if(rlmDir == null) {
            throw  new IllegalArgumentException("First RLM dir cannot be null");
        }

        if(appDir == null) {
            throw new IllegalArgumentException("Second RLM dir cannot be null");
        }

        m_rlmDir = rlmDir;
        m_appDir = appDir;

        // Scanning in the constructor fills the map before any getter can run, and a parse failure
        // surfaces here as a RuntimeException.
        scan();
    }

    public synchronized void scan() {

        Map<String,LicenceInfo> newLicences = parse(m_rlmDir);

        // putAll replaces whole product entries rather than adding to them. For example, 5
        // Enhanced encoders in the RLM dir and 2 in the app dir give 2, not 7.
        if(!m_appDir.equals(m_rlmDir)) {
            newLicences.putAll(parse(m_appDir));
        }
        m_licences = newLicences;
    }

    /**
     * Get date in milliseconds since the epoch
     */
    public long getMaintenanceEndsDate() {
        // Stays 0 when no server licence was found.
        long maint_end_date = 0l;
        LicenceInfo info = m_licences.get(Product.EV_SERVER.getName());
        if(info != null) {
            maint_end_date = info.maintenanceEndsDate;
        }
        return maint_end_date;
    }

    public String getSalesRef() {
        String salesRef = "";
        LicenceInfo info = m_licences.get(Product.EV_SERVER.getName());
        if(info != null) {
            salesRef = info.salesRef;
        }
        return salesRef;
    }

    public int getTotalLicences(String productName) {

        int count = 0;
        LicenceInfo info = m_licences.get(productName);
        if(info != null) {
            // For example, 10 permanent plus 3 trial gives 13; an unknown product gives 0.
            count = info.permanentCount + info.trialCount;
        }
        return count;
    }

    public Map<String, Integer> getLicences() {

        // Builds a fresh map on each call. A product appears with 0 whenever any counted file
        // mentions it, because processLicence creates the entry before looking at the count.
        return m_licences.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry-> entry.getValue().permanentCount + entry.getValue().trialCount));
    }

    public synchronized boolean isServerNoCrypto() {
        LicenceInfo info = m_licences.get(Product.EV_SERVER.getName());
        return info != null ? info.noCrypto : false;
    }

    private Map<String, LicenceInfo> parse(File dir) {

        try {

            // Both conditions must hold: a regular file and a name ending in ".lic".
            AndFileFilter filter = new AndFileFilter();
            filter.addFileFilter(FileFileFilter.FILE);
            filter.addFileFilter(new SuffixFileFilter(".lic"));
            File[] files = dir.listFiles((java.io.FileFilter) filter);

            // product name -> licence info summed over all licence files
            Map<String,LicenceInfo> result = new HashMap<>();

            // listFiles returns null when the path is not a readable directory, and that case
            // yields an empty map.
            if ( files == null ) {
                return result;
            }

            for(File nextLicenceFile : files) {

                LicenseTool tool = new LicenseTool();

                LicenseContent content = null;
                try {
                    content = tool.readKey(nextLicenceFile);
                } catch (Exception e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Caught exception loading licence file: " + nextLicenceFile.getName(), e);
                }

                // An unreadable file is logged and skipped, and the remaining files are still
                // processed.
                if(content == null) {
                    Slf4jLoggerManager.getSystemLogger().warn("RLM: Got null LicenceContent from file: {}", nextLicenceFile.getName());
                } else {
                    processLicenceContent(content, result);
                    Slf4jLoggerManager.getSystemLogger().info("RLM: processing: {}", nextLicenceFile.getName());
                }
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Every file is applied to all ten products, including those where its count is zero. The
     * server counts as 1 when its flag is set and 0 otherwise.
     */
    private void processLicenceContent(LicenseContent content, Map<String,LicenceInfo> licences) {

        processLicence(Product.EV_SERVER.getName(), content.isEdgeVisServer() ? 1 : 0, content.getSigEdgeVisServer(), content, licences);
        processLicence(Product.EDGEVIS_ENHANCED.getName(), content.getEdgeVisEnhancedEncoders(), content.getSigEdgeVisEnhancedEncoders(), content, licences);
        processLicence(Product.EDGEVIS_ENTERPRISE.getName(), content.getEdgeVisEnterpriseEncoders(), content.getSigEdgeVisEnterpriseEncoders(), content, licences);
        processLicence(Product.EDGEVIS_LITE.getName(), content.getEdgeVisLiteEncoders(), content.getSigEdgeVisLiteEncoders(), content, licences);
        processLicence(Product.EDGEVIS_MOBILE.getName(), content.getEdgeVisMobileEncoders(), content.getSigEdgeVisMobileEncoders(), content, licences);

        processLicence(Product.EDGEVIS_SPECIALIST.getName(), content.getEdgeVisSpecialist(), content.getSigEdgeVisSpecialist(), content, licences);
        
        processLicence(Product.SOFTWARE_VIEWER.getName(), content.getSoftViewers(), content.getSigSwViewers(), content, licences);

        processLicence(Product.EXTENSION_SAFEZONE_2D.getName(), content.getEdgeVisSafeZoneEncoders(), content.getSigEdgeVisSafeZoneEncoders(), content, licences);

        processLicence(Product.EXTENSION_EXTERNAL_CAMERA.getName(), content.getEdgeVisExternalCameras(), content.getSigEdgeVisExternalCameras(), content, licences);

        processLicence(Product.EXTENSION_EDGE_RECORDING.getName(), content.getEdgeVisEdgeRecorders(), content.getSigEdgeVisEdgeRecorders(), content, licences);
    }

    private void processLicence(String licType, int licCount, String signature, LicenseContent licenseContent,
                                Map<String, LicenceInfo> licences) {
        String salesRef = licenseContent.getSalesReferenceNumber();
        long issued = licenseContent.getIssuedDate();
        Date maintenanceEnds = licenseContent.getMaintenanceEndsDate();
        boolean noCrypto = licenseContent.isNoCrypto();

        // An expired trial is dropped before its entry is created or its signature recorded.
        if(licenseContent.isPermanent() == false) {
            if (licenseContent.getExpiryDate().before(new Date())) {
                return; // expired
            }
        }

        LicenceInfo info = licences.get(licType);
        // The entry is created even when licCount is 0, so the product still shows up in
        // getLicences().
        if(info == null) {
            info = new LicenceInfo();
            info.productName = licType;
            licences.put(licType,info);
        }

        // check if signature was processed before. This is not a new licence file in that case
        if(info.signatures.contains( signature )) {
            Slf4jLoggerManager.getSystemLogger().info("RLM: Skipping duplicate signature: {} for info: {}", signature, info);
            return;
        }
        // The signature is recorded even if an older permanent issue date is then ignored below.
        info.signatures.add(signature);

        if(licenseContent.isPermanent()) {
            /**
             * Handle permanent case
             */
            if(issued >= info.issuedDate) {
                if(Slf4jLoggerManager.getSystemLogger().isInfoEnabled()) {
                    // issued is in milliseconds, so it is divided by 1000 to get the epoch seconds
                    // this UTC conversion expects.
                    Slf4jLoggerManager.getSystemLogger().info("RLM: Permanent: {}, {}, {}, {}", LocalDateTime.ofEpochSecond(issued / 1000, 0, ZoneOffset.UTC), licType, licCount, signature);
                }

                // Suppose the entry holds issue date T1 with count 5. A file issued at T2 later
                // than T1 with count 3 resets the count to 3. A second signature also issued at T2
                // with count 2 raises it to 5. Any file issued before the stored date fails the
                // check above and is ignored.
                if(issued > info.issuedDate) { // new licence file found so reset the count
                    info.permanentCount = licCount;
                } else {
                    info.permanentCount += licCount; //  same licence file - ie. split signature so add the counts
                }
                info.issuedDate = issued;
                info.salesRef = salesRef;
                // A missing maintenance date is stored as 0.
                info.maintenanceEndsDate = maintenanceEnds != null ? maintenanceEnds.getTime() : 0;
                info.noCrypto = noCrypto;
            }
        } else {
            /**
             * Handle trial case. Counts of all unexpired trials are summed
             */
            if(Slf4jLoggerManager.getSystemLogger().isInfoEnabled()) {
                Slf4jLoggerManager.getSystemLogger().info("RLM: Trial: {}, {}, {}, {}", LocalDateTime.ofEpochSecond(issued / 1000, 0, ZoneOffset.UTC), licType, licCount, signature);
            }

            // The sales reference is taken from whichever permanent or trial licence was processed
            // last, which depends on the order listFiles returns. The permanent dates and the
            // no-crypto flag are left unchanged.
            info.salesRef = salesRef;
            // Trials add up regardless of issue date. For example, two unexpired trials of 2 and 4
            // give a trialCount of 6.
            info.trialCount += licCount;
        }
    }
}
