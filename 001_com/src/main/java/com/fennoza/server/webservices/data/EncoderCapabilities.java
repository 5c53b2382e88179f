package com.fennoza.server.webservices.data;

import com.fennoza.protocol.xml.commands.ComponentInfo;

/**
 * Encapsulates the capabilities of an encoder:
 * whether it's an iPhone, Android, SkyE, Jura - also which version.
 */
public class EncoderCapabilities {
	// Type of encoder
    public static final String ENCODER_MODEL_C200 = "C200";
    public static final String ENCODER_MODEL_C300 = "C300";
    public static final String ENCODER_MODEL_R300 = "R300";
    public static final String ENCODER_MODEL_C310 = "C310";
    public static final String ENCODER_MODEL_I200 = "I200";
    public static final String ENCODER_MODEL_I300 = "I300";
    public static final String ENCODER_MODEL_M350 = "M350";
    public static final String ENCODER_MODEL_S200 = "S200";
    public static final String ENCODER_MODEL_S400 = "S400";
    public static final String ENCODER_MODEL_R400 = "R400";
    public static final String ENCODER_MODEL_HDS600 = "HDS600";
    public static final String ENCODER_MODEL_HDR700 = "HDR700";
    public static final String ENCODER_MODEL_MINICAM = "MINICAM";
    public static final String ENCODER_MODEL_SD_MINICAM = "SD Minicam";
    public static final String ENCODER_MODEL_U500 = "U500";
    public static final String ENCODER_MODEL_IP250 = "IP250";
    
    public static final String ENCODER_MODEL_ANDROID = "Android";
    public static final String ENCODER_MODEL_IOS = "iOS";
    public static final String ENCODER_MODEL_WINDOWS = "WindowsEncoder";
    public static final String ENCODER_MODEL_IPSOFT = "TVI_IP_Encoder";
    public static final String ENCODER_MODEL_WINDOWS_ENCODER_SDK = "WindowsEncoderSDK";
    
    public static final String ENCODER_MODEL_OXNA = "OXNA";
    
	// Individual models of SkyE encoders
	public static final String ENCODER_MODEL_SKYE = "SKYE";
	/**
	 * Product name reported by SD Minicam units. The constructor maps it to
	 * ENCODER_MODEL_SD_MINICAM.
	 */
	public static final String ENCODER_VARIANT_SD_MINICAM = "sd-minicam";

    // Group of encoders by name
    public static final String ENCODER_JURA_MODELS = ENCODER_MODEL_C200 + ";" + ENCODER_MODEL_C300 + ";"
                                    + ENCODER_MODEL_C310 + ";" + ENCODER_MODEL_I200 + ";"
                                    + ENCODER_MODEL_I300 + ";" + ENCODER_MODEL_M350 + ";"
                                    + ENCODER_MODEL_OXNA + ";" + ENCODER_MODEL_R300 + ";"
                                    + ENCODER_MODEL_S400 + ";" + ENCODER_MODEL_R400;

    public static final String ENCODER_SKYE_MODELS = ENCODER_MODEL_HDS600 + ";" +
                                    ENCODER_MODEL_MINICAM + ";" + ENCODER_MODEL_SD_MINICAM +
                                    ";" + ENCODER_MODEL_HDR700;


    public static final String ENCODER_IP100 = "IP100";
    public static final String ENCODER_IP150 = "IP150";
    public static final String ENCODER_IP250 = "IP250";
    public static final String ENCODER_IP350 = "IP350";
    public static final String ENCODER_IP450 = "IP450";
    /**
     * IP250 is listed last and shares its value with ENCODER_MODEL_IP250.
     */
    public static final String ENCODER_IP_MODELS = ENCODER_IP100 + ";" + ENCODER_IP150 + ";" + ENCODER_IP350 + ";" + ENCODER_IP450 + ";" + ENCODER_IP250;


    // Make sure to add extra modems here when they exist.
    private static final String MODEM_GSM_SIERRA_WIRELESS_MC7700 = "MC7700";
    private static final String MODEM_GSM_SIERRA_WIRELESS_MC7710 = "MC7710";
    private static final String MODEM_CDMA_SIERRA_WIRELESS_MC7750 = "MC7750";
    private static final String MODEM_CDMA_SIERRA_WIRELESS_MC7350 = "MC7350";


