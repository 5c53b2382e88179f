/*
 * Identifies one client control connection: each instance draws a random non-negative number that
 * no live ControlID holds from a class-wide set, builds its name from a format or its role, and
 * carries addresses, role, version, close timeout, a secure flag and free-form attributes. The
 * number goes back to the set only through release, which finalize also calls for instances
 * dropped without it. Metadata arrives as one comma-separated string that addMetaData parses into
 * a map read by the getMetaData accessors. Equality and hashing are inherited from ID, so two
 * ControlIDs match on number and name.
 */
package com.fennoza.server.protocol.id;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 *  ID for a control connection <br>
 *   Allocates a new Random id for the client<br>
 *
 */
//-----------------------------------------------------------------------
public class ControlID extends ID {

	/**
	 * Set from the argument by the six-argument constructor, to the wildcard address on port 0 by
	 * the five-argument one, and overwritten by both setRemoteAddress and updateRemoteAddress.
	 */
	protected SocketAddress m_remote_address = null;
	protected SocketAddress m_local_address = null;

	protected String m_role = null;
	protected String m_version = null;
	protected int m_close_timeout = 0;
	/**
	 * Stays null until addCustomParams receives a non-null map, so getCustomParams can return
	 * null.
	 */
	protected Map<String, String> m_custom_params = null;
	protected boolean m_secure = false;
	
	/**
	 * Numbers currently held by ControlID instances; the set is also the lock for allocation and
	 * release. StreamID keeps its own set, so a control and a stream may hold the same number.
	 */
	protected static Set<Integer> s_inuse_ids = null;
	static {
		s_inuse_ids = new HashSet<Integer>();
	}

	/**
	 * Set by release so that finalize can tell whether the number was already returned to
	 * s_inuse_ids.
	 */
	private boolean m_released = false;

	private String m_custom_hostid = null;
	
	private String m_metadata = null;
	/**
	 * Starts empty, so lookups before any metadata return an empty string; each addMetaData call
	 * replaces it with a fresh map.
	 */
	private Map<String, String> m_metadata_map = new HashMap<String, String>();

	private String m_licence_type = null;

	private String m_active_domain = "PrimaryDomain";

	private String m_active_domain_uuid = "";

	private String m_domain_uuid = "";

	//---------------------------------------------------------------
	public ControlID() {
		// getNewID reserves the number in s_inuse_ids, where it stays until release.
		m_id = getNewID();
	}

	//---------------------------------------------------------------
	public ControlID(String format, String role, String version) {
		this();
		// With format "client-%d" and number 42 the name is "client-42"; with a null format and
		// role "viewer" it is "viewer-42".
		if (format != null)
			m_name = String.format(format, m_id);
		else
			m_name = role + "-" + m_id;
		m_role = role;
		m_version = version;
	}

	//---------------------------------------------------------------
	/**
	 * 
	 * @param format the format for the name, ie. with a %s (can be null)
	 * @param role name of the role
	 * @param version the version for role
	 * @param timeout_millis the timeout in millis for close
	 * @param remote_address not stored; the remote address is set to the wildcard address
	 */
	public ControlID(String format, String role, String version,
			int timeout_millis, SocketAddress remote_address) {
		this(format, role, version);
		// InetSocketAddress(0) is the wildcard address with port 0; the local address is left
		// null.
		m_remote_address = new InetSocketAddress(0);
		m_close_timeout = timeout_millis;
		m_local_address = null;
	}

	//---------------------------------------------------------------
	/**
	 * 
	 * @param format the format for the name, ie. with a %s (can be null)
	 * @param role name of the role
	 * @param version the version for role
	 * @param timeout_millis the timeout in millis for close
	 * @param remote_address the remote address, cannot be null
	 * @param local_address the local address on which the remote connected
	 */
	public ControlID(String format, String role, String version,
			int timeout_millis, SocketAddress remote_address, SocketAddress local_address) {
		this(format, role, version);
		m_remote_address = remote_address;
		m_local_address = local_address;
		m_close_timeout = timeout_millis;
	}

	//---------------------------------------------------------------
	/**
	 * 
	 * @return the remote address of this client
	 */
	public SocketAddress getRemoteAddress() {
		return m_remote_address;
	}

	public void setRemoteAddress(SocketAddress remoteAddress) {
		m_remote_address = remoteAddress;		
	}

	public void updateRemoteAddress(SocketAddress remoteAddress) {
		m_remote_address = remoteAddress;		
	}

	
	//---------------------------------------------------------------
	/**
	 * 
	 * @return the local address for this client
	 */
	public SocketAddress getLocalAddress() {
		return m_local_address;
	}

	//---------------------------------------------------------------
	public void addCustomParams(Map<String, String> customParams) {
		// A null map is ignored; entries are merged into any earlier ones, and a repeated key
		// takes the newer value.
		if(customParams != null){
			if(m_custom_params == null)
				m_custom_params = new HashMap<String, String>();
			m_custom_params.putAll(customParams);
		}
	}
	//---------------------------------------------------------------
	public Map<String, String> getCustomParams(){
		return m_custom_params;
	}
	
	//---------------------------------------------------------------
	/**
	 * 
	 * @return the role name for this client
	 */
	public String getRole() {
		return m_role;
	}

	//---------------------------------------------------------------
	/**
	 * 
	 * @return the string version of the client
	 */
	public String getVersion() {
		return m_version;
	}

	//---------------------------------------------------------------
	/**
	 * 
	 * @return the close timeout for the client
	 */
	public int getCloseTimeout() {
		return m_close_timeout;
	}

	
	//-----------------------------------------------------------------------
	public void setCloseTimeout(int timeout) {
		m_close_timeout = timeout;
	}

	//-----------------------------------------------------------------------
	public boolean getSecure() {
		return m_secure;
	}

