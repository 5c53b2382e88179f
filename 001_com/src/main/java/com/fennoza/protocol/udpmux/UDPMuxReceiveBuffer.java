package com.fennoza.protocol.udpmux;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udpmux.messages.MessageBlock;
import com.fennoza.protocol.udpmux.messages.MessageSegment;
import com.fennoza.protocol.udpmux.messages.MuxMessage;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reassembles segments into messages per (type, stream index) and releases each stream's messages
 * in sequence order.
 */
public class UDPMuxReceiveBuffer {
	// Reassembly of received messages
	/**
	 * Each RcvQueueEntry entry corresponds to a unique message type and stream index in
	 * {@link UDPMuxReceiveBuffer#m_recv_queue}.
	 * <p>
	 * {@link RcvQueueEntry#messages} contains a list of {@link RcvdMessage}s received and being assembled,
	 * but not yet complete, or reset. The list is ordered by continuously incrementing SequenceNumbers;
	 * entries for messages that have not been received yet are kept as placeholders without a message,
	 * so that an entry can be looked up by its distance from the first one. Incomplete entries at the
	 * head of the list are dropped once their timeout, if any, has passed.
	 */
	protected Map<TypeAndIndex, RcvQueueEntry> m_recv_queue;
	protected VideoLost m_video_lost;
	
	/**
	 * The RcvdMessage class keeps track of a received message, the time it's first received,
	 * the time it was last received, and the sequence number. This is to be kept in a
	 * drop-queue so that we can time-out message slots that have incomplete data.
	 */
	protected class RcvdMessage {
		public RcvdMessage(){
			this(null);
		}
		
		public RcvdMessage(MuxMessage m){
			msg = m;
			first_recv = last_recv = System.currentTimeMillis();
		}
		
		public SequenceNumber seq;
		public MuxMessage msg;
		public long first_recv;
		public long last_recv;
	}
	
	protected class RcvQueueEntry {
		public RcvQueueEntry(){
			messages = new LinkedList<RcvdMessage>();
			timeout = -1;
		}
		public LinkedList<RcvdMessage> messages;
		public boolean ignored = false;  
		public SequenceNumber last_seq; // sequence number of the last entry added to this queue
		public int timeout;  // timeout in ms, or -1 for no timeout
	}

	// maps message type to timeout
	protected Map<Integer,Integer> timeOutsByType = new HashMap<>();

	public UDPMuxReceiveBuffer(){
		m_recv_queue = new HashMap<TypeAndIndex, RcvQueueEntry>();
		m_video_lost = new VideoLost(false, 0);
	}
	
