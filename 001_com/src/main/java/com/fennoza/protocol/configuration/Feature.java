/*
 * Carries one feature's name, its flags and a licence count, and reads and writes them as a
 * "feature" XML element. Every numeric field starts at -200 until parseXML or a setter assigns it.
 * parseXML changes only the fields whose child tags are present. getLicensed reports 1 unless
 * licence_required is exactly 1. compareTo orders features by name, ignoring case.
 */
package com.fennoza.protocol.configuration;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.data.Data;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Feature implements Comparable, Data{
	
	public String 	name;
	public int 		supported;
	public int 		licence_required;
	public int 		licensed;
	public int 		licence_count;
	public int 		permitted;
	
	public Feature() {
		name = null;
		// -200 marks a value not yet supplied. parseXML leaves it in place for any tag missing
		// from the element.
		supported = -200;
		licence_required = -200;
		licensed = -200;
		licence_count = -200;
		permitted = -200;
    }
	
	public String getName() {
		return name;
	}
	public int getSupported() {
		return supported;
	}
	public int getPermitted() {
		return permitted;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSupported(int supported) {
		this.supported = supported;
	}
	public void setPermitted(int permitted) {
		this.permitted = permitted;
	}
	
	public int getLicensed() {
		// Example: with licence_required at 0 or still -200 this returns 1 whatever licensed
		// holds. With licence_required at 1 it returns licensed.
		return (licence_required == 1 ? this.licensed : 1);
	}
	public void setLicensed(int licensed) {
		this.licensed = licensed;
	}
	public int getLicenceRequired() {
		return licence_required;
	}
	public void setLicenceRequired(int licence_required) {
		this.licence_required = licence_required;
	}
	public int getLicenceCount() {
		return licence_count;
	}
	public void setLicenceCount(int licence_count) {
		this.licence_count = licence_count;
	}

	
	/**
	 * Null-safe, case-insensitive match: two nulls are equal, and one null never matches a
	 * non-null.
	 */
	private boolean equals(String s1, String s2) {
		if(s1 == null && s2 == null) {
			return true;
		} else if(s1 == null || s2 == null) {
			return false;
		} else {
			return s1.equalsIgnoreCase(s2);
		}
	}
	
	/**
	 * A null name sorts before any non-null name.
	 */
	private int compareTo(String s1, String s2) {
		if(s1 == null && s2 == null) {
			return 0;
		} else if(s1 == null) {
			return -1;
		} else if(s2 == null) {
			return 1;
		} else {
			return s1.compareToIgnoreCase(s2);
		}	
	}
	
	public boolean parseXML(Node node) {
		// Returns false only for a null node or null child list. An element with no recognised
		// tags still returns true and changes nothing.
		if(node == null || node.getChildNodes() == null) {
			return false;
		}
		
		NodeList children = node.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				String tag = n.getNodeName();
				if(tag.equalsIgnoreCase("name")) {
					this.name = Command.getNodeStringValue(n);
				} else if(tag.equalsIgnoreCase("supported")) {
					this.supported = Command.parseBoolean(Command.getNodeStringValue(n));
				} else if(tag.equalsIgnoreCase("permitted")) {
					this.permitted = Command.parseBoolean(Command.getNodeStringValue(n));
				} else if(tag.equalsIgnoreCase("license_required")) {
					this.licence_required = Command.parseBoolean(Command.getNodeStringValue(n));
				} else if(tag.equalsIgnoreCase("licensed")) {
					this.licensed = Command.parseBoolean(Command.getNodeStringValue(n));
				} else if(tag.equalsIgnoreCase("license_count")) {
					this.licence_count = Command.parseInt(Command.getNodeStringValue(n));
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Writes all six values, including any that still hold -200.
	 */
	public void createXML(MessagePrinter printer) {
		printer.addOpenSection("feature");
		printer.addParameter("name", name);
		printer.addParameterAsBool("supported", supported);
		printer.addParameterAsBool("permitted", permitted);
		printer.addParameterAsBool("license_required", licence_required);
		printer.addParameterAsBool("licensed", licensed);
		printer.addParameter("license_count", licence_count);
		printer.addCloseSection("feature");
	}
	
	public Object getKey() {
		return name;
	}
	
	/**
	 * Copies each field into a fresh Feature. The name String is shared, which is harmless because
	 * Strings are immutable.
	 */
	public Data clone() {
		Feature feat = new Feature();
		feat.name = name;
		feat.supported = supported;
		feat.permitted = permitted;
		feat.licence_required = licence_required;
		feat.licensed = licensed;
		feat.licence_count = licence_count;
		return feat;
	}
	
	/**
	 * The cast throws ClassCastException for a non-Feature argument. Names that differ only in
	 * case compare as 0 even when the flags differ, because the fallback also compares names
	 * ignoring case.
	 */
	public int compareTo(Object arg0) {
		Feature feat = (Feature) arg0;
		
		if(equals(name, feat.name) &&
		   supported == feat.supported &&
		   permitted == feat.permitted &&
		   licence_required == feat.licence_required &&
		   licensed == feat.licensed &&
		   licence_count == feat.licence_count) {
			return 0;
		} else {
			return compareTo(name, feat.name);
		}
	}
}
