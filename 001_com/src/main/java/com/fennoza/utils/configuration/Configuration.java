package com.fennoza.utils.configuration;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Static store of four known product properties, filled lazily from com.fennoza.* system properties,
 * then defaults of UNKNOWN.
 */
public class Configuration {

	protected static boolean m_sys_props_loaded = false;

	// GLOBAL PRODUCT INFO
	public static final String PRODUCT_NAME = "product_name";
	public static final String PRODUCT_VERSION = "product_version";
	public static final String MODEL = "model";
	public static final String BUILD = "build";

	private static final Set<String> PROP_NAMES = new HashSet<>();
	static {
		PROP_NAMES.add(PRODUCT_NAME);
		PROP_NAMES.add(PRODUCT_VERSION);
		PROP_NAMES.add(MODEL);
		PROP_NAMES.add(BUILD);
	}

	private static Properties m_props;
	private static Properties m_unknown_props;

	protected static final String SYSTEM_PROPS_PREFIX = "com.fennoza."; // eg, com.fennoza.model
	// system property keys are split on "." and only the last part of the key is used
	// as the property name

	private static void loadSysProps() {
		if (!m_sys_props_loaded) {
			try {
				Enumeration props = System.getProperties().keys();
				while (props.hasMoreElements()) {
					String key = (String) props.nextElement();        
					if (key.startsWith(SYSTEM_PROPS_PREFIX)) {
						// Example: com.fennoza.model sets model. A prefixed key whose last part is not
						// a known name makes setProperty throw, which ends the scan; the error is
						// only printed.
						String[] tokens = key.split("\\.");             
						setProperty(tokens[tokens.length - 1], System.getProperty(key));                    
					}
				}
			} 
			catch (Exception e)
			{
				System.err.println("Got exception trying to load system properties: " + e.getMessage());
			}
			m_sys_props_loaded = true;
		}
	}

	protected static void initProps() {
		if (m_props == null) {
			m_props = new Properties();
		}
	}

	public synchronized static String getProperty(String key) {
		// lazy initialization
		if (m_props == null) {
			// initProps must come first: loadSysProps and loadDefaults call setProperty and
			// getProperty, which would otherwise enter this branch again.
			initProps();
			loadSysProps();
			// Defaults come after system properties so they only fill names still unset.
			loadDefaults();
		}
		return m_props.getProperty(key);
	}

	public synchronized static void setProperty(String key, String value) {
		// lazy initialization
		if (m_props == null) {
			initProps();
			loadSysProps();
			loadDefaults();
		}
		if (PROP_NAMES.contains(key)) {
			m_props.setProperty(key, value);
		}
		else {			
			throw new RuntimeException("Property doesn't exist: " + key);
		}
	}

	/**
	 * Unknown properties are kept apart, with no name check and no system-property loading.
	 */
	public synchronized static void setUnknownProperty(String key, String value) {
		if (m_unknown_props == null)
			m_unknown_props = new Properties();

		m_unknown_props.setProperty(key, value);
	}

	public synchronized static String getUnknownProperty(String key) {
		if (m_unknown_props == null)
			m_unknown_props = new Properties();

		return m_unknown_props.getProperty(key);
	}
	
	/**
	 * The next access reloads system properties and defaults; known values set earlier are lost.
	 * Unknown properties are kept.
	 */
	public synchronized static void reset() {
		m_props = null;
		m_sys_props_loaded = false;
	}

	protected static void loadDefaults() {    
		if (getProperty(PRODUCT_NAME) == null) {
			setProperty(PRODUCT_NAME, "UNKNOWN");
		}
		if (getProperty(PRODUCT_VERSION) == null) {
			setProperty(PRODUCT_VERSION, "UNKNOWN");
		}
		if (getProperty(MODEL) == null) {
			setProperty(MODEL, "UNKNOWN");
		}
		if (getProperty(BUILD) == null) {
			setProperty(BUILD, "UNKNOWN");
		}
	}

	/**
	 * One key = value line per property, in no fixed order.
	 */
	public synchronized static String getString() {
		// lazy initialization
		if (m_props == null) {
			initProps();
			loadSysProps();
			loadDefaults();
		}
		StringBuffer buffer = new StringBuffer();
		for (Enumeration e = m_props.keys(); e.hasMoreElements();){
			String key = (String) e.nextElement();
			buffer.append(key + " = " + m_props.getProperty(key) + "\n");
		}
		return buffer.toString();
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public static Set<String> getPropNames() {

		return PROP_NAMES;
	}

}
