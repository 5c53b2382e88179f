/*
 * Maps connection profile names to the Profile enum and each Profile to a maximum channel capacity
 * in kbps. It also holds one preset ConnectionProfile, LAN2, whose fields are filled when the
 * class loads. Name lookup ignores case. Null or unrecognised names map to UNKNOWN, which shares
 * the 2000 kbps default.
 */
package com.fennoza.protocol.configuration;

public class ConnectionProfileDefaults {
    
    public static enum Profile {
        UNKNOWN,
        WLAN,
        LAN,
        GPRS,
        EDGE,
        UMTS,
        HSDPA,
        HSUPA,
        BGAN,
        CDMA,
        EVDO_0,
        EVDO_A
    };
    
    /**
     * Created empty by its field initializer. The static block below then fills it through the
     * private constructor.
     */
    public static final ConnectionProfile LAN2 = new ConnectionProfile();
    
    static{
        // The instance is discarded. It exists only so the constructor writes the LAN2 fields once
        // during class initialization.
        new ConnectionProfileDefaults();
    }
    
    /**
     * The constructor is private, so the static block is the only caller and LAN2 is written once.
     */
    private ConnectionProfileDefaults(){
    
        LAN2.name = "LAN2";
        LAN2.bw_modifier = 80;
        LAN2.max_latency = 1000;
        LAN2.bandwidth_ramp = 75;
        LAN2.max_pkt_delay = 333;
        LAN2.max_bandwidth = 2000;
        LAN2.min_bandwidth = 1000;
        LAN2.dual_stream_capable = 0;
        LAN2.height = 32;
        LAN2.width = 32;
        LAN2.frame_step = 1;
    }

    /**
     * Capacities in kbps returned by getMaxBandwidthKbps. BGAN at 5000 exceeds
     * MaxDefaultChannelCapacityKbps.
     */
    public static final int MaxLANChannelCapacityKbps = 2000;
    public static final int MaxWLANChannelCapacityKbps = 2000;
    public static final int MaxGPRSChannelCapacityKbps = 20;
    public static final int MaxEDGEChannelCapacityKbps = 200;
    public static final int Max3GUMTSChannelCapacityKbps = 384;
    public static final int MaxHSDPAChannelCapacityKbps = 384;
    public static final int MaxHSUPAChannelCapacityKbps = 2000;
    public static final int MaxBGANChannelCapacityKbps = 5000;
    public static final int MaxCDMAChannelCapacityKbps = 150;
    public static final int MaxEVDO0ChannelCapacityKbps = 150;
    public static final int MaxEVDOAChannelCapacityKbps = 180;
    
    public static final int MaxDefaultChannelCapacityKbps = 2000;
    public static final int MinDefaultChannelCapacityKbps = 2;
    public static final int MaxMk1Mk2ChannelCapacityKbps = 512;
    
    /**
     * Decimal conversion factor of 1000, not 1024.
     */
    public static final int BitsPerKb = 1000;
    
    /**
     * Text matched by getProfile. The matched strings differ from the enum names in places: UMTS
     * is "3G/UMTS", CDMA is "1XRTT", and EVDO_0 and EVDO_A are "EVDOREV0" and "EVDOREVA".
     */
    public static final String LanProfileName = "LAN";
    public static final String WLanProfileName = "WLAN";
    public static final String GprsProfileName = "GPRS";
    public static final String EdgeProfileName = "EDGE";
    public static final String UmtsProfileString = "3G/UMTS";
    public static final String HsdpaProfileString = "HSDPA";
    public static final String HsupaProfileString = "HSUPA";
    public static final String BganProfileString = "BGAN";
    public static final String CdmaProfileString = "1XRTT";
    public static final String Evdo0ProfileString = "EVDOREV0";
    public static final String EvdoAProfileString = "EVDOREVA";
    
    /**
     * Example: "gprs" matches GprsProfileName ignoring case, giving GPRS and then 20. "UMTS" alone
     * matches nothing, giving UNKNOWN and then 2000.
     */
    public static int getMaxBandwidthKbps(String profileName) {
        Profile p = getProfile(profileName);
        return getMaxBandwidthKbps(p);
    }
    
    /**
     * UNKNOWN and any other value fall to the same 2000 kbps default.
     */
    public static int getMaxBandwidthKbps(Profile profile) {
        switch (profile) {
            case WLAN:  return MaxWLANChannelCapacityKbps;
            case LAN:   return MaxLANChannelCapacityKbps;
            case GPRS:  return MaxGPRSChannelCapacityKbps;
            case EDGE:  return MaxEDGEChannelCapacityKbps;
            case UMTS:  return Max3GUMTSChannelCapacityKbps;
            case HSDPA: return MaxHSDPAChannelCapacityKbps;
            case HSUPA: return MaxHSUPAChannelCapacityKbps;
            case BGAN:  return MaxBGANChannelCapacityKbps;
            case CDMA:  return MaxCDMAChannelCapacityKbps;
            case EVDO_0:return MaxEVDO0ChannelCapacityKbps;
            case EVDO_A:return MaxEVDOAChannelCapacityKbps;
            case UNKNOWN:
            default:
                return MaxDefaultChannelCapacityKbps;
        }
    }
    
    /**
     * The null check comes first because the comparisons below call equalsIgnoreCase on
     * profileName.
     */
    public static Profile getProfile(String profileName) {
        if (profileName == null) {
            return Profile.UNKNOWN;
        }
        
        if (profileName.equalsIgnoreCase(LanProfileName)) {
            return Profile.LAN;
        } else if (profileName.equalsIgnoreCase(WLanProfileName)) {
            return Profile.WLAN;
        } else if (profileName.equalsIgnoreCase(GprsProfileName)) {
            return Profile.GPRS;
        } else if (profileName.equalsIgnoreCase(EdgeProfileName)) {
            return Profile.EDGE;
        } else if (profileName.equalsIgnoreCase(UmtsProfileString)) {
            return Profile.UMTS;
        } else if (profileName.equalsIgnoreCase(HsdpaProfileString)) {
            return Profile.HSDPA;
        } else if (profileName.equalsIgnoreCase(HsupaProfileString)) {
            return Profile.HSUPA;
        } else if (profileName.equalsIgnoreCase(BganProfileString)) {
            return Profile.BGAN;
        } else if (profileName.equalsIgnoreCase(CdmaProfileString)) {
            return Profile.CDMA;
        } else if (profileName.equalsIgnoreCase(Evdo0ProfileString)) {
            return Profile.EVDO_0;
        } else if (profileName.equalsIgnoreCase(EvdoAProfileString)) {
            return Profile.EVDO_A;
        } else {
            return Profile.UNKNOWN;
        }
    }
}
