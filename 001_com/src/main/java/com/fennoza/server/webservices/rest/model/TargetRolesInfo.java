package com.fennoza.server.webservices.rest.model;

import java.util.HashSet;
import java.util.Set;

public class TargetRolesInfo {
	private String m_name;
	/**
	 * Starts as an empty set, so addRole works without setRoles. Adding a role twice keeps one
	 * copy.
	 */
	private Set<String> m_roles = new HashSet<String>();
	
	public TargetRolesInfo() {}
	
	public TargetRolesInfo(String name) {
		m_name = name;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return m_name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * @return the roles
	 */
	public Set<String> getRoles() {
		return m_roles;
	}

	/**
	 * @param roles the roles to set
	 */
	public void setRoles(Set<String> roles) {
		// Stores the given set as is. addRole then adds to it, so it must be non-null and
		// modifiable.
		m_roles = roles;
	}

	public void addRole(String role) {
		m_roles.add(role);
	}

}
