package com.fennoza.protocol.udpmux;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udpmux.messages.MessageBlock;
import com.fennoza.protocol.udpmux.messages.MessageBlockPool;
import com.fennoza.protocol.udpmux.messages.MessageHeader;
import com.fennoza.protocol.udpmux.messages.MessageSegment;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Convenience class for storing data pending a send.
 */
public class UDPMuxSendBuffer {

	/**
	 * Maximum number of times we'll send a block; once reached a further
	 * timeout raises a TooManyTimeoutsException.
	 */
	public static final int UDP_MUX_MAX_RESENDS = 10;

	/**
	 * State of the queued blocks - Am I assigned to a packet? Am I unassigned?
	 */
	public enum BlockState {
		/**
		 * Lifecycle: assigned when queued, send_pending once put in a segment, then sent
		 * (pendingDataSent) or back to ready (pendingDataNotSent); sent becomes timed_out on a
		 * timeout. Blocks leave the queue only on an ACK or a purge.
		 */
		assigned, // Queued
		ready, // Waiting to send
		send_pending, // Next packet created
		sent, // This is sticky.
		timed_out // Try and send this in the next packet, if possible
	}

	/**
	 * Container and state for an individual queued message block.
	 */
	protected class QueuedMessageBlock {

		/** Sequence number of the parent message */
		public SequenceNumber message_seq;

		/** Type id of the parent message */
		public int message_type;

		/** Stream Index */
		public int stream_index;

		/** Stored block of data. */
		public MessageBlock block;

		/** Sequence numbers of the packets we were sent in. */
		public HashSet<SequenceNumber> seqs = new HashSet<SequenceNumber>();

		/** State of the stored block. */
		public BlockState state;

		/**
		 * For debugging mostly - this is the size of the parent message in
		 * blocks, not the size of the list.
		 */
		public int message_size;

		public final String stateAsString() {
			switch (state) {
			case assigned:
				return "assigned";
			case send_pending:
				return "send pending";
			case sent:
				return "sent";
			case timed_out:
				return "timed out";
			case ready:
				return "ready";
			}
			return "UNKNOWN";
		}

		/** Has this block been sent in for a specific seq number? */
		public boolean wasSent(SequenceNumber packet_seq) {
			return seqs.contains(packet_seq);
		}

		/** How many times has this block been sent? */
		public int getSendCount() {
			return seqs.size();
		}

		@Override
		public String toString() {
			String ret = "QMB: " + stateAsString() + " type=" + message_type +
					" mseq=" + message_seq + " sent=" + seqs.toString();
			return ret;
		}

	}

	// Sequence for the next, not yet sent blocks
	protected class SendQueueState {
		/**
		 * When set, addData refuses new data for this type and stream.
		 */
		public boolean ignored;
		/**
		 * Sequence number given to the next message added; every block of one message shares it.
		 */
		public SequenceNumber seq;

		public SendQueueState(int seq_length) {
			seq = new SequenceNumber(0, seq_length);
		}
	}

	/** Maintain a list of message blocks that may be sent. */
	private List<QueuedMessageBlock> m_send_queue = new LinkedList<QueuedMessageBlock>();

	/**
	 * One state per (type, stream index) pair, so each stream numbers its messages independently;
	 * entries are created by getSendQueueState.
	 */
	private Map<TypeAndIndex, SendQueueState> m_queue_states = new HashMap<TypeAndIndex, SendQueueState>();

	public UDPMuxSendBuffer() {
		reset();
	}

	/**
	 * Reset the send buffer and channel states.
	 */
	public void reset() {
		synchronized (m_send_queue) {
			m_send_queue.clear();
		}
		m_queue_states.clear();
	}

