/*
 * Compares product counts of a current and a previous license and keeps two text reports: one line
 * per product with the signed change, and the subset of those lines whose change exceeds a margin.
 * Each calculateDelta call rebuilds both reports and replaces the earlier ones; the getters return
 * null before the first call.
 */
package com.fennoza.utils.rlm;

import java.util.function.Function;

public class LicenseDelta {
    /**
     * A change counts as a warning only when its absolute value is above 10, so a change of
     * exactly 10 or -10 is reported but not warned about.
     */
    private final int LICENCE_DELTA_WARNING_MARGIN = 10;
    private String m_licenceDelta;
    private String m_deltaWarnings;

    /**
     * Covers six products in a fixed order; safe zone, external camera and edge recorder counts
     * are not compared.
     */
    public void calculateDelta(LicenseContent curr, LicenseContent prev) {
        StringBuilder deltaMsgs = new StringBuilder();
        StringBuilder deltaWarnings = new StringBuilder();

        // The default is subtracted only from a previous license built by setDefaults; since every
        // default is 0, the subtraction leaves the count unchanged for now.
        checkLicenceCount(deltaMsgs, deltaWarnings, "EdgeVis Specialist: ", LicenseContent::getEdgeVisSpecialist, curr, prev, (prev != null && prev.isFromDefaults()) ? LicenseContent.DefaultEdgeVisSpecialist : 0);
        checkLicenceCount(deltaMsgs, deltaWarnings, "EdgeVis Lite: ", LicenseContent::getEdgeVisLiteEncoders, curr, prev, (prev != null && prev.isFromDefaults()) ? LicenseContent.DefaultEdgeVisLiteEncoders : 0);
        checkLicenceCount(deltaMsgs, deltaWarnings, "EdgeVis Enhanced: ", LicenseContent::getEdgeVisEnhancedEncoders, curr, prev, (prev != null && prev.isFromDefaults()) ? LicenseContent.DefaultEdgeVisEnhancedEncoders : 0);
        checkLicenceCount(deltaMsgs, deltaWarnings, "EdgeVis Enterprise: ", LicenseContent::getEdgeVisEnterpriseEncoders, curr, prev, (prev != null && prev.isFromDefaults()) ? LicenseContent.DefaultEdgeVisEnterpriseEncoders : 0);
        checkLicenceCount(deltaMsgs, deltaWarnings, "EdgeVis Mobile: ", LicenseContent::getEdgeVisMobileEncoders, curr, prev, (prev != null && prev.isFromDefaults()) ? LicenseContent.DefaultEdgeVisMobileEncoders : 0);
        checkLicenceCount(deltaMsgs, deltaWarnings, "Software Viewers: ", LicenseContent::getSoftViewers, curr, prev, (prev != null && prev.isFromDefaults()) ? LicenseContent.DefaultSWViewers : 0);

        setLicenceDelta(deltaMsgs.toString());
        setDeltaWarnings(deltaWarnings.toString());
    }

    public String getDeltaWarnings() {
        return m_deltaWarnings;
    }

    public void setDeltaWarnings(String deltaWarnings) {
        m_deltaWarnings = deltaWarnings;
    }

    public String getLicenceDelta() {
        return m_licenceDelta;
    }

    public void setLicenceDelta(String licenceDelta) {
        m_licenceDelta = licenceDelta;
    }

    private void checkLicenceCount(
            StringBuilder deltaMsgs,
            StringBuilder deltaWarnings,
            String category,
            Function<LicenseContent, Integer> countFunc,
            LicenseContent curr,
            LicenseContent prev,
            int defaultCount) {
        // A null license counts as zero for every product, and defaultCount is applied only when a
        // previous license exists.
        int currCount = curr == null ? 0 : countFunc.apply(curr);
        int prevCount = prev == null ? 0 : countFunc.apply(prev) - defaultCount;
        // Example: current 15 and previous 3 with default 0 give delta 12, written as "EdgeVis
        // Lite: +12"; because 12 exceeds 10, the same line also goes into the warnings.
        int delta = currCount - prevCount;
        StringBuilder msg = new StringBuilder();
        msg.append(category);
        // Only positive deltas need an explicit plus; negative numbers carry their own minus, and
        // zero is written as 0.
        if (delta > 0) {
            msg.append("+");
        }
        msg.append(delta);
        msg.append("\n");
        deltaMsgs.append(msg);
        if (Math.abs(delta) > LICENCE_DELTA_WARNING_MARGIN) {
            deltaWarnings.append(msg);
        }
    }
}
