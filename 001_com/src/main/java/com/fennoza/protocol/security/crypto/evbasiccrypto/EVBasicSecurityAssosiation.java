/*
 * Base for the basic security associations. It carries the Algorithm chosen at creation, exposes
 * it, and takes the association's friendly name from that algorithm's display name.
 */
package com.fennoza.protocol.security.crypto.evbasiccrypto;

import com.fennoza.protocol.security.crypto.SecurityAssociation;

/**
 * Adds an algorithm into the mix
 *
 */
public abstract class EVBasicSecurityAssosiation extends SecurityAssociation {

	protected final Algorithm m_algorithm;

	public EVBasicSecurityAssosiation(int id, Algorithm algorithm) {
		super(id);
		this.m_algorithm = algorithm;
	}

	public Algorithm getAlgorithm() {
		return m_algorithm;
	}

	@Override
	public String getFriendlyName() {
		return m_algorithm.getFriendlyName();
	}

}