	/**
	 * Callback method to inform the UDPMuxReceiveBuffer that it has received a packet.
	 * @param segs List containing the {@link MessageSegment}s that were just received.
	 * @throws ParseException if there is a problem parsing the packet.
	 */
	public void packetReceived(List<MessageSegment> segs) throws ParseException
	{
		for (MessageSegment m : segs)
		{
			m.getMessage();
			// Assuming single IndexedMessageBlocks in MuxMessages for now.
			MessageBlock first_block = m.getBlocks().get(0);

			// Each stream consists of a single message type and a (stream) index.
			TypeAndIndex key = new TypeAndIndex(m.getMessage().getType(), m.getStreamIndex());

			// Find the entry associated with the message's type and stream index
			RcvQueueEntry queue_entry = m_recv_queue.get(key);
			if (queue_entry == null)
				m_recv_queue.put(key, queue_entry = new RcvQueueEntry());

			// ignore streams that are marked as such.
			if (queue_entry.ignored) {
				Slf4jLoggerManager.getSystemLogger().debug("Ignoring message type " + m.getMessage().getType());
				continue;
			}

			// Refreshed from the per-type map on every segment. The value is -1 if setTimeout was
			// never called for this type.
			queue_entry.timeout = getTimeOut(m.getMessage().getType());

			// The message type entry
			LinkedList<RcvdMessage> queue = queue_entry.messages;

			///////////////////////////////////////////////////////////////////////
			// Attempt to create one or more messages and integrate the segment into
			// the corresponding message
			///////////////////////////////////////////////////////////////////////

			if (queue.isEmpty()){
				// it's possible that there is a last seq # for this stream which has not yet been deleted
				// if so we need to add some dummy Lost msg's
				SequenceNumber last_seq = queue_entry.last_seq;
				if (last_seq != null){
					// Once the queue has drained, last_seq is all that marks progress. Anything at
					// or before it has already been delivered or dropped.
					if (SequenceNumber.getDistance(last_seq, m.getMessage().getSequenceNumber()) <= 0){
						continue;  // stale message, don't give it to application
					}
					
					SequenceNumber tmp = last_seq;
					// Adds placeholders strictly between last_seq and the incoming number.
					// Example: last_seq 5 and incoming 8 add 6 and 7; 8 itself is added below.
					while (SequenceNumber.getDistance(tmp,m.getMessage().getSequenceNumber()) > 1){
						tmp = tmp.increment();
						RcvdMessage msg = new RcvdMessage();
						msg.seq = tmp;
						queue.add(msg);
					}
					// note no placeholder is added for a message that is exactly the next seq #
				}
			}
			
			// Is the incoming packet older than the first packet in the queue?
			if (!queue.isEmpty() 
					&& SequenceNumber.getDistance(queue.getFirst().seq, m.getMessage().getSequenceNumber()) < 0) {
				// If so, drop it
				continue;
			}

			// Find the message entry associated with the incoming packet, create it if necessary
			RcvdMessage rcvd_msg = null;
			// Three cases follow. An empty queue starts fresh. A number at or before the tail maps
			// to list index = distance from the head, which holds only because entries are
			// contiguous. A newer number appends entries up to and including it.
			if (queue.isEmpty()) {
				// No dummy messages, just create the new packet 
				rcvd_msg = new RcvdMessage();
				rcvd_msg.seq = m.getMessage().getSequenceNumber();
				queue.add(rcvd_msg);
			}
			else if (SequenceNumber.getDistance(queue.getLast().seq, m.getMessage().getSequenceNumber()) <= 0) {
				// Found the corresponding packet entry, update its last receive time
				rcvd_msg = queue.get(SequenceNumber.getDistance(queue.getFirst().seq, m.getMessage().getSequenceNumber()));
				rcvd_msg.last_recv = System.currentTimeMillis();
			}
			else {
				// create dummy messages for all of those that I haven't received and the actual message after
				while (SequenceNumber.getDistance(queue.getLast().seq, m.getMessage().getSequenceNumber()) > 0) {
					// When the loop ends, rcvd_msg is the last entry added, which is the one for
					// the incoming number.
					rcvd_msg = new RcvdMessage();
					rcvd_msg.seq = queue.getLast().seq.increment();
					queue.add(rcvd_msg);
				}
			}
			
			//----------------------------------------------
			// Create new packet and integrate this message segment.
			//----------------------------------------------
			if (rcvd_msg.msg == null) {
				// The message is built from the first segment seen for this number. Placeholders
				// get their message here once a segment arrives.
				rcvd_msg.msg = new MuxMessage(m.getMessage());
			}
			
			try
			{
				rcvd_msg.msg.integrateSegment(m);
			}
			catch(MuxProtocolException e)
			{
				// Aborts the remaining segments. Segments earlier in segs have already been
				// applied.
				throw new ParseException("Caught exception while integrating message segment.", e);
			}
			
			// Records the tail of the queue so the stale check above still works after the queue
			// drains.
			queue_entry.last_seq = queue.getLast().seq;
		}
	}

