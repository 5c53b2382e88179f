/*
 * Defines a fixed set of protocol constants, each identified by a private numeric id. Each
 * constant gives a display name through toString and a flag saying whether it needs its data in
 * order; only TCP sets that flag. The constructor is private, so these constants are the only
 * instances.
 */
package com.fennoza.protocol;

/** 
 * Class to hold the various supported protocols.
 */
public class Protocol
{
   private static final int EV_UDP_ID = 1;
   private static final int EV_RUDP_ID = 2;
   private static final int EV_TCP_ID = 3;
   private static final int EV_MULTICAST_ID = 6;
   private static final int EV_MUX_ID = 7;
   private static final int EV_IP_RADIO_ID = 8;
   
   
   private static final int TCP_ID = 4;
   private static final int UDP_ID = 5;
   
   public static final Protocol EV_TCP = new Protocol(EV_TCP_ID);
   public static final Protocol EV_UDP = new Protocol(EV_UDP_ID);
   public static final Protocol EV_RUDP = new Protocol(EV_RUDP_ID);
   public static final Protocol EV_MULTICAST = new Protocol(EV_MULTICAST_ID);
   public static final Protocol EV_IP_RADIO = new Protocol(EV_IP_RADIO_ID);
   
   public static final Protocol TCP = new Protocol(TCP_ID);
   public static final Protocol UDP = new Protocol(UDP_ID);
   public static final Protocol EV_MUX = new Protocol(EV_MUX_ID);
   
   /**
    * This block must come after the constant declarations because static initializers run in
    * textual order. If it came earlier, TCP would still be null here.
    */
   static
   {
      TCP.requires_ordered_data = true;
   }
   
   private int id;
   private boolean requires_ordered_data;
   
   private Protocol(int id)
   {
      this.id = id;
      requires_ordered_data = false;
   }
   
   public boolean requiresOrderedData()
   {
      return requires_ordered_data;
   }
   
   public String toString()
   {
      String name = null;
      
      switch(id)
      {
      case EV_MULTICAST_ID:
         name = "ev_multicast";
         break;
      case EV_UDP_ID:
         name = "ev_udp";
         break;
      case EV_RUDP_ID:
         name = "ev_rudp";
         break;
      case EV_TCP_ID:
         name = "ev_tcp";
         break;
      case EV_MUX_ID:
         name = "ev_mux";
         break;
      case TCP_ID:
         name = "TCP";
         break;
      case EV_IP_RADIO_ID:
         name = "ip_radio";
         break;
      default:
         name = "Unknown";
      }
      
      return name;
   }
   
   /**
    * Two Protocol objects are equal when their ids match. Because the constructor is private, this
    * gives the same answer as comparing the constants themselves.
    */
   public boolean equals(Object o)
   {
      if(o == this)
         return true;
      
      if(o != null && o instanceof Protocol)
         return id == ((Protocol)o).id;
      
      return false;
   }
}