	//-----------------------------------------------------------------------
	public void setSecure(boolean status) {
		m_secure = status;
	}
	
	//---------------------------------------------------------------
	@Override
	public String toString() {
		// For number 42, role "viewer" and name "viewer-42" this yields "(ControlID: 42
		// role: viewer  name: 'viewer-42')", the number padded to 10 columns and the role to 7.
		Formatter f = new Formatter();
		f.format("(ControlID: ");
		f.format("%-10d", m_id);
		f.format(" role: ");
		f.format("%-7s", m_role);
		f.format(" name: ");
		f.format("'%s'", m_name);
		f.format(")");
		return f.toString();
	}

	//---------------------------------------------------------------
	public void release() {
		// The base hook runs first, then the number is freed; removing a number that is already
		// gone leaves the set unchanged, so a second call changes nothing.
		super.release();
		synchronized(s_inuse_ids) {
			s_inuse_ids.remove(m_id);
		}
		m_released = true;
	}

	//---------------------------------------------------------------
	protected static int getNewID() {
		int ret_id = 0;
		synchronized(s_inuse_ids) {
			// Seeded with the current time, so two calls in the same millisecond draw the same
			// sequence; the later one moves past values the earlier one already added to the set.
			Random r = new Random(System.currentTimeMillis());
			for (int i = 0; i < 1000; ++i) {
				// Draws lie between 0 and Integer.MAX_VALUE minus one, so allocated numbers are
				// never negative.
				ret_id = r.nextInt(Integer.MAX_VALUE);
				if (!s_inuse_ids.contains(ret_id)) {
					s_inuse_ids.add(ret_id);
					return ret_id;
				}
			}
		}
		// Reached only after 1000 consecutive draws all hit numbers already in use.
		throw new IllegalStateException("Could not allocate a new ID, in-use size = " + s_inuse_ids.size()); 
	}

	//---------------------------------------------------------------
	@Override
	protected void finalize() {
		// When the object is reclaimed without release, a warning is logged and release runs so
		// the number returns to the pool.
		if (!m_released) {
			Slf4jLoggerManager.getSystemLogger().warn("ControlID has not been released: {}", toString());
			release();
		}
	}

	//-----------------------------------------------------------------------
	public void addCustomHostID(String customHostId) {
		m_custom_hostid = customHostId;
	}

	//-----------------------------------------------------------------------
	public String getCustomHostID() {
		return m_custom_hostid;
	}

	//-----------------------------------------------------------------------
	public void addMetaData(String metaData) {
		// "app: viewer, app_ver: 1.2, os: Linux" gives the map app=viewer, app_ver=1.2, os=Linux;
		// a null string stores null and leaves the map empty.
		m_metadata = metaData;
		m_metadata_map = new HashMap<String, String>();
		if (m_metadata != null) {
			String[] entries = m_metadata.split(",");
			for (int i = 0; i < entries.length; i++) {
				String entry = entries[i].trim();
				int idx;
				// Entries without a colon are skipped; the split is at the first colon, so "a:b:c"
				// gives key "a" and value "b:c".
				if ((idx = entry.indexOf(':')) != -1) {
					String key = entry.substring(0, idx).trim();
					String value = entry.substring(idx + 1).trim();
					// A key that appears twice keeps the later value.
					m_metadata_map.put(key, value);
				}
			}
		}
	}

	//-----------------------------------------------------------------------
	public String getMetaData() {
		return m_metadata;
	}
	
	//-----------------------------------------------------------------------
	public String getMetaDataValue(String key) {
		String ret;
		// A missing key yields an empty string rather than null, which getMetaDataClientString
		// relies on for its isEmpty checks.
		if ((ret = m_metadata_map.get(key)) != null)
			return ret;
		return "";
	}

	//-----------------------------------------------------------------------
	public String getMetaDataAppName() {
		return getMetaDataValue("app");
	}

	//-----------------------------------------------------------------------
	public String getMetaDataAppVersion() {
		return getMetaDataValue("app_ver");
	}

	//-----------------------------------------------------------------------
	public String getMetaDataOSName() {
		return getMetaDataValue("os");
	}

	//-----------------------------------------------------------------------
	public String getMetaDataBrowserName() {
		return getMetaDataValue("browser");
	}

	//-----------------------------------------------------------------------
	public String getMetaDataClientString() {
		// With app "viewer", app_ver "1.2", os "Windows 10" and browser "B" the result is "viewer
		// 1.2 on Windows using B"; without an app name it is empty even if other values exist.
		String ret = "";
		String appname = getMetaDataAppName();
		String appver = getMetaDataAppVersion();
		String osname = getMetaDataOSName();
		String browsername = getMetaDataBrowserName();
		if (!appname.isEmpty()) {
			ret = appname + " " + appver;
			if (!osname.isEmpty()) {
				// Any OS name containing "Windows" is shortened to just "Windows".
				if (osname.contains("Windows"))
					osname = "Windows";
				ret += " on " + osname;
			}
			if (!browsername.isEmpty())
				ret += " using " + browsername;
		}
		return ret;
	}

	//-----------------------------------------------------------------------
	public void addLicenceType(String licence_type) {
		m_licence_type = licence_type;
	}

	//-----------------------------------------------------------------------
	public String getLicenceType() {
		return m_licence_type;
	}

	//-----------------------------------------------------------------------
	public void setActiveDomain(String domain_name) {
		m_active_domain = domain_name;		
	}

	//-----------------------------------------------------------------------
	public String getActiveDomain(){
		return m_active_domain;
	}

	public String getDomainUUID() {
		return m_domain_uuid;
	}
	
	public void setDomainUUID(String uuid)
	{
		m_domain_uuid = uuid;
	}


}