	/**
	 * Get the next a complete message that is possible to construct, removing it from the receive queue.
	 *
	 * @return The next possible complete message or null if no complete message can be contructed.
	 */
	public MuxMessage getNextCompleteMessage() {
		// Stream order follows HashMap iteration, which is unspecified. At most one message is
		// returned per call.
		for (TypeAndIndex typeKey : m_recv_queue.keySet())
		{
			if (m_recv_queue.get(typeKey) == null || m_recv_queue.get(typeKey).ignored) {
				continue;
			}

			int timeout = m_recv_queue.get(typeKey).timeout;
			long now = System.currentTimeMillis();

			LinkedList<RcvdMessage> queue = m_recv_queue.get(typeKey).messages;
			if (queue != null){
				while (!queue.isEmpty()) {
					RcvdMessage m = queue.getFirst();
					// Only the head is considered. A complete message behind an incomplete head
					// waits until the head completes or times out.
					if ((m.msg != null) && m.msg.isComplete()) {
						// found a completed message, mark it as received
						queue.removeFirst();
						return m.msg;
					}

					// Measured from first_recv. Placeholders get it when created, so a message
					// that never arrives still times out. A timeout of 0 or -1 never expires.
					if (timeout > 0 && now - m.first_recv >= timeout) {
						// packet timed out
						queue.removeFirst();
						// type 1 is video
						if (typeKey.type == 1) {
							// Only the latest loss is kept. An earlier loss on another stream is
							// overwritten before isVideoLost() reads it.
							m_video_lost = new VideoLost(true, typeKey.index);
						}
					}
					else {
						// the head of the queue was incomplete, give it more time
						break;
					}
				}
			}
		}

		// no complete messages
		return null;
	}

	/**
	 * @return whether a video message has been lost since the last call, and on which stream;
	 * the lost state is reset by this call.
	 */
	public VideoLost isVideoLost() {
		// Reads the state and resets it in one step, so each loss is reported once.
		VideoLost result = new VideoLost(m_video_lost);
		m_video_lost = new VideoLost(false, 0);
		return result;
	}
	
	// represents the streamIndex for a lost video message
	public static class VideoLost {
		public final boolean lost;
		public final int streamIndex;

		public VideoLost(boolean lost, int streamIndex) {
			this.lost = lost;
			this.streamIndex = streamIndex;
		}

		public VideoLost(VideoLost videoLost) {
			this.lost = videoLost.lost;
			this.streamIndex = videoLost.streamIndex;
		}
	}

	public void setTimeout(int type, int timeout)
	{
		// Updates existing streams now. The map entry below covers streams created later.
		for (Map.Entry<TypeAndIndex, RcvQueueEntry> entry : m_recv_queue.entrySet()) {
			if (entry.getKey().type == type) {
				entry.getValue().timeout = timeout;
			}
		}

		timeOutsByType.put(type, timeout);
	}

	private int getTimeOut(int type) {
		return timeOutsByType.getOrDefault(type, -1);
	}

	// No-op; timed-out messages are dropped in getNextCompleteMessage()
	public void timeoutMessages(){
	}

	public void reset(int type, int stream_index){
		TypeAndIndex key = new TypeAndIndex(type, stream_index);
		RcvQueueEntry entry = m_recv_queue.get(key);
		if (entry != null){
			entry.messages.clear();
			// Clearing last_seq as well lets the next segment start a fresh sequence. Otherwise
			// lower numbers after the reset would be dropped as stale.
			entry.last_seq = null;
		}
	}

	public void ignore(int type, int stream_index)
	{
		// Only streams already seen can be marked. Queued messages stay in place but are skipped
		// until repaired().
		TypeAndIndex key = new TypeAndIndex(type, stream_index);
		RcvQueueEntry entry = m_recv_queue.get(key);
		if (entry != null){
			entry.ignored = true;
		}
	}
	
	public void repaired(int type, int stream_index)
	{
		// Segments that arrived while ignored were discarded and are not recovered.
		TypeAndIndex key = new TypeAndIndex(type, stream_index);
		RcvQueueEntry entry = m_recv_queue.get(key);
		if (entry != null){
			entry.ignored = false;
		}
	}
}
