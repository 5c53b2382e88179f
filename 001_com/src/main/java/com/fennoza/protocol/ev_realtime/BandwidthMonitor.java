package com.fennoza.protocol.ev_realtime;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.VideoPacket;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.udp.packets.UDPVideoPacket;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * <CODE>EV_REALTIME</CODE> BandwidthMonitor implementation.
 * <br><br>
 * Smoothly adjusts our bandwidth estimate based on close to real time information.
 */
public class BandwidthMonitor extends com.fennoza.protocol.BandwidthMonitor
{
    /** the name of this protocol */
    public static final String NAME = "EV_REALTIME";

    /** keeps information about historical packets */
    class HistoryEntry
    {
        /** the size of the packet (including overhead) */
        public int packet_size = 0;
        /** the time stamp of the packet */
        public int time_stamp = 0;
        /** the time stamp latency of the packet (the time since the previous packet arrived) */
        public int tsl = 0;
    };


    /** the history of packets, this is how we determine our bandwidth */
    protected LinkedList<HistoryEntry> m_history = new LinkedList<HistoryEntry>();
    /** the maximum amount of history to store (as a time stamp value) */
    protected int m_max_history = 1000;
    /** the last system clock time we received a packet */
    protected long m_last_received_time = -1;
    /** our estimated required bandwidth of the stream */
    protected volatile int m_stream_speed = 0;
    /** our estimated bandwidth of the client */
    protected volatile int m_client_speed = 0;
    /** the accumulation of the difference between when the packet arrives and when it was recorded */
    protected int m_tsl_diff_acc = 0;
    /** a simple time stamp diff accumulator that does not take missing packets into account */
    protected int m_simple_tsl_diff_acc = 0;
    /** the maximum latency we wish to allow */
    protected int m_max_latency = 500;
    /** the percentage of the estimated client bandwidth that should be used as the rate increase */
    protected int m_bw_modifier = 85;
    /** the last received sequenced packet */
    protected SequenceNumber m_last_seq = null;


    /**
     * Constructs a new BandwidthMonitor with values taken from the configuration.
     */
    public BandwidthMonitor()
    {
        // parseInt throws NumberFormatException if either property is missing or not a number;
        // parsed values of zero or less keep the field defaults.
        this(Integer.parseInt(Configuration.getProperty("max_latency")),
            Integer.parseInt(Configuration.getProperty("bandwidth_modifier")));
    }

    /**
     * Constructs a new BandwidthMonitor with the given values.
     *
     * @param max_latency the maximum acceptable maximum latency (in ms)
     * @param bw_modifier the bandwidth increase value (a percentage of the estimated bandwidth)
     */
    public BandwidthMonitor(int max_latency, int bw_modifier)
    {
        // Non-positive arguments are ignored, leaving 500 ms and 85 percent; unlike the setters,
        // no upper bound is applied here.
        if (max_latency > 0)
            m_max_latency = max_latency;
        if (bw_modifier > 0)
            m_bw_modifier = bw_modifier;
    }


