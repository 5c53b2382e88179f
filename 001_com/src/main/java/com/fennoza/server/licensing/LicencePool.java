package com.fennoza.server.licensing;

/**
 * Licence pool that specifies how many licences there are in total and how many are allocated. the state can not be altered after it has been created.
 */
public final class LicencePool {
	/**
	 * The name of the associated product
	 */
	private final String productName;
	/**
	 * the number of total licences that can be allocated
	 */
	private final int total;
	/**
	 * the number of allocated licences.
	 */
	private final int allocated;

	/**
	 * @param productName that the pool is tracking
	 * @param total       number of total licences the pool is tracking
	 * @param allocated   is the number of allocated licences
	 */
	public LicencePool(final String productName, final int total, final int allocated) {
		this.productName = productName;
		this.total = total;
		this.allocated = allocated;
	}

	public final int getTotal() {
		return total;
	}

	public final int getAllocated() {
		return allocated;
	}

	/**
	 * @return the number of spare total licences
	 */
	public final int getFree() {
		// This can be negative when the pool is over-allocated; there is no lower bound.
		return total - allocated;
	}

	public final String getProductName() {
		return productName;
	}

	@Override
	public final String toString() {
		return "EVLicencePool{"
				+
				"productName="
				+
				productName
				+
				", licenceCounts={allocated="
				+
				allocated
				+
				", free="
				+
				this.getFree()
				+
				", total="
				+
				total
				+
				"}}";
	}

	/**
	 * Adds the given number of allocated licences to a pool
	 *
	 * @param changeInLicences the number to add
	 * @return a new pool with the change applied
	 */
	public final LicencePool addAllocated(final int changeInLicences) {
		// No overflow or range check is done; the caller's change is applied exactly.
		return new LicencePool(productName, total, allocated + changeInLicences);
	}

	/**
	 * Removes the given number of allocated licences from a pool
	 *
	 * @param changeInLicences the number to subtract
	 * @return a new pool with the change applied
	 */
	public final LicencePool removeAllocated(final int changeInLicences) {
		return new LicencePool(productName, total, allocated - changeInLicences);
	}
}