    /**
     * Fields are set once in the constructor and never changed afterwards.
     */
    private String m_name = null;
    private String m_product_name = null;
    private String m_model = null;
    //NOTE: Please use softwareVersionAtLeast() to test this!
    //this helps us standardise on one way of testing for minimum
    //software versions (e.g. 3.8.2 for Transvu support)
    private int m_version = -200;
    /**
     * Keeps the raw firmware string, so it can still show a folded revision such as "3.8.82" while
     * m_version holds 30802.
     */
    private String m_version_str = null;
    private String m_modem_model = null;
    private ComponentInfo m_component_info;


    public static void main(String[] args) {
        System.out.println(ENCODER_SKYE_MODELS);
    }
// standard methods
    /**
     * Creator
     * @param name - component name
     * @param component_info - component info
     */
    public EncoderCapabilities(String name, ComponentInfo component_info) {
        m_name = name;
        m_component_info = component_info;
        // component_info must not be null; it is dereferenced straight away.
        m_product_name = component_info.getProductName();
        m_model = component_info.getModel();
        // The product name overrides the reported model for these two devices. This runs before
        // any model check, so "sd-minicam" products are treated as SD Minicam and "R400" products
        // as R400 everywhere below.
        if (m_product_name != null && m_product_name.equals(ENCODER_VARIANT_SD_MINICAM)) {
        	m_model = ENCODER_MODEL_SD_MINICAM;
        }
        if (m_product_name != null && m_product_name.equals(ENCODER_MODEL_R400)) {
        	m_model = ENCODER_MODEL_R400;
        }
        // -200 marks "no firmware version reported". Every version check returns false while it is
        // set, and getVersionAsString returns null.
        m_version = ((component_info.getFirmwareVersion() != null) ? getVersionFromString(component_info.getFirmwareVersion()) : -200);
        m_version_str = component_info.getFirmwareVersion();
        //Do not allow bogus "non-crypto" versions. There are no non-crypto versions
        //of the software, so to avoid complicating version checks throughout
        //the application, lets just knock off these values here if we get them.
       	if ((m_version % 100) >= 80) {
       		m_version = m_version - 80;
    	}
        m_modem_model = component_info.getModemModel();
    }

    /**
     * Gets name of component, which could be encoder alias name
     *
     * @return name
     */
    public String getName() {
        return m_name;
    }

    /**
     * Gets encoder model
     *
     * @return model
     */
    public String getModel() {
        return m_model;
    }

    /**
     * Returns Component Info
     *
     * @return ComponentInfo
     */
    public ComponentInfo getComponentInfo() {
        return m_component_info;
    }
    /**
     * A more convenient way to check software version, e.g.
     * for "does this version of software support this feature".
     *
     * @param version_str a version such as "3.8.2"
     * @return true if the encoder's software version is equal or above the given version.
     */
    public boolean softwareVersionAtLeast(String version_str) {
    	if (version_str == null) {
    		return false;
    	}
    	// The argument is packed the same way as the stored version, but without the 80 fold, so
    	// "3.8.82" is compared as 30882. A null argument or an unknown stored version gives false.
    	String[] parts = version_str.split("\\.");
    	int[] version = { 0, 0, 0 };

    	for (int i=0; i<parts.length && i<3; i++) {
    		version[i] = Integer.parseInt(parts[i]);
    	}

    	return softwareVersionAtLeast(version[0], version[1], version[2]);
    }


    /**
     * Gets encoder firmware version
     *
     * @return firmware version in m_version
     */
    public int getVersion() {
        // Returns -200 if no version information set at creation
    	return m_version;
    }


    /**
    * Implementing little check to return null if major version is
    * default [-2.XX.XX]
    * @return version string, or null if no version is known
    */
    public String getVersionAsString(){
       // The sentinel is only set when no firmware string was given, so null here means no version
       // is known.
       if (m_version == -200) return null;

       return m_version_str;
    }

    /**
     * convenience function to know whether the firmware is the non-cryptographic version
     * of the firmware, which is the firmware that you download WITHOUT an upgrade key.
     * (the crypto version of the firmware requires an upgrade key, and is encrypted on disk)
     *
     * @return true if the reported software version refers to the non-crypto version
     * of the software.
     */
    public boolean softwareVersionIsNonCrypto() {
    	if (m_version == -200 || (m_version % 100) < 80) {
    		return false;
    	}
    	return true;
    }