	/**
	 * Purge all queue messages of a certain type.
	 */
	public void purgeType(int type) {
		synchronized (m_send_queue) {
			Iterator<QueuedMessageBlock> i = m_send_queue.iterator();
			while (i.hasNext()) {
				QueuedMessageBlock qmb = i.next();
				if (qmb.message_type == type) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Mark a channel as ignored so no further data is accepted for it.
	 */
	public void ignoreType(int type) {
		setTypeIgnored(type, true);
	}

	/**
	 * Take a channel back off the ignore list.
	 */
	public void repairedType(int type) {
		setTypeIgnored(type, false);
	}

	private void setTypeIgnored(int type, boolean ignored) {
		synchronized (m_send_queue) {
			// The states are keyed by type and stream index, so every stream of the type is marked.
			for (Map.Entry<TypeAndIndex, SendQueueState> e : m_queue_states.entrySet()) {
				if (e.getKey().type == type) {
					e.getValue().ignored = ignored;
				}
			}
		}
	}

	/**
	 * Add some data to the send queue.
	 */
	public boolean addData(int type, byte[] bytes, int offset, int len, int stream_index, int mux_version) {
		synchronized (m_send_queue) {
			try {
				SendQueueState state = getSendQueueState(type, stream_index, mux_version);

				// Cancel sending on channels to ignore.
				if (state == null || state.ignored) {
					return false;
				}

				// Round up into 32-byte blocks: len 70 gives 3 blocks (32, 32, 6). len 0 queues
				// nothing, but the sequence number still advances.
				int num_blocks = (len + 32 - 1) / 32;

				// Blocks are collected first and appended together, so an exception from
				// setContent or setIndex leaves the queue and the sequence number unchanged.
				ArrayList<QueuedMessageBlock> to_add = new ArrayList<QueuedMessageBlock>();

				for (int i = offset; i < (offset + len); i += 32) {
					MessageBlock b = MessageBlockPool.get();
					// The last block takes the remainder; all others are a full 32 bytes.
					b.setContent(bytes, i, (offset + len - i > 32 ? 32 : offset + len - i));
					// Index is counted from the start of the message, not from the array offset.
					b.setIndex((i - offset) / 32);
					QueuedMessageBlock q = new QueuedMessageBlock();
					q.state = BlockState.assigned;
					q.message_type = type;
					q.message_seq = state.seq;
					q.message_size = num_blocks;
					q.block = b;
					q.stream_index = stream_index;
					to_add.add(q);
				}

				m_send_queue.addAll(to_add);

				// Each successful call uses one sequence number for its (type, stream).
				state.seq = state.seq.increment();
			} catch (MuxProtocolException e) {
				Slf4jLoggerManager.getSystemLogger().warn(
						"Caught exception while adding data to UDPMuxSendBuffer.", e);
				return false;
			}
		}
		return true;
	}

	private SendQueueState getSendQueueState(int type, int stream_index, int mux_version) {
		// Mux version 1 uses 11 bit sequence numbers, later versions 15 bits.
		final int seq_length = (mux_version == 1 ? 11 : 15);
		// The bit width is fixed when the state is first created; a later call with another
		// mux_version keeps it.
		return m_queue_states.computeIfAbsent(new TypeAndIndex(type, stream_index),
				typeAndIndex -> new SendQueueState(seq_length));
	}

	/**
	 * Get the next segment to send packets for. Returns null if no segments are
	 * available. Never puts more into a segment than the integer max_bytes.
	 */
	public MessageSegment getNextSegment(int max_bytes, int mux_version) {
		synchronized (m_send_queue) {

			Iterator<QueuedMessageBlock> it = m_send_queue.iterator();

			while (it.hasNext()) {
				// Find the first qmb that isn't already assigned.
				QueuedMessageBlock b = it.next();

				// Unsent, timed-out and returned blocks are eligible; send_pending and sent blocks
				// are skipped.
				if (b.state == BlockState.assigned ||
						b.state == BlockState.timed_out ||
						b.state == BlockState.ready) {

					QueuedMessageBlock first = b;

					MessageHeader h = MessageHeader.generateEmptyHeader(first.message_type, mux_version);
					h.setStreamIndex(b.stream_index);
					MessageSegment seg = new MessageSegment(h);
					seg.getMessage().setMessageSize(first.message_size);
					seg.getMessage().setSequenceNumber(first.message_seq.value());

					// Check we can at least send the first block.
					if (seg.getLength(first.block) > max_bytes) {
						return null;
					}

					seg.addBlock(first.block);
					// The caller must follow with pendingDataSent or pendingDataNotSent to move
					// these blocks on.
					first.state = BlockState.send_pending;

					while (it.hasNext()) {
						// Find any more that have the same message id.
						// If there aren't any, stop.
						// If there are anymore that would overflow the max
						// bytes then stop.
						b = it.next();

						// Only contiguous blocks of the same message, type and stream join; the
						// first mismatch ends the segment and keeps its state for the next call.
						if (!b.message_seq.equals(first.message_seq) ||
								b.message_type != first.message_type ||
								seg.getLength(b.block) > max_bytes ||
								b.stream_index != first.stream_index) {
							break;
						}
						seg.addBlock(b.block);
						b.state = BlockState.send_pending;
					}

					return seg;
				}
			}

			return null;
		}
	}

	/**
	 * Got an ACK for a packet; remove everything relating to that sequence
	 * number from the queue.
	 */
	public void ackReceived(SequenceNumber packet_seq) {
		synchronized (m_send_queue) {
			Iterator<QueuedMessageBlock> it = m_send_queue.iterator();

			while (it.hasNext()) {
				// Get rid of any sent data.
				QueuedMessageBlock b = it.next();
				// Scanning stops at the first block still assigned; anything behind it is taken as
				// never sent.
				if (b.state == BlockState.assigned) {
					break;
				}
				// A block resent in several packets is removed by an ACK for any one of them.
				if (b.wasSent(packet_seq)) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Did we not receive an ACK in time, and therefore the packet probably
	 * didn't get there? And will need resending?
	 * 
	 * @throws TooManyTimeoutsException
	 */
	public void packetTimedOut(SequenceNumber packet_seq) throws TooManyTimeoutsException {
		synchronized (m_send_queue) {
			Iterator<QueuedMessageBlock> it = m_send_queue.iterator();

			while (it.hasNext()) {
				// Mark everything sent on the timed out seq number to be
				// resent.
				// But make sure we don't resend anything too many times...
				QueuedMessageBlock b = it.next();
				if (b.state == BlockState.assigned) {
					break;
				}
				if (b.wasSent(packet_seq)) {
					// seqs holds one entry per distinct packet, so this throws on the timeout that
					// finds the block already sent UDP_MUX_MAX_RESENDS times.
					if (b.getSendCount() == UDP_MUX_MAX_RESENDS) {
						throw new TooManyTimeoutsException(b.message_type, b.stream_index);
					}
					// timed_out blocks are picked up again by getNextSegment and counted by
					// hasData.
					b.state = BlockState.timed_out;
				}
			}
		}
	}

	/**
	 * We sent some data, so change the internal state for that data and store
	 * the sequence number for later analysis if we get a timeout.
	 */
	public void pendingDataSent(SequenceNumber packet_seq) {
		synchronized (m_send_queue) {
			Iterator<QueuedMessageBlock> it = m_send_queue.iterator();
			while (it.hasNext()) {
				// Set all the send_pending to being sent.
				QueuedMessageBlock b = it.next();
				if (b.state == BlockState.assigned) {
					break;
				}
				// Records the packet number so a later ACK or timeout for that packet finds this
				// block.
				if (b.state == BlockState.send_pending) {
					b.state = BlockState.sent;
					b.seqs.add(packet_seq);
				}
			}
		}
	}

	/**
	 * Failed to send the data? Then the state needs to be put back to ready.
	 */
	public void pendingDataNotSent() {
		synchronized (m_send_queue) {
			Iterator<QueuedMessageBlock> it = m_send_queue.iterator();
			while (it.hasNext()) {
				QueuedMessageBlock b = it.next();
				if (b.state == BlockState.assigned) {
					break;
				}
				if (b.state == BlockState.send_pending) {
					// No packet number is added, so a failed send does not count toward the resend
					// limit.
					b.state = BlockState.ready;
				}
			}
		}
	}

	/**
	 * Do we have anything left to send? Or are we waiting on ACK's?
	 */
	public boolean hasData() {
		synchronized (m_send_queue) {
			Iterator<QueuedMessageBlock> it = m_send_queue.iterator();
			while (it.hasNext()) {
				QueuedMessageBlock b = it.next();
				// Sent blocks awaiting an ACK do not count, so false can still mean unacknowledged
				// data is queued.
				if (b.state == BlockState.assigned ||
						b.state == BlockState.timed_out ||
						b.state == BlockState.ready) {
					return true;
				}
			}
			return false;
		}
	}

}
