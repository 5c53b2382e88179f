package com.fennoza.protocol;

/**
 * A sequence number that can be incremented, randomized, compared for ordering,
 * and determine a distance between two SequenceNumbers with the given size.
 */
public class SequenceNumber implements Comparable {

	/**
	 * Size in bits, kept in [1, 32]; the value stays in [0, 2^size - 1], for example 0..255 for
	 * size 8.
	 */
	private int m_size;

	private int m_value;

	/**
	 * The default size of sequence numbers is 16 bits; to avoid sequence number
	 * collisions
	 */
	public final static int DEFAULT_SIZE = 16;

	/** Maximum size that a sequence number can be in bits */
	public final static int MAX_SIZE = 32;

	/** Minimum size that a sequence number can be in bits */
	public final static int MIN_SIZE = 1;

	/**
	 * Create a sequence number with a given starting value and bit size
	 * 
	 * @param value
	 *            Starting value of this sequence number.
	 * @param size
	 *            Size in bits that this sequence number should be
	 */
	public SequenceNumber(int value, int size) {
		if (size < MIN_SIZE || size > MAX_SIZE) {
			throw new IllegalArgumentException(
					"Size but be in range: [1-32], " + size);
		}
		if (value < 0) {
			throw new IllegalArgumentException(
					"Starting value for SequenceNumber can't be less than 0.");
		}
		if (value >= 1L << size) {
			throw new IllegalArgumentException(
					"Starting value for SequenceNumber too large: " + value
							+ ", " + ((1L << size) - 1));
		}

		m_size = size;
		m_value = value;
	}

	/**
	 * Create a new sequence number with default size '16' bits
	 * 
	 * @param value
	 *            Initial value to store in this sequence number
	 */
	public SequenceNumber(int value) {
		this(value, DEFAULT_SIZE);
	}

	/**
	 * Instantiates a new sequence number.
	 * 
	 * @param seq
	 *            The initial value to copy into this new object
	 */
	public SequenceNumber(SequenceNumber seq) {
		this(seq.m_value, seq.m_size);
	}

	/**
	 * Returns the current value of this sequence number
	 * 
	 * @return the value
	 */
	public int value() {
		return m_value;
	}

	/**
	 * Randomize value int.
	 * 
	 * @return the new randomized value
	 */
	public int randomizeValue() {
		// The result lies in [0, 2^size - 2]. Math.random() is below 1 and the cast truncates, so
		// the top value never comes out: size 4 gives 0..14.
		m_value = (int) (Math.random() * ((1 << m_size) - 1));
		return m_value;
	}

	/**
	 * Increments the current value and returns a copy of this sequence number
	 * 
	 * @return Copy of this sequence number
	 */
	public SequenceNumber increment() {
		// Returns a new object and leaves this one unchanged. The maximum wraps to 0, so with size
		// 8, 255 becomes 0.
		int tmp = m_value + 1;
		if (tmp >= 1L << m_size) {
			tmp = 0x00;
		}
		return new SequenceNumber(tmp, m_size);
	}

	/**
	 * Determines if 'this' sequence number comes before 'arg0'. Sequence
	 * numbers close to the rollover point base their size from the rollover
	 * point. For example, with a size of 8 bits that would give a range of
	 * numbers from 0...255, the numbers 10 and 254 would be only 12 steps apart
	 * and 10 would become higher than 254 because of this rollover point.
	 * 
	 * @param arg0
	 *            the arg0
	 * 
	 * @return the negative of the distance between two numbers. This return is
	 *         negative because it returns a number representing where arg0's
	 *         value is with respect to 'this' sequence number. e.g. if arg0 is
	 *         above this in terms of distance, then a negative number is
	 *         returned, a distance of zero means both values are equal.
	 */
	public int compareTo(Object arg0) {
		if (!(arg0 instanceof SequenceNumber)) {
			throw new IllegalArgumentException(
					"Object passed to compareTo isn't a sequence number: "
							+ arg0.getClass().getName());
		}
		SequenceNumber other = (SequenceNumber) arg0;
		if (m_size != other.m_size) {
			throw new IllegalArgumentException(
					"SequenceNumber passed to compareTo is a different size: "
							+ m_size + ", " + other.m_size);
		}

		// The distance is negated, so an argument ahead of this gives a negative result. With size
		// 8, this=10 and other=12 give -2.
		int distance = getDistance(this, other);
		return -distance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object arg0) {
		if (!(arg0 instanceof SequenceNumber)) {
			return false;
		}
		SequenceNumber other = (SequenceNumber) arg0;
		// Equality needs both the same size and the same value. hashCode uses only the value,
		// which stays consistent with this.
		return (m_size == other.m_size && m_value == other.m_value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return m_value;
	}

	/**
	 * Finds the relative distance between the two values, taking rollover at
	 * the size limit into account
	 * 
	 * @param low_seq
	 *            sequence number one
	 * @param high_seq
	 *            sequence number two
	 * 
	 * @return integer distance between these two sequence number values
	 */
	public static int getDistance(SequenceNumber low_seq, SequenceNumber high_seq) {
		if (low_seq == null || high_seq == null) {
			throw new IllegalArgumentException("args were null");
		}
		if (low_seq.m_size != high_seq.m_size) {
			throw new IllegalArgumentException(
					"SequenceNumber passed to compareTo is a different size: "
							+ low_seq.m_size + ", " + high_seq.m_size);
		}
		int size, diff;
		long upper_limit, half_range;
		size = low_seq.m_size;
		upper_limit = (1L << size);
		// For size 8, half_range is 127. A gap below it counts straight ahead; a larger gap is
		// treated as wrap-around. With low=254 and high=10 the gap is 244, so 256-244 = 12. With
		// the arguments swapped the result is -12.
		half_range = (upper_limit - 1) / 2;

		// Both values zero
		if (low_seq.m_value == 0 && high_seq.m_value == 0) {
			// Equal nonzero values reach the last branch with diff 0 and also yield 0.
			return 0;
		} else if (low_seq.m_value < high_seq.m_value) {
			diff = high_seq.m_value - low_seq.m_value;
			if (diff < half_range) {
				return diff;
			} else {
				return (int) -(upper_limit - diff);
			}
		} else {
			diff = low_seq.m_value - high_seq.m_value;
			if (diff < half_range) {
				return -diff;
			} else {
				return (int) (upper_limit - diff);
			}
		}
	}

	/**
	 * Size of this sequence number in bits. e.g. a size of 4 means the largest
	 * value would be 15 (2^4 - 1), this is due to 0 being an actual value that
	 * is used
	 * 
	 * @return Size of this sequence number.
	 */
	public int size() {
		return m_size;
	}

	/**
	 * Takes the value of this sequence number and adds 'i' creating a new
	 * sequence number based on the added value
	 * 
	 * @param i
	 *            the value to increment this sequence number by
	 * @return the copy of this new sequence number
	 */
	public SequenceNumber increment(int i) {
		int tmp = m_value + i;
		// Wraps by subtracting 2^size until the value is in range. A negative i that leaves tmp
		// below 0 makes the constructor throw.
		while (tmp >= (1L << m_size)) {
			tmp -= (1 << m_size);
		}
		return new SequenceNumber(tmp, m_size);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "" + m_value;
	}

	/**
	 * Returns a string which contains the value of this sequence number and it
	 * size.
	 * 
	 * @return the string
	 */
	public String toDebugString() {
		return "Size:" + m_size + ":Value:" + m_value;
	}
}
