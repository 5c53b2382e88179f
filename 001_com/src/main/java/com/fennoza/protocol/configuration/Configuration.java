/*
 * Keeps protocol-level settings in a lazily built static Properties table and hands every other
 * key to the parent utils configuration. The first call to getProperty, setProperty or getString
 * builds the table, copies "com.fennoza.*" system properties into it, fills unset keys with
 * built-in defaults and then runs the parent's defaults. setProperty stores a key here only if it
 * is in PROP_NAMES. getProperty falls back to the parent when the local value is null. The public
 * accessors synchronize on the class, so initialization and routing run one caller at a time.
 */
package com.fennoza.protocol.configuration;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Protocol level configuration. Properties named in PROP_NAMES are kept here,
 * all others are handed on to the utils Configuration.
 */
public class Configuration extends com.fennoza.utils.configuration.Configuration	{
	/**
	 * Property keys. A key takes effect here only if it is also added to PROP_NAMES, because
	 * setProperty uses that set alone to decide where a value goes.
	 */
	public static final String MAX_LATENCY = "max_latency";
	public static final String RETRANSMISSION_PROTOCOL = "retransmission_protocol";
	public static final String REQUEST_BEFORE_RESEND = "request_before_resend";
	public static final String CONTROL_RESPONSE_TIMEOUT = "control_response_timeout";
	public static final String BANDWIDTH_REQUEST_DELAY = "bandwidth_request_delay";
	/**
	 * KEY_FRAME_REQUEST_DELAY is not added to PROP_NAMES, so setProperty passes its value to the
	 * parent and getProperty reads it from there.
	 */
	public static final String KEY_FRAME_REQUEST_DELAY = "key_frame_request_delay";
	public static final String REPORT_LAGGERS = "report_laggers";
	public static final String PACKET_BUFFER_SIZE = "packet_buffer_size";
	public static final String MAX_TCP_DATA_BUFFER_SIZE = "max_tcp_data_buffer_size";
	public static final String MAX_UDP_DATA_BUFFER_SIZE = "max_udp_data_buffer_size";
	public static final String PACKET_CACHE_SIZE = "packet_cache_size";
	public static final String BANDWIDTH_MODIFIER = "bandwidth_modifier";
	public static final String PACKET_TIMEOUT = "packet_timeout";
	public static final String LOG_TRANSACTIONS = "log_transactions";
	public static final String TRANSACTIONS_LOG_DIR = "transactions_log_dir";
	public static final String TCP_CONNECT_TIMEOUT = "tcp_connect_timeout";
	
	/**
	 * These version keys have no default in loadDefaults, so they stay unset locally unless a
	 * system property or setProperty supplies them. Until then, getProperty answers from the
	 * parent.
	 */
	public static final String MIN_ENCODER_VERSION = "min_encoder_version";
	public static final String MIN_MANAGER_VERSION = "min_manager_version";
	public static final String MIN_WIN32_VIEWER_VERSION = "min_win32_viewer_version";
    public static final String MIN_PPC_VIEWER_VERSION = "min_ppc_viewer_version";
    public static final String MIN_JAVA_VIEWER_VERSION = "min_java_viewer_version";
    public static final String MIN_SERVER_VERSION = "min_server_version";
    
    public static final String BASIC_AC_DB_URL = "basic_ac_db_url";
    public static final String BASIC_AC_READ_ONLY_DB_URL = "basic_ac_db_read_only_url";
    public static final String BASIC_AC_DB_DRIVER = "basic_ac_db_driver";
    public static final String BASIC_AC_DB_USERNAME = "basic_ac_db_username";
    public static final String BASIC_AC_DB_PASSWORD = "basic_ac_db_password";
    
    public static final String AUTHENTICATION_MODULE = "authentication_module";
    
    public static final String PASSWORD_FILE = "password_file";
        
    public static final String POLICY_LOADER = "policy_loader";
    public static final String XML_POLICY_FILE = "xml_policy_file";
    
    public static final String ALLOW_SECURE_TCP = "allow_secure_tcp";
    public static final String ALLOW_NON_SECURE_TCP = "allow_non_secure_tcp";
    public static final String ALLOW_NON_SECURE_UDP = "allow_non_secure_udp";
    