    /**
     * convenience function to know whether the firmware is below a specific version
     *
     * @param major
     *      major version to test against
     * @param minor
     *      minor version to test against
     * @param revision
     *      revision to test against
     * @return true if the reported software version is less than major.minor.revision
     */
    public boolean softwareVersionIsNot(int major, int minor, int revision) {
        major = major * 10000;
        minor = minor * 100;
        revision = revision * 1;

        int version = major + minor +  revision;
            // Returns true only for a known version below major.minor.revision. An unknown version
            // gives false here and also from softwareVersionAtLeast, so the two are not exact
            // opposites.
            if(m_version !=-200){
                if (m_version < version) {
                    return true;
                }
                return false;
            }
            return false;
    }

    /**
     * convenience function to know whether the firmware is at least as high as the firmware
     * represented by version number (major.minor.revision)
     * eg softwareVersionAtLeast(2, 4, 5) in the code for 2.4.8 will be true
     *
     * @param major
     *      major version to test against
     * @param minor
     *      minor version to test against
     * @param revision
     *      revision to test against
     * @return true if the reported software version is at least major.minor.revision
     */
    public boolean softwareVersionAtLeast(int major, int minor, int revision) {

        major = major * 10000;
        minor = minor * 100;
        revision = revision * 1;

        int version = major + minor +  revision;
            if(m_version !=-200){
                if (m_version >= version) {
                    return true;
                }
                return false;
            }
            return false;
    }

    /**
     * convenience function to know whether the firmware is exactly at the firmware
     * represented by version number (major.minor.revision)
     * eg softwareVersionEquals(2, 4, 8) in the code for 2.4.8 will be true
     *
     * @param major
     * @param minor
     * @param revision
     * @return true if the reported software version is exactly major.minor.revision
     */
    public boolean softwareVersionEquals(int major, int minor, int revision) {

        major = major * 10000;
        minor = minor * 100;
        revision = revision * 1;

        int version = major + minor +  revision;
            if(m_version != -200){
                if (m_version == version) return true;
                return false;
            }
            return false;
    }


    /**
    * Convert version of format 1.2.3 to int 10203
    * @param version_str - version as "1.2.3"
    * @return        - version as int 10203
    */
    private int getVersionFromString( String version_str ) {
    	if (version_str == null) {
    		return 0;
    	}
    	String[] parts = version_str.split("\\.");
    	int[] version = { 0, 0, 0 };

    	for (int i=0; i<parts.length && i<3; i++) {
    		version[i] = Integer.parseInt(parts[i]);
    	}

    	// Packs the parts as major*10000 + minor*100 + revision, e.g. "3.8.2" gives 30802. The
    	// order only holds while minor and revision stay below 100: "3.100.0" packs to 40000, the
    	// same as 4.0.0.
    	return (version[0] * 10000) + (version[1] * 100) + version[2];
    }


    /**
     * Is this a first generation Mark (1) encoder ?
     * @return true if Mark 1
     */
    public boolean isMarkOne() {
    	// Exact match on packed value 20000.
    	return softwareVersionEquals(2, 0, 0);
    }


    /**
     * Is this a second generation Mark (2) encoder ?
     * @return true if Mark 2
     */
    //TODO refactor to be based on features available?
    public boolean isMarkTwo() {
    	// True for packed versions 20100 up to 29999, that is 2.1.0 up to anything below 3.0.0.
    	if( softwareVersionAtLeast(2,1,0) &&
    		softwareVersionIsNot(3,0,0)) {
    		return true;
    	}
        return false;
    }

    /**
    * Is this at least a Jura device, running Jura firmware ?
    *
    * @return true if Jura or later
    */
    public boolean isAtLeastJuraVersion() {
        return softwareVersionAtLeast(3, 0, 0);
    }

    /**
     * Is this a Tyco encoder (firmware 2.0.5 or 2.0.6) ?
     * @return true if Tyco encoder
     */
    public boolean isTycoEncoder() {
        // Compares the packed value exactly, 20005 or 20006. A folded non-crypto 2.0.85 (20085
        // stored as 20005) also matches.
        if (softwareVersionEquals(2, 0, 5) ||
            softwareVersionEquals(2, 0, 6)) {
            return true;
        }
        return false;
    }

