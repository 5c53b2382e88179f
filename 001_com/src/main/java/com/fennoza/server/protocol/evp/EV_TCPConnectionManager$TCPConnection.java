package com.fennoza.server.protocol.evp;

import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.tcp.TCPChannel;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.server.connector.ConnectionManager$Connection;

import java.sql.SQLException;
import java.util.Set;

/**
 * One accepted TCP socket and its per-connection parsing and crypto state.
 */
public class EV_TCPConnectionManager$TCPConnection extends ConnectionManager$Connection {
	
    final EV_TCPConnectionManager connectionManager;

	// Socket connection.
    public TCPChannel channel;
    public XMLProcessor parser;
    // Crypto stuff for TCP
    public CryptoManager crypto_manager;
    
    public EV_TCPConnectionManager$TCPConnection(EV_TCPConnectionManager con_mng, TCPChannel tcpchan, CryptoModuleCallback crypto_callback) throws SQLException
    {
        super(con_mng);
        connectionManager = con_mng;
        channel = tcpchan;
        
        // Each socket gets its own parser, so partial XML from one client never mixes with
        // another's.
        parser = new XMLProcessor();
        // Only secure-port connections get a CryptoManager. The FIPS and exclusion reads can throw
        // SQLException, which aborts the accept.
        if (null != crypto_callback) {
            crypto_manager = new CryptoManager(crypto_callback, con_mng.m_fips_enforced_check.get(), con_mng.m_licence_manager.getCounts().isSecureEnabled(), con_mng.m_excluded_crypto.get());        
            channel.setCryptoManager(crypto_manager);
        }
    }
    
    @Override
    public String toString() {
        long now = System.currentTimeMillis();
        // Creation age and idle time are in milliseconds.
        return "(TCPConnection: " +channel.getRemoteAddress() + " created - " + (now-time_created)+" idle - "+(now-last_response) + " session is "+(session!=null?"not null":"null")+")";
    }
}