    /**
     * Called to indicate that a packet has been received.
     * Determines our current estimated stream and client bandwidth.  We keep an ongoing time stamp
     * latency accumulator, if this goes too high (greater than our max acceptable latency) we request
     * an increase in bandwidth based on our estimated client bandwidth and our bandwidth modifier.
     *
     * @param pkt the packet that has been received
     * @return -1 if no change request, if 0+ a bandwidth change request should go out
     */
    public int packetReceived(VideoPacket pkt)
    {
        // if this the first packet?
        if (m_last_received_time == -1)
        {
            // yes, just initialize the timer and return
            m_last_received_time = System.currentTimeMillis();
            // The first packet only starts the clock, since there is no previous arrival to
            // measure a gap from; it adds nothing to history or the accumulators.
            return -1;
        }

        long curr = System.currentTimeMillis();
        int ts = pkt.getTimeStamp();
        // tsl is the measured gap since the previous arrival in ms, and ts is the gap the stream
        // recorded, so ts - tsl goes negative when a packet arrives later than recorded.
        int tsl = (int)(curr - m_last_received_time);
        SequenceNumber seq = null;
        if (pkt instanceof UDPVideoPacket)
            seq = ((UDPVideoPacket)pkt).getSequenceNum();

        // are we confident that this is not a missed packet?
        if ((seq == null) || ((m_last_seq != null) && (SequenceNumber.getDistance(m_last_seq, seq) == 1)))
        {
            // add in the difference, a positive total is clamped back to 0
            m_tsl_diff_acc += ts - tsl;
            // Clamping at 0 stops early packets from banking credit against later lag. Example: ts
            // 40, tsl 100 gives -60; then ts 40, tsl 10 gives -30, not +30.
            if (m_tsl_diff_acc > 0)
                m_tsl_diff_acc = 0;
        }

        // update the simple time stamp tracker
        m_simple_tsl_diff_acc += ts - tsl;
        if (m_simple_tsl_diff_acc > 0)
            m_simple_tsl_diff_acc = 0;

        // update the last sequence number
        if ((seq != null) && ((m_last_seq == null) || (SequenceNumber.getDistance(m_last_seq, seq) > 0)))
            m_last_seq = seq;

        // add this packet to the history
        HistoryEntry h = new HistoryEntry();
        h.packet_size = pkt.getPacketBytes().length;
        h.time_stamp = ts;
        h.tsl = tsl;
        // The newest entry goes first, so the walk below counts the most recent packets first.
        m_history.add(0, h);
        m_last_received_time = curr;

        // we need to have more than 3 values
        if (m_history.size() > 3)
        {
            int total_stream_bytes = 0;
            int total_stream_time = 0;
            int total_client_bytes = 0;
            int total_client_time = 0;

            // Entries are counted until a total reaches m_max_history, so the last counted entry
            // can take the total past 1000.
            Iterator it = m_history.iterator();
            while (it.hasNext())
            {
                h = (HistoryEntry)it.next();

                // assume that we're not going to keep this entry
                boolean keeper = false;

                // do we need this time stamp info?
                if (total_stream_time < m_max_history)
                {
                    // yes, count it as part of the stream speed
                    total_stream_bytes += h.packet_size;
                    total_stream_time += h.time_stamp;

                    // keep it, as it counted for something
                    keeper = true;
                }

                // do we need this time stamp latency info?
                if (total_client_time < m_max_history)
                {
                    // yes, count it as part of the client speed
                    total_client_bytes += h.packet_size;
                    total_client_time += h.tsl;

                    // keep it, as it counted for something
                    keeper = true;
                }

                // make sure that we're not storing things that mean nothing
                if (!keeper && (m_history.size() > 5))
                    it.remove();
            }

            // update our estimates
            m_stream_speed = total_stream_time == 0 ? 0 : (int)Math.min((long)total_stream_bytes * 8000 / total_stream_time, Integer.MAX_VALUE);
            m_client_speed = total_client_time == 0 ? 0 : (int)Math.min((long)total_client_bytes * 8000 / total_client_time, Integer.MAX_VALUE);
        }

        // The decision uses the simple accumulator, which also counts packets after a sequence
        // gap. Example: client speed 1000000 at 85 percent returns 850000; 0 is a valid request
        // when no estimate exists yet.
        if (m_simple_tsl_diff_acc < -m_max_latency)
        {
            // we've got a huge amount of latency!  get rid of it by requesting an increase in bandwidth
            int adjust = m_client_speed * m_bw_modifier / 100;

            return adjust;
        }
        else
        {
            // no change desired
            return -1;
        }
    }

    /**
     * Returns our estimated stream bandwidth based on our historical packet information.
     *
     * @return our estimated stream bandwidth, in bits per second
     */
    public int getStreamBandwidth()
    {
        return m_stream_speed;
    }

    /**
     * Returns our estimated client bandwidth based on our historical packet information.
     * This includes latency problems and buffer issues.
     *
     * @return our estimated client bandwidth, in bits per second
     */
    public int getClientBandwidth()
    {
        return m_client_speed;
    }

    /**
     * Called to indicate that a change request is going out to the streamer.  This will tell the Bandwidth
     * Monitor to wait a while before worrying about latency again.  This is accomplished by moving the
     * accumulators back towards 0.
     */
    public void changeRequested()
    {
        // we've just send out a change request, so we should not worry about latency for a while
        // just clear out the tsl accumulators
        m_tsl_diff_acc = m_tsl_diff_acc + m_max_latency > 0 ? 0 : m_tsl_diff_acc + m_max_latency;
        // The gated accumulator moves up by m_max_latency, capped at 0 (-700 with 500 becomes
        // -200); the simple one, which drives requests, restarts from 0.
        m_simple_tsl_diff_acc = 0;
    }

    /**
     * Resets this bandwidth monitor
     */
    public void clear()
    {
        // Setting the time back to -1 makes the next packet be treated as the first again.
        m_history.clear();
        m_last_received_time = -1;
        m_stream_speed = 0;
        m_client_speed = 0;
        m_tsl_diff_acc = 0;
        m_simple_tsl_diff_acc = 0;
        m_last_seq = null;
    }


    /**
     * Sets the maximum acceptable latency for this bandwidth monitor.
     *
     * @param max_latency the maximum acceptable latency (in ms)
     */
    public void setMaxLatency(int max_latency)
    {
        // Only values from 1 to 499999 are accepted; anything else is silently ignored.
        if ((max_latency > 0) && (max_latency < 500000))
            m_max_latency = max_latency;
    }

    /**
     * Sets the bandwidth increase value (a percentage of the estimated bandwidth)
     *
     * @param bw_modifier the bandwidth increase value (a percentage of the estimated bandwidth)
     */
    public void setBandwidthModifier(int bw_modifier)
    {
        // Only values from 1 to 100 are accepted, although the constructor accepts values above
        // 100.
        if ((bw_modifier > 0) && (bw_modifier <= 100))
            m_bw_modifier = bw_modifier;
    }
}
