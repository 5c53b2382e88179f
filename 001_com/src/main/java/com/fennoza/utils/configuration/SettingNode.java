/*
 * Identifies one setting by name, optional id and parent node, so the chain of parents gives its
 * path in the settings tree.
 */
package com.fennoza.utils.configuration;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SettingNode {

	protected String m_setting;
	protected String m_id;
	/**
	 * Attribute name used to write the id to XML; SettingsCache sets it to idx for nodes read from
	 * an idx attribute.
	 */
	protected String m_id_attr_name = "id";
	protected SettingNode m_parent;
	
	public SettingNode(String setting) {
		this(null, null, setting);
	}
	
	public SettingNode(SettingNode parent, String id, String setting) {
		this.m_parent = parent;
		this.m_setting = setting;
		this.m_id = id;
	}
	
	public SettingNode getParent() {
		return m_parent;
	}
	
	public String getSetting() {
		return m_setting;
	}
	
	public String getID() {
		return m_id;
	}
	
	@Override
	public boolean equals(Object arg0) {
		if (arg0 instanceof SettingNode) {
			SettingNode other = (SettingNode) arg0;
			// Parents are compared with their own equals, so equality checks the whole ancestor
			// chain.
			return (StringUtils.equals(m_setting, other.m_setting) &&
					Objects.equals(m_parent, other.m_parent) &&
					StringUtils.equals(m_id, other.m_id));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashing on the name alone stays consistent with equals; a null setting makes this throw
		// NullPointerException.
		return m_setting.hashCode();
	}
	
	@Override
	public String toString() {
		// Example: parent a and child b with id 2 print as a -> b (2).
		String str = "";
		if (m_parent != null) {
			str = m_parent.toString() + " -> ";
		}
		str = str + m_setting;
		if (m_id != null) str = str + " (" + m_id + ")";
		return str;
	}

	public String getIDAttributeName() {
		return m_id_attr_name;
	}

	public void setIDAttributeName(String id_attr_name) {
		m_id_attr_name = id_attr_name;
	}
}
