/*
 * Keeps a process-wide map from server id to that server's RSA key. The map is loaded from the
 * file named by the basic_crypto_key_lookup property when the singleton is first built. Each add
 * rewrites the whole file from the map, so after a successful write the file and the map hold the
 * same entries.
 */
package com.fennoza.protocol.security.crypto.evbasiccrypto;

import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//TODO: This really needs to support a thread-safe way of adding keys!
public class EVBasicKeyLookup {
	private static EVBasicKeyLookup m_instance;
	private String m_filename = Configuration.getProperty("basic_crypto_key_lookup");
	private Map m_lookup;
	
	public synchronized static EVBasicKeyLookup getInstance() throws IOException {
		if (m_instance == null) {
			m_instance = new EVBasicKeyLookup();
		}
		return m_instance;
	}
	
	private EVBasicKeyLookup() {
		loadLookUp();
	}
	
	private void loadLookUp() {
		m_lookup = new HashMap();
		try {
			File file = new File(m_filename);
			// A missing or unreadable file is only logged and leaves an empty map, so every lookup
			// returns null.
			if(!file.exists() || !file.canRead()) {
				Slf4jLoggerManager.getSystemLogger().warn("Couldn't open known servers file for reading: "+m_filename);
				return;
			}
			
			BufferedReader reader = new BufferedReader(new FileReader(file));
			m_lookup = new HashMap();
			String line;
		    while ((line = reader.readLine()) != null) {
		    	//ignore blank lines
		    	if(line.length() == 0)
		    		continue;
		    	// Splits at the first comma, so a key may contain further commas; "srv1 , ABC"
		    	// stores srv1 mapped to ABC. A later line with the same id replaces an earlier
		    	// one.
		    	int split_point = line.indexOf(',');
		    	if(split_point == -1) {
		    		Slf4jLoggerManager.getSystemLogger().warn("Bad line found in known servers file: "+line);
		    		continue;
		    	}
		    	String server_id = line.substring(0, split_point).trim();
		    	String key = line.substring(split_point+1).trim();
		    	m_lookup.put(server_id, key);
		    }
		} catch (IOException ioe) {
			Slf4jLoggerManager.getSystemLogger().warn("Got an exception while reading from known servers file: "+ m_filename+"m "+ioe.getMessage());
		}

	}
	
	public synchronized String lookUp(String server_id) {
		return (String) m_lookup.get(server_id);
	}
	
	public void add(String server_id, String remote_rsa_key) {
		m_lookup.put(server_id, remote_rsa_key);
		persits();
	}
	
	private void persits() {
		try {
			File file = new File(m_filename);
			if(file.exists() && !file.canWrite())
				throw new IOException("Can't write to file: "+m_filename);
			
			// The false flag truncates the file, so it is rebuilt from the map each time rather
			// than appended to.
			FileOutputStream fos = new FileOutputStream(file, false);
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos));
	        for(Iterator i = m_lookup.keySet().iterator(); i.hasNext();) {
	        	String server_id = (String) i.next();
	        	String key = (String) m_lookup.get(server_id);
	        	// Line breaks are stripped so each entry stays on one line, matching the
	        	// line-by-line parsing in loadLookUp.
	        	key = key.replaceAll("[\r\n]", "");
	        	out.write(server_id+", "+key+"\n");
	        }
	        out.flush();
	        fos.flush();
	        // Forces the written bytes to the storage device before returning, so an added key
	        // survives a crash right after add.
	        fos.getFD().sync();
	        out.close();
		} catch(IOException ioe) {
			Slf4jLoggerManager.getSystemLogger().warn("Got an error while attempting to write to known server file, new keys wouldn't survive a restart: "+ioe.getMessage());
		}
	}
	
	/**
	 * Clear the instance
	 */
	public synchronized void reset() {
		// Only drops the static reference; the next getInstance builds a new object and rereads
		// the file.
		m_instance = null;
	}
}