    /**
     * Is this the Jura series or later ?
     * @return true if Jura or later
     */
    public boolean isJura() {
        if (m_model == null) {
            return false;
        }
        if (m_model.equals(ENCODER_MODEL_C200) ||
            m_model.equals(ENCODER_MODEL_C300) ||
			m_model.equals(ENCODER_MODEL_R300) ||
            m_model.equals(ENCODER_MODEL_C310) ||
            m_model.equals(ENCODER_MODEL_I300) ||
            m_model.equals(ENCODER_MODEL_I200) ||
            m_model.equals(ENCODER_MODEL_M350)) {
            return true;
        }
        return false;
    }

    /**
     * Is this the Lismore series or later ?
     * @return true if Lismore or later
     */
    public boolean isLismore() {
        if (m_model == null) {
            return false;
        }
        if (isOxna()) {
        	return true;
        }
        if (m_model.equals(ENCODER_MODEL_I300) ||
            m_model.equals(ENCODER_MODEL_I200)) {
            return true;
        }
        return false;
    }

    /**
     * Is this the Kerrera series or later ?
     * @return true if Kerrera or later
     */
    public boolean isKerrera() {
        if (m_model == null) {
            return false;
        }
        if (m_model.equals(ENCODER_MODEL_R400) ||
			m_model.equals(ENCODER_MODEL_S400) ||
			m_model.equals(ENCODER_MODEL_S200)) {
            return true;
        }
        return false;
    }

	public boolean isR400() {
		if (m_product_name == null)
			return false;
		else
			return m_product_name.equals(ENCODER_MODEL_R400);
	}

