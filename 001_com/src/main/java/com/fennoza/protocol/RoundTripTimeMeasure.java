package com.fennoza.protocol;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.LinkedHashMap;

/**
 * This class is used to measure the round trip time based on acked packets. It's designed so that it
 * can determine how long to wait to resend packets.
 */
public class RoundTripTimeMeasure {
	/**
	 * Maximum number of send times kept; the oldest entries are thrown out when the limit is
	 * exceeded. A bigger number means a better chance to eventually get back a lost ack.
	 */
	public static final int MAX_STATS_SIZE = 100;

	/**
	 * This maps packet sequence number to the time it was sent (in millis) so that when it is acked we
	 * can calculate the round trip time.
	 */
	private LinkedHashMap<SequenceNumber, Long> m_stats = new LinkedHashMap<SequenceNumber, Long>();

	/**
	 * Smoothed round trip time.
	 */
	private long m_srtt = 0;

	/**
	 * Round trip time variance. Starts at 750 milliseconds.
	 */
	private long m_rtt_var = 750;

	/**
	 * Timeout value in milliseconds.
	 */
	private long m_timeout = 0;

	/**
	 * Default constructor.
	 */
	public RoundTripTimeMeasure() {
		// With srtt 0 and variance 750, this sets the first timeout to 0 + 4 * 750 = 3000 ms.
		calcTimeout();
	}

	/**
	 * Call to inform the measure that a packet has been sent. The time that it has been sent is recorded so
	 * that when it is acked the round trip time can be calculated.
	 * 
	 * @param seq
	 *            Sequence number of the packet, same as the sequence number that will be in the acks.
	 */
	public void packetSent(SequenceNumber seq) {
		synchronized (m_stats) {
			m_stats.put(seq, System.currentTimeMillis());

			// Drops the oldest insertion to stay at 100 entries. Sending a sequence number again
			// overwrites its time but keeps its place.
			if (m_stats.size() > MAX_STATS_SIZE) {
				SequenceNumber first = m_stats.keySet().iterator().next();

				m_stats.remove(first);
			}
		}
	}

	/**
	 * Calculate the round trip time if the packet sent time was previously recorded.
	 * 
	 * @param seq
	 *            Sequence id of the packet that was sent.
	 */
	public void packetAcked(SequenceNumber seq) {
		synchronized (m_stats) {
			Long send = m_stats.remove(seq);

			if (send != null) {
				long rtt = System.currentTimeMillis() - send.longValue();
				long delta = rtt - m_srtt;

				// Gains are 1/8 for the mean and 1/4 for the deviation. Integer division
				// truncates, so a delta between -7 and 7 leaves srtt unchanged. For example, srtt
				// 0, variance 750 and rtt 200 give srtt 25 and variance 750 + (-550 / 4) = 613.
				m_srtt = m_srtt + (delta / 8);

				if (delta < 0)
					delta = -delta;

				m_rtt_var = m_rtt_var + ((delta - m_rtt_var) / 4);
				calcTimeout();

				if (Slf4jLoggerManager.getSystemLogger().isDebugEnabled())
					Slf4jLoggerManager.getSystemLogger().debug("RTT updated to " + m_srtt + " (var = " + m_rtt_var + ")");
			}
		}
	}

	/**
	 * Called to update the timeout value as well as to clear anything that we have logged as being sent
	 * for the given packet, when we don't get an ack in time.
	 * 
	 * @param seq
	 *            - SequenceNumber of the packet that timed out
	 */
	public void packetTimedOut(SequenceNumber seq) {
		synchronized (m_stats) {
			m_stats.remove(seq);

			// For example, 3000 becomes 3600.
			m_timeout += (20 * m_timeout) / 100; // increment by 20%

			if (m_timeout > 60000) // do not go over 60 seconds for
				// timeouts!
				m_timeout = 60000;
		}
	}

	/**
	 * Returns the smoothed round trip time (in milliseconds).
	 * 
	 * @return the round trip time
	 */
	public long getRTT() {
		return m_srtt;
	}

	/**
	 * Returns the calculated timeout value in milliseconds. Note that this should be the maximum amount of
	 * time we will wait for an ack to come in before we give up.
	 * 
	 * @return timeout value
	 */
	public long getTimeout() {
		return m_timeout;
	}

	/**
	 * Calculates the timeout based on RTT and mean deviation.
	 */
	private long calcTimeout() {
		long timeout = m_srtt + 4 * m_rtt_var;

		// A timeout above the new estimate shrinks by 10% per call instead of dropping at once.
		// For example, 3000 against 2477 becomes 2700. The floor below keeps it at least 100 ms
		// above srtt.
		if (m_timeout > timeout)
			m_timeout -= m_timeout / 10;
		else
			m_timeout = timeout;

		if (m_timeout < 100 + m_srtt)
			m_timeout = 100 + m_srtt;

		if (m_timeout > 60000) // do not go over 60 seconds for timeouts!
			m_timeout = 60000;

		return m_timeout;
	}
}