    public static final String BASIC_CRYPTO_ID = "basic_crypto_id";
    public static final String BASIC_CRYPTO_KEY_LOOKUP = "basic_crypto_key_lookup";
    
    /**
     * Routing set for setProperty. Its membership decides whether a key lives in m_props or in the
     * parent configuration.
     */
    private static final Set<String> PROP_NAMES = new HashSet<String>();
	static {
	    PROP_NAMES.add(MAX_LATENCY);
		PROP_NAMES.add(RETRANSMISSION_PROTOCOL);
		PROP_NAMES.add(REQUEST_BEFORE_RESEND);
		PROP_NAMES.add(CONTROL_RESPONSE_TIMEOUT);
		PROP_NAMES.add(BANDWIDTH_REQUEST_DELAY);
		PROP_NAMES.add(REPORT_LAGGERS);
		PROP_NAMES.add(PACKET_BUFFER_SIZE);
		PROP_NAMES.add(MAX_TCP_DATA_BUFFER_SIZE);
		PROP_NAMES.add(MAX_UDP_DATA_BUFFER_SIZE);
		PROP_NAMES.add(PACKET_CACHE_SIZE);
		PROP_NAMES.add(BANDWIDTH_MODIFIER);
		PROP_NAMES.add(PACKET_TIMEOUT);
		PROP_NAMES.add(LOG_TRANSACTIONS);
		PROP_NAMES.add(TRANSACTIONS_LOG_DIR);
		PROP_NAMES.add(PASSWORD_FILE);
		PROP_NAMES.add(POLICY_LOADER);
		PROP_NAMES.add(XML_POLICY_FILE);
		PROP_NAMES.add(AUTHENTICATION_MODULE);
		PROP_NAMES.add(BASIC_AC_DB_URL);	
		PROP_NAMES.add(BASIC_AC_READ_ONLY_DB_URL);	
		PROP_NAMES.add(BASIC_AC_DB_DRIVER);
		PROP_NAMES.add(BASIC_AC_DB_USERNAME);
		PROP_NAMES.add(BASIC_AC_DB_PASSWORD);
		PROP_NAMES.add(MIN_ENCODER_VERSION);
		PROP_NAMES.add(MIN_MANAGER_VERSION);
		PROP_NAMES.add(MIN_SERVER_VERSION);
		PROP_NAMES.add(MIN_WIN32_VIEWER_VERSION);
		PROP_NAMES.add(MIN_PPC_VIEWER_VERSION);
		PROP_NAMES.add(MIN_JAVA_VIEWER_VERSION);
		PROP_NAMES.add(ALLOW_SECURE_TCP);
		PROP_NAMES.add(ALLOW_NON_SECURE_TCP);
		PROP_NAMES.add(ALLOW_NON_SECURE_UDP);
		PROP_NAMES.add(TCP_CONNECT_TIMEOUT);
		PROP_NAMES.add(BASIC_CRYPTO_ID);
		PROP_NAMES.add(BASIC_CRYPTO_KEY_LOOKUP);
				
	}
	
    /**
     * Local table. Null means it has not been built yet, and each accessor uses that to trigger
     * the initialization sequence.
     */
    private static Properties m_props = null;
    