    /**
     * Is this the IP100 variant or later ?
     * @return true if IP100 or later
     */
    public boolean isIP100() {
        if (m_product_name == null) {
            return false;
        }
        if (isWindowsEncoder() && m_product_name.equals(ENCODER_IP100)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Is this the IP150 variant or later ?
     * @return true if IP150 or later
     */
    public boolean isIP150() {
        if (m_product_name == null) {
            return false;
        }
        if (isWindowsEncoder() && m_product_name.equals(ENCODER_IP150)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Is this the IP350 variant or later ?
     * @return true if IP350 or later
     */
    public boolean isIP350() {
    	if (m_product_name == null) {
    		return false;
    	}
    	if (isWindowsEncoder() && m_product_name.equals(ENCODER_IP350)) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    /**
     * Is this the IP450 variant or later ?
     * @return true if IP450 or later
     */
    public boolean isIP450() {
        if (m_product_name == null) {
            return false;
        }
        if (isWindowsEncoder() && m_product_name.equals(ENCODER_IP450)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Is this the IP250 variant or later ?
     * @return true if IP250 or later
     */
    public boolean isIP250() {
    	// ENCODER_IP250 has the same value as ENCODER_MODEL_IP250, so a device whose model is
    	// IP250 counts here even when it is not a Windows encoder. The other IP checks need both a
    	// Windows model and a matching product name.
    	if(m_model!=null && m_model.equals(ENCODER_IP250)){
    		return true;
    	}
        if (m_product_name == null) {
            return false;
        }
        if (isWindowsEncoder() && m_product_name.equals(ENCODER_IP250)) {
            return true;
        }
        else {
            return false;
        }
    }



    /**
     * Is this any of the IP series
     * @return true if IP 100/150/250/350/450 */

    public boolean isIPSeries() {
        return isIP100() || isIP150()|| isIP250() || isIP350() || isIP450();
    }

    /**
     * Is this a specialist product, i.e. not an IP series device,
     * a mobile encoder, a Minicam or an SD Minicam.
     */
    public boolean isSpecialist() {
        // True for any device that is not IP series, mobile, Minicam or SD Minicam, including
        // unknown models and a null model.
        return (!isIPSeries() && !isMobileEncoder() && !isMinicam() && !isSDMinicam());
    }

    /**
     * Is this the Vatersay series or later ?
     * @return true if Vatersay or later
     */
    public boolean isVatersay() {
        if (m_model == null) {
            return false;
        }
        return m_model.equals(ENCODER_MODEL_HDS600);
    }

    /**
     * Is this the Rhum series or later ?
     * @return true if Rhum or later
     */
    public boolean isRhum() {
        if (m_model == null) {
            return false;
        }
        return m_model.equals(ENCODER_MODEL_HDR700);
    }

    /**
     * Is this the Barra series or later ?
     * @return true if Barra or later
     */
    public boolean isBarra() {
        if (m_model == null) {
            return false;
        }
        if (m_model.equals(ENCODER_MODEL_MINICAM) ||
			m_model.equals(ENCODER_MODEL_SD_MINICAM)) {
            return true;
        }
        return false;
    }


    /**
     * Is this the Minicam series or later ?
     * @return true if Minicam or later
     */
    public boolean isMinicam() {
        if (m_model == null) {
            return false;
        }
        return m_model.equals(ENCODER_MODEL_MINICAM);
    }

    /**
     * Is this the SD Minicam series or later ?
     * @return true if SD Minicam or later
     */
    public boolean isSDMinicam() {
        if (m_model == null) {
            return false;
        }
        return m_model.equals(ENCODER_MODEL_SD_MINICAM);
    }

    /**
     * Is this a U500 ?
	 * @return true if U500
     */
    public boolean isU500() {
   	 	if (m_model == null) {
            return false;
        }
        return m_model.equals(ENCODER_MODEL_U500);
    }
    /**
    * Being true for all variants of skye products that are still alive.
    * Checks both the model and the product name.
    * @return true if any skyE-engined camera
    */
   public boolean isSkyeVariant() {
	   //include all skye devices
	   if (isVatersay() || isBarra() || isRhum()) {
		   return true;
	   }

	   //any alive variants based on skye?
	   if(m_product_name == null) {
           return false;
       }
       // Exact, case-sensitive match on the product name, not the model.
       if(m_product_name.compareTo(ENCODER_MODEL_SKYE) == 0) {
    	   return true;
       }
       return false;
    }

    /**
     * Is this the Oxna series or later
     */
    public boolean isOxna() {
        if (m_model == null) {
            return false;
        }
        return (m_model.equals(ENCODER_MODEL_OXNA));
    }

	public boolean isOxnaVariant(String variant) {
		if(variant==null)
			return false;
        if (isOxna()) {
            // variant must not be null. A null product name gives false.
            if (variant.equals(m_product_name))
                return true;
            return false;
        } else {
            return false;
        }
	}
    public boolean isRaasay() {
        if (m_model == null) {
            return false;
        }
        if ( m_model.equals(ENCODER_MODEL_C310) ||
        	 m_model.contains("M350")) {
            return true;
        }
        return false;
    }


    /**
     * Returns true if the encoder model is IPSoft (a software encoder).
     */
    public boolean isIPSoft() {
        if (m_model == null) {
            return false;
        }
        return m_model.equals(ENCODER_MODEL_IPSOFT);
    }

    /**
     * Returns true if the encoder model is WindowsEncoderSDK.
     * @return true if encoder SDK
     */
    public boolean isEncoderSDK() {
        if (m_model == null) {
            return false;
        }
        return m_model.equals(ENCODER_MODEL_WINDOWS_ENCODER_SDK);
    }

    /**
     * Is this an android based encoder ?
     * @return true if android
     */
    public boolean isAndroid() {
        if (m_model == null) {
            return false;
        }
        return m_model.equals(ENCODER_MODEL_ANDROID);
    }

    /**
     * Is this an iphone based encoder ?
     * @return true if is iphone
     */
    public boolean isiOS() {
        if (m_model == null) {
            return false;
        }
        return m_model.equals(ENCODER_MODEL_IOS);
    }


    /**
     * Is this a Mobile Encoder, e.g. iPhone or ANdroid
     *
     * @return true if a mobile app
     */
    public boolean isMobileEncoder(){
        return isAndroid() || isiOS();
    }

    /**
     * Is this a Windows Encoder
     *
     * @return true if a windows app
     */
    public boolean isWindowsEncoder() {
        if (m_model == null) {
           return false;
        }
        return m_model.equals(ENCODER_MODEL_WINDOWS) ||
               m_model.equals(ENCODER_MODEL_IPSOFT) ||
        	   m_model.equals(ENCODER_MODEL_WINDOWS_ENCODER_SDK);
    }

    /**
     * Returns if this a software encoder.
     * @return true if software encoder
     */
    public boolean isSoftwareEncoder() {
    	return (isMobileEncoder() || isWindowsEncoder());
    }

    /**
     * True if 2CIF is enabled for this encoder.
     * <BR><BR>
     * Enabled if it's: at least 3.4.0 and is not a mobile encoder.
     * @return true if 2CIF is enabled
     */
    public boolean is2CIFEnabled() {
        return (softwareVersionAtLeast(3, 4, 0) && !isMobileEncoder());
    }

    /**
     * True if 4CIF (and below) is enabled for this encoder.
     * <BR><BR>
     * Enabled if it's: at least 3.5.0 and is not a mobile encoder.
     * @return true if 4CIF is enabled
     */
    public boolean is4CIFEnabled() {
        return (softwareVersionAtLeast(3, 5, 0) && !isMobileEncoder());
    }

    /**
    * True if HD or HD-DOWNRES is enabled.
    * <BR><BR>
    * Enabled for Vatersay, Rhum, IP450 and IP250, and for Windows encoders with software >= 4.2.0
    * @return true If a device capable of HD
    */
    public boolean isHDEnabled() {
        // IP450 and IP250 are matched through the product name (IP250 also through the model).
        // Other Windows encoders need 4.2.0 or later.
        if (isVatersay() || isRhum() || isIP450() || isIP250()) {
            return true;
        } else if (
                // Windows encoder version must be a least 4.2.x to handle HD
                softwareVersionAtLeast(4, 2, 0) && isWindowsEncoder()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns if Transvu is enabled for this  camera
     * @return true if Transvu is enabled
     */
    public boolean isTransvuEnabled() {
        // Devices with their own disk recording are excluded, as are software encoders. The same
        // pattern, with different minimum versions, gates X300, Bosch DVR and Flashback3.
        return softwareVersionAtLeast( 3, 8, 0 ) && !isSoftwareEncoder() && !hasIntegratedArchive();
    }

    /**
     * Returns if X300 is enabled for this camera
     * @return true if X300 is enabled
     */
    public boolean isX300Enabled() {
        return softwareVersionAtLeast( 3, 8, 0 ) && !isSoftwareEncoder() && !hasIntegratedArchive();
    }

    /**
     * Is Bosch DVR enabled for this encoder ?
     * @return true if Bosch DVR enabled
     */
    public boolean isBoschDVREnabled() {
        return softwareVersionAtLeast(3, 9, 8) && !isSoftwareEncoder() && !hasIntegratedArchive();
    }

    /**
     * Is Flashback3 enabled for this encoder ?
     * @return true if Flashback3 enabled
     */
    public boolean isFlashback3Enabled() {
        return softwareVersionAtLeast(4, 1, 1) && !isSoftwareEncoder() && !hasIntegratedArchive();
    }

    /**
     * Does this camera have integrated disk recording?
     */
    public boolean hasIntegratedArchive() {
        return isOxna() ||
               isSkyeVariant() ||
               isIPSeries() ||
               (isAndroid() && softwareVersionAtLeast(6, 6, 0));
    }

    /**
     * Does this camera have local review?
     */
    public boolean hasLocalReview() {
        return (isOxna() || isSkyeVariant());
    }

    /**
     * Can we specify the key used to encrypt assets locally ?
     * @return true if encryption key can be specified
     */
    //TODO where do we test for secure DVR?
    public boolean canSpecifyDVREncryptionKey() {
        return isSkyeVariant();
    }

    /**
     * Returns if the camera can record to a NAS
     * @return true if NAS recording
     */
    public boolean canRecordToNAS() {
        return (isVatersay() || isRhum());
    }

    /**
     * Returns if static location is enabled for this camera
     * @return true if static location is enabled for this camera
     */
    public boolean isStaticLocationEnabled() {
        // This must stay ahead of the software encoder test. IPSoft and WindowsEncoderSDK are
        // Windows models and so count as software encoders, which would make them always false if
        // the order were swapped.
        if ((isIPSeries() || isIPSoft() || isEncoderSDK())
                && softwareVersionAtLeast(2, 5, 0)) {
            return true;
        }
        if (isSoftwareEncoder()) {
            return false;
        }
        // SkyE variants need 5.6.0 and other hardware needs 4.6.0. Unknown versions give false.
        return (isSkyeVariant() ? softwareVersionAtLeast(5, 6, 0) :
                                  softwareVersionAtLeast(4, 6, 0));
    }

    /**
     * Returns true if a dynamic area of interest is supported.
     *
     * Dynamic AOI is supported since:
     * - Jura device 4.0 onwards
     * - Mobile Encoders 3.2.1 onwards
     * - any IP device
     *
     * @return True if an AOI is supported
     */
    public boolean isAOICapable(){
        // Doesn't currently support software encoders which run as analytics sources.
        return (isJura() && softwareVersionAtLeast(4,0,0)) ||
               (isMobileEncoder() && softwareVersionAtLeast(3, 2, 1)) ||
               isIPSeries();
    }

    /**
     * Is this a "military" version of this encoder?
     * Currently not discovered over the protocol, so we must set it
     * manually ###FIX THIS### when protocol improvements are made.
     */
    public boolean isMilitaryVersion() {
		return false;
    }

    /**
     * How many video inputs does this camera have ?
     */
    public int getNumVideoInputs() {
		// Every model not listed, including a null model, reports one input.
		if (isKerrera() || isOxna() || isLismore()) {
			return 2;
		}
		return 1;
    }

	/**
	 * Does this camera support full alarms ?
	 */
    public boolean hasAdvancedAlarms() {
    	// Rhum is accepted before the software encoder exclusion.
    	if (isRhum()) {
    		return true;
    	}
        if (isSoftwareEncoder()) {
            return false;
        }
		if (isKerrera() || isOxna() || isLismore()) {
			return true;
		}
		// softwareVersionAtLeast(4, 0, 0) already implies isAtLeastJuraVersion, so the first
		// condition adds nothing beyond readability.
		if (isAtLeastJuraVersion() && softwareVersionAtLeast(4, 0, 0)) {
			return true;
		}
		return false;
    }


    /**
     * The number of alarm inputs on this device.
     */
    public int getNumAlarmInputs() {
        if (isSoftwareEncoder()) {
            return 0;
        }
		// The checks run in order and the first match wins. A SkyE variant running 3.0.0 or later
		// firmware gets 1 from the next test, not 4.
		if (isLismore() || isOxna() || isKerrera()) {
			return 3;
		}
		if (isAtLeastJuraVersion() || isRaasay()) {
			return 1;
		}
		if (isSkyeVariant()) {
			return 4;
		}
		return 0;
    }


    /**
     * Is the low voltage alarm threshold enabled on this device.
     */
    public boolean isLowVoltageThresholdEnabled() {
    	if( isSoftwareEncoder()) {
    		return false;
    	}
    	return (softwareVersionAtLeast(3, 9, 3) ||
        		(isOxna() && softwareVersionAtLeast(3, 6, 6)));
    }

	/**
	 * Does this camera support any serial alarm ports ?
	 */
	public boolean isSerialAlarmsEnabled() {
		if (isSoftwareEncoder()) {
			return false;
		}
	    return (isVortexEnabled() || isInStarEnabled() || isZimitiEnabled());
	}

	/**
	 * Is the Vortex (CIV) serial alarm enabled on this device.
	 */
	public boolean isVortexEnabled() {
		// SkyE variants and software encoders never get Vortex, even when the firmware is 3.10.0
		// or later.
		if (isSoftwareEncoder() || isSkyeVariant()) {
			return false;
		}
	    return (isOxna() ||
	    		softwareVersionAtLeast(3, 10, 0));
	}


	/**
	 * Is the InStar (SSC) serial alarm enabled on this device.
	 */
	public boolean isInStarEnabled() {
		if (isSoftwareEncoder() || isSkyeVariant()) {
			return false;
		}
		return (isOxnaVariant("Tri-Star") && softwareVersionAtLeast(3, 6, 0) && isMilitaryVersion());
	}

	/**
	 * Is the Zimiti ENCODER serial alarm enabled on this device.
	 */
	public boolean isZimitiEnabled() {
		if (isRhum()) {
			return true;
		}
		if (isSoftwareEncoder() || isSkyeVariant()) {
			return false;
		}
	    // && binds tighter than ||, so this reads as (Oxna and at least 3.6.8) or any device at
	    // least 3.10.0.
	    return (isOxna() && softwareVersionAtLeast(3, 6, 8) ||
	    		softwareVersionAtLeast(3, 10, 0));
	}

	/**
    * Is the Zimiti wake SLEEP detection enabled on this device ?
    */
	public boolean isZimitiSleepEnabled() {
		if (isSoftwareEncoder()) {
			return false;
		}
		return softwareVersionAtLeast(4, 3, 0);
	}


	/**
	 * Are alarm rules supported on this device ?
	 */
	public boolean isAlarmRulesEnabled() {
		if (isRhum()) {
			return true;
		}
		// Rhum is accepted above before this exclusion, even though it is a SkyE variant.
		if (isSkyeVariant() || isSoftwareEncoder()) {
			return false;
		}
		return (isOxna() ||
			   (isAtLeastJuraVersion() &&
				softwareVersionAtLeast(4, 0, 0)));
	}


    /**
     * Are alarm schedules supported on this device ?
     */
    public boolean isAlarmScheduleEnabled() {
        if (isSoftwareEncoder()) {
            return false;
        }
    	if (isRhum()) {
    		return true;
    	}
    	return isOxna();
    }


    /**
     * Does this encoder have a relay ?
     */
    public boolean hasRelay() {
        return isOxna() || isRhum();
    }


    /**
     * Does this device support firmware upgrades
     */
    public boolean isUpdateFirmwareCapable() {
        return (!isIPSeries() && !isMobileEncoder());
    }


    /**
     * Can we optimise configuration changes around deep sleep ?
     */
    public boolean isConfigDeepSleepCapable() {
        // Rhum is accepted before the SkyE exclusion below; other SkyE variants are refused.
        if (isRhum()) {
            return true;
        }
        return (!isIPSeries() && !isMobileEncoder() && !isSkyeVariant());
    }


    /**
     * Does this camera support 2G/3G autoswitching
     */
    public boolean is3GAutoSwitchingCapable() {
        return (!isIPSeries() && !isMobileEncoder());
    }

    /**
     * Does this camera support 2G/3G/4G autoswitching
     */
    public boolean is4GAutoSwitchingCapable() {
        return isSkyeVariant();
    }


    /**
     * Does this camera support deep sleep ?
     */
    public boolean isDeepSleepCapable() {
        if (isRhum()) {
            return true;
        }
        return (!isIPSeries() && !isMobileEncoder() && !isSkyeVariant());
    }

    /**
     * Does this camera support rebooting?
     */
    public boolean isRebootCapable() {
        return (isSkyeVariant() || isIPSeries());
    }

    public boolean modemIsCDMA() {
    	// Null or empty modem model means not CDMA. Otherwise it must exactly equal one of the two
    	// CDMA modem names.
    	if(m_modem_model == null || m_modem_model.isEmpty())
    		return false;
    	if (m_modem_model.equals(MODEM_CDMA_SIERRA_WIRELESS_MC7750) ||
    		m_modem_model.equals(MODEM_CDMA_SIERRA_WIRELESS_MC7350)) {
    		return true;
    	}
        return false;
    }


    /**
     * Is this camera is a type that can be configured to create a wifi hotspot
     * to which cameras & audio devices can connect.
     *
     * SkyE devices need software version 5.3.0, IP series devices 2.5.0.
     *
     * @return if this camera can create a wifi hotspot. Otherwise false.
     */
    public boolean hasLocalWifi()
    {
        return (isSkyeVariant( ) && softwareVersionAtLeast( 5, 3, 0 )) ||
               (isIPSeries( ) && softwareVersionAtLeast( 2, 5, 0 ));
    }

    /**
     * Is this ptz camera capable of using/supporting PTZ tours?
     * The PTZ check is done in the UI code, so is not checked here.
     *
     * @return if this camera can use PTZ tours. Otherwise false.
     */
    public boolean hasPTZTours()
    {

        return (isSkyeVariant( ) && softwareVersionAtLeast(5, 1, 0));    }

    /**
     * Is this SkyE device capable of getting location data from modem?
     * @return true if the above is true, false otherwise.
     */
    public boolean hasModemGPS() {
    	return (isSkyeVariant() && softwareVersionAtLeast(5, 6, 0));
    }

    /**
     * Do anlaytics alarms contained in heartbeat inform the correct alarm ID ?
     */
    public boolean supportsAnalyticsAlarms() {
        return ((isIPSeries() && softwareVersionAtLeast(2, 4, 0)));
    }

    /**
     * Is this device capable of using the Recorder Device Control & Recorder Streaming Relay?
     */
    public boolean isRDCCapable()
    {
        if(isRhum()) return true;

        // Rhum is handled above; otherwise only Jura, Kerrera and Oxna models qualify.
        if(!isJura() && !isKerrera() && !isOxna())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Is this device Analytics capable
     */
    public boolean HasAnalytics(){
        return (isIPSeries() && softwareVersionAtLeast(7,0,0));
    }
}
