/*
 * Static helpers that map a link type name to a fixed capacity maximum and decode a packed or
 * indexed dimension value into a vertical resolution.
 */
package com.fennoza.server.webservices.rest;

public class EncoderProfileUtils {
    /**
     * This table is read by index in getHeight, which takes the number after "x" as the height.
     */
    private static final String[] DIMS = new String[]{ "96x64", "128x96", "160x128", "192x160", "224x160", "256x192", "256x224", "320x224", "352x288", "512x288", "704x288", "512x576", "704x576" };

    /**
     * Names are matched exactly and case-sensitively. Any unlisted name returns 2000000, and a
     * null argument throws NullPointerException.
     */
    public static int getChannelCapacityMaximum(String chCapacityUnitsIndex) {
        if (chCapacityUnitsIndex.equals("LAN")) {
            return 2000000;
        } else if (chCapacityUnitsIndex.equals("WLAN")) {
            return 2000000;
        } else if (chCapacityUnitsIndex.equals("GPRS")) {
            return 20000;
        } else if (chCapacityUnitsIndex.equals("EDGE")) {
            return 200000;
        } else if (chCapacityUnitsIndex.equals("3G/UMTS")) {
            return 384000;
        } else if (chCapacityUnitsIndex.equals("HSDPA")) {
            return 384000;
        } else if (chCapacityUnitsIndex.equals("HSUPA")) {
            return 2000000;
        } else if (chCapacityUnitsIndex.equals("BGAN")) {
            return 5000000;
        } else if (chCapacityUnitsIndex.equals("1XRTT")) {
            return 150000;
        } else if (chCapacityUnitsIndex.equals("EVDOREV0")) {
            return 150000;
        } else if (chCapacityUnitsIndex.equals("EVDOREVA")) {
            return 180000;
        }else if (chCapacityUnitsIndex.equals("LTE")) {
            return 2000000;
        } else {
            return 2000000;
        }
    }
    
    
    public static int getHeight(int dim)
    {
        if (dim == -200)//0xFF38
            return -1;
        else if(dim >> 16 > 0) //high word nonzero, low word is vertical res
            return dim & 0xFFFF;
        else if (dim < DIMS.length)//enum encoding
            return Integer.parseInt(DIMS[dim].split("x")[1]);
        else
            return -1;
    }

}
