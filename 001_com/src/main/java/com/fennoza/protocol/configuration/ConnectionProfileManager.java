/*
 * Holds connection profiles keyed by name in the entry map inherited from XMLConfigFile, which is
 * given the name "profiles". When entries are built from XML, createData returns a
 * ConnectionProfile only for "profile" elements, and versionCheck accepts only version "1.0".
 * saveProfile merges an existing same-named profile into the incoming one, replaces the entry and
 * calls save.
 */
package com.fennoza.protocol.configuration;

import com.fennoza.protocol.xml.data.Data;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * This class keeps a list of all known connection profiles.
 * 
 * @see Configuration
 */
public class ConnectionProfileManager extends XMLConfigFile {
	protected static final String s_current_version = "1.0";
	/**
	 * Stored and returned only. No method here uses it.
	 */
	protected int m_min_frame_step = 1;
	
   public ConnectionProfileManager() {
		super("profiles");
	}
	
	public synchronized void addProfile(ConnectionProfile profile) {
		addEntry(profile.getName(), profile);
	}
	
	/**
	 * Returns a new set built from the entry map's keys, so removing names from it does not remove
	 * profiles.
	 */
	public synchronized Set<String> getProfileNames() {
		HashSet<String> profiles = new HashSet<String>();
		
		for(Iterator<?> it = m_data_entries.keySet().iterator(); it.hasNext();) {
			profiles.add((String)it.next());
		}
		
		return profiles;
	}
	
	public synchronized ConnectionProfile getProfile(String profile_name) {
		return (ConnectionProfile)getEntry(profile_name);
	}
	
	public synchronized boolean saveProfile(ConnectionProfile profile) {
		// Merge any previously stored profile of the same name into the new one.
		ConnectionProfile old = getProfile(profile.getName());
		if(old != null) {
			profile.merge(old);
		}
		// Same-named entries are replaced. The boolean result comes from save.
		addEntry(profile.getName(), profile);
		return save();
	}
	
    /**
     * The comparison ignores case, and a null version gives false.
     */
    protected boolean versionCheck(String version) {
    	return s_current_version.equalsIgnoreCase(version);
    }

	/**
	 * Elements not named "profile", compared case-sensitively, give null.
	 */
	protected Data createData(Node node) {
		String name = node.getNodeName();
		if(name.equals("profile")) {
			return new ConnectionProfile();
		} else {
			return null;
		}
	}
	
	public void setMinFrameStep(int min_frame_step) {
		m_min_frame_step = min_frame_step;
	}
	
	public int getMinFrameStep() {
		return m_min_frame_step;
	}
}
