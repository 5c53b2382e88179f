/*
 * Base for connection identifiers holding a number, a name and an optional owning server UUID; two
 * IDs are equal only when their concrete classes, numbers and names all match, and the hash covers
 * the same name and number.
 */
package com.fennoza.server.protocol.id;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 *  Abstract base ID class
 *  @see StreamID
 *  
 */
//---------------------------------------------------------------
abstract public class ID implements Serializable {

	protected String m_name;
	protected int m_id;
	/**
	 * Null until setOwnerServer is called; getOwnerServer wraps it so callers get an empty
	 * Optional rather than null.
	 */
	private UUID m_server = null;
	
	public String getName() {
		return m_name;
	}

	public int getIDNumber() {
		return m_id;
	}

	public void setOwnerServer(UUID servername) {
		m_server = servername;
	}
	public Optional<UUID> getOwnerServer() {
		return Optional.ofNullable(m_server);
	}

	
	@Override
	public boolean equals(Object other) {
		boolean ret = false;
		// check for reference equality.
		if (other == null)
			return false;
		if (this == other)
			return true;
		// type check and cast
		// and compare the significant fields
		if (getClass() != other.getClass())
			return ret;

		if (Objects.equals(m_id, ((ID) other).getIDNumber())
				&& Objects.equals(m_name, ((ID) other).getName())) {
			ret = true;
		}
		return ret;
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_name, m_id);
	}

	/**
	 * Empty hook; ControlID and StreamID override it, call it first, then return their number to
	 * their pool.
	 */
	public void release() {

	}
}