   	/**
   	 * Sets each key only while getProperty still returns null for it. A value already held locally
   	 * or by the parent therefore wins over these strings. The values are stored as text; for
   	 * example MAX_LATENCY becomes "3000" only when nothing supplied it earlier.
   	 */
   	protected static void loadDefaults() {
   	    if(getProperty(MAX_LATENCY) == null) {
		    setProperty(MAX_LATENCY, "3000");
		}
	    if(getProperty(RETRANSMISSION_PROTOCOL) == null) {
			setProperty(RETRANSMISSION_PROTOCOL, "EV_REALTIME");
		}
	    if(getProperty(REQUEST_BEFORE_RESEND) == null) {
			setProperty(REQUEST_BEFORE_RESEND, "2");
		}
	    if(getProperty(CONTROL_RESPONSE_TIMEOUT) == null) {
			setProperty(CONTROL_RESPONSE_TIMEOUT, "3500");
		}
	    if(getProperty(BANDWIDTH_REQUEST_DELAY) == null) {
			setProperty(BANDWIDTH_REQUEST_DELAY, "1000");
		}
	    if(getProperty(REPORT_LAGGERS) == null) {
			setProperty(REPORT_LAGGERS, "false");
		}
	    if(getProperty(PACKET_BUFFER_SIZE) == null) {
			setProperty(PACKET_BUFFER_SIZE, "1000");
		}
	    if(getProperty(MAX_TCP_DATA_BUFFER_SIZE) == null) {
			setProperty(MAX_TCP_DATA_BUFFER_SIZE, "16384");
		}
	    if(getProperty(MAX_UDP_DATA_BUFFER_SIZE) == null) {
			setProperty(MAX_UDP_DATA_BUFFER_SIZE, "4096");
		}
	    if(getProperty(PACKET_CACHE_SIZE) == null) {
			setProperty(PACKET_CACHE_SIZE, "600");
		}
	    if(getProperty(BANDWIDTH_MODIFIER) == null) {
			setProperty(BANDWIDTH_MODIFIER, "85");
		}
	    if(getProperty(PACKET_TIMEOUT) == null) {
			setProperty(PACKET_TIMEOUT, "30000");
		}
	    if(getProperty(LOG_TRANSACTIONS) == null) {
			setProperty(LOG_TRANSACTIONS, "false");
		}
	    if(getProperty(TRANSACTIONS_LOG_DIR) == null) {
			setProperty(TRANSACTIONS_LOG_DIR, "transactions/");
		}
	    if(getProperty(PASSWORD_FILE) == null) {
			setProperty(PASSWORD_FILE, "passwd");
		}
	    if(getProperty(POLICY_LOADER) == null) {
			setProperty(POLICY_LOADER, "NULL");
		}
	    if(getProperty(XML_POLICY_FILE) == null) {
			setProperty(XML_POLICY_FILE, "policy.xml");
		}
	    if(getProperty(AUTHENTICATION_MODULE) == null) {
			setProperty(AUTHENTICATION_MODULE, "NULL");
		}
	    if(getProperty(BASIC_AC_DB_URL) == null) {
			setProperty(BASIC_AC_DB_URL, "derby:EVDATA;create=true");
		}
	    if(getProperty(BASIC_AC_DB_DRIVER) == null) {
			setProperty(BASIC_AC_DB_DRIVER, "org.apache.derby.jdbc.EmbeddedDriver");
		}
	    if(getProperty(BASIC_AC_DB_USERNAME) == null) {
			setProperty(BASIC_AC_DB_USERNAME, "SA");
		}
	    if(getProperty(BASIC_AC_DB_PASSWORD) == null) {
			setProperty(BASIC_AC_DB_PASSWORD, "");
		}
	    if(getProperty(ALLOW_SECURE_TCP) == null) {
			setProperty(ALLOW_SECURE_TCP, "true");
		}
	    if(getProperty(ALLOW_NON_SECURE_TCP) == null) {
			setProperty(ALLOW_NON_SECURE_TCP, "true");
		}
	    if(getProperty(ALLOW_NON_SECURE_UDP) == null) {
			setProperty(ALLOW_NON_SECURE_UDP, "true");
		}
	    if(getProperty(TCP_CONNECT_TIMEOUT) == null) {
			setProperty(TCP_CONNECT_TIMEOUT, "30000");
		}
	    if(getProperty(Configuration.BASIC_CRYPTO_ID) == null) {
			setProperty(Configuration.BASIC_CRYPTO_ID, "");
		}
	    if(getProperty(Configuration.BASIC_CRYPTO_KEY_LOOKUP) == null) {
			setProperty(Configuration.BASIC_CRYPTO_KEY_LOOKUP, "known_servers");
		}
	    
	    // The parent's defaults run after the local ones, so its own keys are filled too.
	    com.fennoza.utils.configuration.Configuration.loadDefaults();
	}
	
