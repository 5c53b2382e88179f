/*
 * Chooses a bandwidth monitor implementation by the retransmission_protocol configuration property
 * and builds it by reflection. It also declares what every implementation provides: taking
 * received video packets, reporting client and stream bandwidth, and changing the latency and
 * modifier settings. Creation logs a warning and returns null when the name is unknown or
 * construction throws.
 */
package com.fennoza.protocol;

import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public abstract class BandwidthMonitor
{
   private static HashMap<String, Class> WATCHER_CLASS_LOOKUP = new HashMap<String, Class>();
   static
   {
      WATCHER_CLASS_LOOKUP.put("EV_REALTIME", com.fennoza.protocol.ev_realtime.BandwidthMonitor.class);
   }

   public static BandwidthMonitor newInstance(int max_latency, int bandwidth_modifier)
   {
      String watcher_algo = Configuration.getProperty("retransmission_protocol");
      // Keys are stored in upper case, so the configured name matches in any case; for example
      // "ev_realtime" finds the "EV_REALTIME" entry.
      Class algo_class = WATCHER_CLASS_LOOKUP.get(watcher_algo.toUpperCase());
      
      if (algo_class == null)
      {
         Slf4jLoggerManager.getSystemLogger().warn("Tried to get BandwidthMonitor that doesn't exist: " + watcher_algo);
         return null;
      }
      else
      {
         try
         {
            Class[] parm_types = {int.class, int.class};
            // The implementation needs a public constructor that takes (int max_latency, int
            // bandwidth_modifier) in that order, because getConstructor finds only public
            // constructors.
            Constructor contructor = algo_class.getConstructor(parm_types);
            Object[] args = {new Integer(max_latency), new Integer(bandwidth_modifier)};
            return (BandwidthMonitor)contructor.newInstance(args);
         }
         catch(Exception e)
         {
            Slf4jLoggerManager.getSystemLogger().warn("Got an exception creating BandwidthMonitor: " + watcher_algo + ", " + e.getMessage());
            return null;
         }
      }
   }

   public abstract int packetReceived(VideoPacket p);
   public abstract void changeRequested();
   public abstract int getClientBandwidth();
   public abstract int getStreamBandwidth();
   public abstract void clear();
   public abstract void setMaxLatency(int max_latency);
   public abstract void setBandwidthModifier(int bandwidth_modifier);
}