	/**
	 * Example: "com.fennoza.protocol.max_latency" is stored as "max_latency". setProperty then routes
	 * it by PROP_NAMES.
	 */
	private static void loadSysProps() {
		// Copies every "com.fennoza.*" system property in, keyed by the last
		// dot-separated part of its name.
		if(!m_sys_props_loaded) {
			// Any exception while reading system properties is only printed. The keys copied
			// before the failure remain set.
			try {
				Enumeration<?> props = System.getProperties().keys();
				String key;
				while(props.hasMoreElements()) {
					key = (String)props.nextElement();
					if(key.startsWith("com.fennoza.")) {
						// Only the last segment of the name is used, so
						// "com.fennoza.a.packet_timeout" and "com.fennoza.packet_timeout" both
						// write "packet_timeout". If two such names exist, the one enumerated last
						// wins.
						String tokens[] = key.split("\\.");
						setProperty(tokens[tokens.length - 1], 
							System.getProperty(key));
					}
				}
			} catch(Exception e) {
				System.err.println("Got exception trying to load system " +
					"properties: " + e.getMessage());
			}
			// The flag is set even after an exception, so the scan is not attempted again.
			m_sys_props_loaded = true;
		}
	}
	
	/**
	 * Creates the empty local table and then the parent's table. It loads no values.
	 */
	protected static void initProps() {
		if(m_props == null) {
			m_props = new Properties();
			com.fennoza.utils.configuration.Configuration.initProps();
		}
	}
	
	/**
	 * Dropping the table makes the next accessor rebuild it and apply the defaults again.
	 */
	public static synchronized void reset() {
	    m_props = null;
		com.fennoza.utils.configuration.Configuration.reset();
	}

    /**
     * The first access loads in this order: table, then system properties, then defaults. Defaults
     * only fill keys that are still null, so a "com.fennoza.*" system property takes precedence over
     * the built-in default. Swapping the last two steps would reverse that.
     */
    public static synchronized String getProperty(String key) {
        // m_props is assigned inside initProps before loadSysProps and loadDefaults run. Their
        // nested getProperty and setProperty calls therefore see a non-null table and do not
        // re-enter this block.
        if(m_props == null) {
            initProps();
            loadSysProps();
            loadDefaults();
        }
            
        // A null here covers both unknown keys and PROP_NAMES keys that were never set, such as
        // BASIC_AC_READ_ONLY_DB_URL. Both fall through to the parent.
        String val = m_props.getProperty(key);
        if(val == null)
            return com.fennoza.utils.configuration.Configuration.getProperty(key);
        else
            return val;
    }
    
    /**
     * defaultValue is returned only when neither the local table nor the parent holds the key.
     */
    public static synchronized String getProperty(String key, String defaultValue) {
    	String value = getProperty(key);
    	if(value == null) {
    		return defaultValue;
    	} else {
    		return value;
    	}
    }

    public static synchronized void setProperty(String key, String val) {
        if(m_props == null) {
            initProps();
            loadSysProps();
            loadDefaults();
        }
        
        // For example, "max_latency" is in PROP_NAMES and is stored locally, while any key outside
        // the set, such as "key_frame_request_delay", goes to the parent.
        if(PROP_NAMES.contains(key))
            m_props.setProperty(key, val);
        else
			com.fennoza.utils.configuration.Configuration.setProperty(key, val);
    }
    
    /**
     * Emits one "key = value" line per local entry in the Hashtable's own order, then appends the
     * parent's text.
     */
    public static synchronized String getString() {
        StringBuffer buffer = new StringBuffer();
        
        if(m_props == null) {
            initProps();
            loadSysProps();
            loadDefaults();
        }
        
        Enumeration<?> keys = m_props.keys();
        String key;
        while(keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            buffer.append(key + " = " + m_props.getProperty(key) + "\n");
        }
        buffer.append(com.fennoza.utils.configuration.Configuration.getString());
        
        return buffer.toString();
    }
    
    /**
     * Builds a new set holding the union of PROP_NAMES and the parent's names, so changes by the
     * caller do not touch PROP_NAMES.
     */
    public static Set<String> getPropNames() {
    	Set<String> temp = new HashSet<String>();
    	temp.addAll(PROP_NAMES);
    	temp.addAll(com.fennoza.utils.configuration.Configuration.getPropNames());
    	return temp;
    }
}
