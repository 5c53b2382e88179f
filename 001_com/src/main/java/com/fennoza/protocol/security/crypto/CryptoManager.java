/*
 * Sets up security associations (SAs) between two peers and keeps them in a table keyed by an ID
 * from 0 to SecurityAssociation.MAX_ID. One side sends a signed offer list from getOfferMessage.
 * The other side picks the first offered algorithm it also accepts, reserves an ID and replies
 * with an accept; after that, both sides pass further messages to the SA's own negotiate method
 * until the SA reports ready. A second path over EncryptChannel lets one side choose the algorithm
 * itself and send key material in its first message. The value -200 marks the absence of an ID: no
 * active SA, no free slot, or an incoming offer that has no SA yet.
 */
package com.fennoza.protocol.security.crypto;

import com.fennoza.protocol.security.crypto.evbasiccrypto.EVBasicCryptoModule;
import com.fennoza.protocol.xml.commands.EncryptChannel;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CryptoManager
{
	/**
	 * Algorithm names removed from the supported list; getAcceptedAlgorithms compares them by
	 * exact string.
	 */
	private final Set<String>				m_excluded_algorithms;
	private final SecureRandom				m_secure_random;
	/**
	 * Maps each SA ID to its association. A reserved ID holds PLACE_HOLDER_SA until setSA replaces
	 * it, so getSA and the duplicate checks already treat a reserved ID as taken.
	 */
	private Map<Integer, SecurityAssociation> m_sa_table;
	/**
	 * Holds -200 while no SA has been activated; only setActiveSA changes it, and only after
	 * checking that the SA is stored and ready.
	 */
	private int 							m_active_sa;
	private CryptoModuleCallback 			m_callback;
	private final EVBasicCryptoModule		m_crypto_module;
	private final boolean					m_fips_only;
	private final boolean					m_crypto_enabled;

	/**
	 * Initializes the shared module with the callback, then logs a warning if AES-256 is
	 * unavailable. Finally it logs the accepted algorithms in preference order.
	 */
	public static void init(CryptoModuleCallback callback, boolean isFipsOnly, Set<String> excludedAlgorithms) throws CryptoModuleCallback.CallbackException, NoSuchAlgorithmException
	{
		EVBasicCryptoModule.init(callback);

		if(EVBasicCryptoModule.checkAES256Capable()==false)
		{
			Slf4jLoggerManager.getSystemLogger().warn("\n" + 
					"*********************************************************************\n" + 
					"The JVM running this application does not support AES 256 bit encryption.\n" +
					"All secure connection will be encrypted with 128 bit AES instead.\n" + 
					"Please refer to the server documentation for details on how to enable\n" + 
					"256 bit AES support.\n" + 
					"*********************************************************************");
		}
		
		// Uses the same filter as the instance methods, so for the same arguments the logged list
		// matches what offers will contain.
		List algos = getAcceptedAlgorithms(excludedAlgorithms, isFipsOnly);
		Iterator i = algos.iterator();
		StringBuffer msg = new StringBuffer();
		msg.append("This application will accept the following list of encryption methods (in order of preference):");
		while(i.hasNext())
		{
			msg.append("\n    ");
			msg.append((String)i.next());
		}
		Slf4jLoggerManager.getSystemLogger().info(msg.toString());
	}	
	
	/**
	 * isNoCrypto is stored inverted; when it is set, every method that checks m_crypto_enabled
	 * throws NegotiationException at once.
	 */
	public CryptoManager(CryptoModuleCallback callback, boolean isFipsOnly, boolean isNoCrypto, Set<String> excludedAlgorithms)
	{
		m_excluded_algorithms = excludedAlgorithms;
		m_sa_table = new HashMap<Integer, SecurityAssociation>();
		m_active_sa = -200;
		m_callback = callback;
		m_crypto_module = new EVBasicCryptoModule();
		m_fips_only = isFipsOnly;
		m_crypto_enabled = (isNoCrypto == false);
		m_secure_random = new SecureRandom();
	}
	
	/**
	 * Accepts IDs 0 to MAX_ID inclusive, which is 256 slots. It returns null for an unused ID and
	 * PLACE_HOLDER_SA for an ID that is reserved but not yet filled.
	 */
	public SecurityAssociation getSA(int sa_id)
	{
		if((sa_id < 0) || (sa_id>SecurityAssociation.MAX_ID))
		{
			throw new IllegalArgumentException("Security Association ID isn't in the valid range: " + sa_id);
		}
		
		return m_sa_table.get(sa_id);
	}
	
	/**
	 * Frees the slot for reuse by reserveFreeSA; removing an absent ID does nothing. m_active_sa
	 * is left as it is, so getActiveSA returns null afterwards if the released ID was the active
	 * one.
	 */
	public void releaseSA(int sa_id)
	{
		if((sa_id < 0) || (sa_id>SecurityAssociation.MAX_ID))
		{
			throw new IllegalArgumentException("Security Association ID isn't in the valid range: " + sa_id);
		}

		m_sa_table.remove(sa_id);
	}
	
	/**
	 * Builds the opening offer as keys offer-0, offer-1 and so on in local preference order, plus
	 * a signature, the nonce and the local entity ID. The receiving methods treat a message whose
	 * SA ID is -200 as such an offer list.
	 */
	public SANegotiation getOfferMessage()
	{
		List<String> allowed_algorithms = getAcceptedAlgorithms(m_excluded_algorithms, m_fips_only);
		
		Map<String,String> params = new HashMap<String, String>();
		int cnt =0;
		for(String algo : allowed_algorithms)
		{
			// With accepted algorithms X and Y this yields offer-0=X and offer-1=Y.
			params.put("offer-" + cnt, algo);
			cnt++;
		}
		// Sign a random nonce followed by the offered algorithm list
		byte nonce[] = new byte[8];
		m_secure_random.nextBytes(nonce);
		// The signed bytes are the 8 nonce bytes followed by the UTF-8 text "X,Y" for that
		// example, so a verifier must rebuild the list in the same order.
		byte list[] = String.join(",", allowed_algorithms).getBytes(StandardCharsets.UTF_8);
		params.put("signature", m_callback.sign(Bytes.concat(nonce,list)));
		// Sent as Base64 so the receiver can recover exactly the nonce bytes that were signed.
		params.put("nonce", Base64.getEncoder().encodeToString(nonce));
		params.put("id", m_callback.getEntityID());
		SANegotiation resp = new SANegotiation();
		resp.setParams(params);
		return resp;
	}

	/**
	 * Handles a request in which the peer has already chosen the algorithm under accept and picked
	 * the SA ID. The algorithm must be locally accepted and the ID unused, or NegotiationException
	 * is thrown; an ID outside 0..MAX_ID throws IllegalArgumentException instead.
	 */
	public EncryptChannel negotiateMessage(EncryptChannel ec) throws NegotiationException
 	{
		if(m_crypto_enabled==false)
		{
			throw new NegotiationException("encryption is disabled on this server");
		}
		
		Map params = ec.getParams();
		
		if(params.containsKey("accept")==false)
		{
			throw new NegotiationException("Algorithm not specified");
		}
		
		String algo = (String)params.get("accept");
		// Only the remote name is upper-cased, so a request for x matches a local name X but not a
		// local name x.
		algo = algo.toUpperCase();
		List allowed_algorithms = getAcceptedAlgorithms(m_excluded_algorithms, m_fips_only);
		if(allowed_algorithms.contains(algo)==false)
		{
			throw new NegotiationException("Can't accept algorithm: " + algo);
		}
		
		//Ok, new encrypted channel request. 
		int id = ec.getSAID();
		if((id<0) ||(id>SecurityAssociation.MAX_ID))
		{
			throw new IllegalArgumentException("SA is not valid: " + id);
		}
		
		if(getSA(id)!=null)
		{
			throw new NegotiationException("Can't accept SA that already exists: " + id);
		}
		
		SecurityAssociation sa = m_crypto_module.createSA(algo, id, m_callback);
		// Phase one runs on an empty message and produces the local parameters that are returned
		// to the peer.
		SANegotiation phase1 = new SANegotiation();
		phase1 = sa.negotiate(phase1);
		SANegotiation phase2 = new SANegotiation();
		
		phase2.setSAID(id);
		// Phase two passes the peer's ecdh_value to the SA.
		phase2.getParams().put("ecdh_value",params.get("ecdh_value"));
		sa.negotiate(phase2);
		EncryptChannel response = new EncryptChannel();
		
		response.setSAID(id);
		response.setSessionID(ec.getSessionID());
		response.setStreamName(ec.getStreamName());
		response.setParams(phase1.getParams());
		// The SA is stored only after both phases return, so a throw in either phase leaves no
		// entry under this ID.
		setSA(id, sa);
		
		return response;
	}
	
	/**
	 * Completes the quick path on the side that called startQuickEncrypt. The reply's parameters
	 * go to the SA already stored under its ID, and that SA is then made active; setActiveSA
	 * throws IllegalArgumentException if it is not ready by then. The incoming object itself is
	 * returned.
	 */
	public EncryptChannel negotiateResponse(EncryptChannel ec, String algo) throws NegotiationException
	{
		if(m_crypto_enabled==false)
		{
			throw new NegotiationException("encryption is disabled on this server");
		}
		
		int id = ec.getSAID();
		if((id<0) ||(id>SecurityAssociation.MAX_ID))
		{
			throw new IllegalArgumentException("SA is not valid: " + id);
		}
		
		SecurityAssociation sa = getSA(id);
		SANegotiation san = new SANegotiation();
		san.setSAID(id);
		san.setParams(ec.getParams());
		sa.negotiate(san);
		sa.negotiate(san);
		
		setActiveSA(id);
		return ec;
	}
	
	/**
	 * Starts the quick path by reserving a random free ID and creating the SA for the caller's
	 * algorithm. It then asks the SA for its first message with shortcut set. The result carries
	 * those parameters plus accept, which is the key negotiateMessage(EncryptChannel) requires on
	 * the receiving side.
	 */
	public EncryptChannel startQuickEncrypt(String algo) throws NegotiationException
	{
		if(m_crypto_enabled==false)
		{
			throw new NegotiationException("encryption is disabled on this server");
		}
		
		int id = reserveFreeSA();
		if(id==-200)
		{
			throw new NegotiationException("No SA free.");
		}
		
		if((id<0) ||(id>SecurityAssociation.MAX_ID))
		{
			throw new IllegalArgumentException("SA is not valid: " + id);
		}
	
		//Create new Security Association
		SecurityAssociation sa = m_crypto_module.createSA(algo, id, m_callback);
		// Stored before negotiating so the SA replaces the reserved placeholder; if negotiate
		// throws, this SA stays in the table under the ID.
		setSA(id,sa);
		
		//Encryption negotiation
		SANegotiation san = new SANegotiation();
		san.setSAID(id);
		san.getParams().put("shortcut", true);
		san= sa.negotiate(san);

		EncryptChannel ec = new EncryptChannel();
		ec.setSAID(id);
		ec.setParams(san.getParams());
		ec.getParams().put("accept", algo);
		return ec;
	}
	
	/**
	 * Dispatches an incoming SANegotiation three ways: an SA ID of -200 is an offer list, an
	 * accept key starts a new SA under the peer's ID, and anything else continues an existing SA.
	 * It returns null when nothing is left to send, either because the SA's negotiate returned
	 * null or because an SA that is already ready received an empty message.
	 */
	public SANegotiation negotiateResponse(SANegotiation san) throws NegotiationException
	{
		if(m_crypto_enabled==false)
		{
			throw new NegotiationException("encryption is disabled on this server");
		}
		
		Map params = san.getParams();
		
		if(san.getSAID() != -200)
		{	
			//If we get here, this should be a continuation of an existing or attempted to setup SA 
			int id = san.getSAID();
			if((id<0) ||(id>SecurityAssociation.MAX_ID))
			{
				throw new IllegalArgumentException("SA is not in valid range: " + id);
			}
			
			//This is an attempt to setup a new SA.
			if(params.containsKey("accept"))
			{
				// An ID already in use, whether reserved or filled, is refused rather than
				// replaced.
				if(getSA(id)!=null)
				{
					throw new NegotiationException("Can't accept SA that already exists: " + id);
				}
				String algo = (String)params.get("accept");
				algo = algo.toUpperCase();
				List allowed_algorithms = getAcceptedAlgorithms(m_excluded_algorithms, m_fips_only);
				if(allowed_algorithms.contains(algo)==false)
				{
					throw new NegotiationException("Can't accept algorithm: " + algo);
				}

				SecurityAssociation sa = m_crypto_module.createSA(algo, id, m_callback);
				SANegotiation rsp = new SANegotiation();
				
				rsp = sa.negotiate(rsp);
				// Stored after the first negotiate call, so a throw there leaves no entry.
				setSA(id, sa);
			
				if(rsp==null)
				{
					rsp = new SANegotiation();
					rsp.setSAID(id);
				}
				
				return rsp;
			}
			else
			{
				SecurityAssociation sa = getSA(id);
				if(sa==null)
				{
					throw new NegotiationException("SA does not exist: " + id);
				}
				if(sa.isReady()==false)
				{
					SANegotiation rsp =  sa.negotiate(san);
					if(rsp == null)
					{
						return null;
					}
					return rsp;
				}
				else
				{
					// A ready SA may receive only an empty message, which ends the exchange; any
					// parameters mean the peer is still negotiating an SA that this side considers
					// done.
					if(san.getParams().size()!=0)
					{
						throw new NegotiationException("SA is already setup: " + id);
					}
					
					Slf4jLoggerManager.getSystemLogger().info("SA setup complete: " +id);
					return null;
				}
			}	
		}

		//If we get here, it's an offer of encryption algorithms.
		List allowed_algorithms = getAcceptedAlgorithms(m_excluded_algorithms, m_fips_only);

		StringBuffer remote_algos = new StringBuffer("Remote Offer:\n");
		// The loop runs to params.size() rather than the offer count because the map also holds
		// signature, nonce and id. For example, two offers make five entries, so offer-0 to
		// offer-4 are tried and offer-2 to offer-4 come back null and are skipped. The first
		// locally accepted offer wins, so the peer's order decides.
		for (int i = 0; i < params.size(); i++) 
		{
			String offer = (String)params.get("offer-" + i);
			if(offer==null)
			{
				continue;
			}
			offer = offer.toUpperCase();
			remote_algos.append("\t");
			remote_algos.append(offer);
			remote_algos.append("\n");

			if(allowed_algorithms.contains(offer))
			{
				Map rsp_params = new HashMap();
				rsp_params.put("accept", offer);
				
				//Get a free SA
				int id = reserveFreeSA();
				if(id == -200)
				{
					throw new NegotiationException("There are too many SAs already active: " + m_sa_table.size());
				}

				SecurityAssociation sa = m_crypto_module.createSA(offer, id, m_callback);
				// Stored before any key exchange; the SA stays not ready until later messages
				// reach it through the continuation branch.
				setSA(id,sa);

				SANegotiation rsp = new SANegotiation();
				rsp.setSAID(id);
				rsp.setSessionID(san.getSessionID());
				rsp.setStreamName(san.getStreamName());
				rsp.setParams(rsp_params);
				
				Slf4jLoggerManager.getSystemLogger().debug("Accepted algorithm offer of: " + offer);
				return rsp;
			}
		}

		//If we get here, none of the remote offers was acceptable
		StringBuffer local_algos = new StringBuffer("Local Accepts:\n");
		Iterator i = allowed_algorithms.iterator();
		while(i.hasNext())
		{
			local_algos.append("\t");
			local_algos.append((String)i.next());
			local_algos.append("\n");
		}
		throw new NegotiationException("Couldn't find an algorithm acceptable to both parties:\n" + remote_algos.toString() + local_algos.toString());
	}

	/**
	 * Overwrites any existing entry, including a placeholder, without complaint; callers that must
	 * refuse duplicates check getSA first.
	 */
	private void setSA(int id, SecurityAssociation sa)
	{
		if((id < 0) || (id>SecurityAssociation.MAX_ID))
		{
			throw new IllegalArgumentException("Security Association ID isn't in the valid range: " + id);
		}
		m_sa_table.put(id, sa);
	}

	/**
	 * Uses the same three-way dispatch as negotiateResponse(SANegotiation), with these
	 * differences: a null reply from the SA becomes an empty message carrying the SA ID, session
	 * ID and stream name; a ready SA always throws; and an offer with no parameters throws.
	 */
	public SANegotiation negotiateMessage(SANegotiation san) throws NegotiationException
	{
		Map params = san.getParams();
		if(san.getSAID() != -200)
		{	
			//If we get here, this should be a continuation of an existing or attempted to setup SA 
			int id = san.getSAID();
			if((id<0) ||(id>SecurityAssociation.MAX_ID))
			{
				throw new IllegalArgumentException("SA is not valid: " + id);
			}
			//This is an attempt to setup a new SA.
			if(params.containsKey("accept"))
			{
				if(getSA(id)!=null)
				{
					throw new NegotiationException("SA already exists: " + id);
				}
				String algo = (String)params.get("accept");
				algo = algo.toUpperCase();
				List allowed_algorithms = getAcceptedAlgorithms(m_excluded_algorithms, m_fips_only);
				if(allowed_algorithms.contains(algo)==false)
				{
					throw new NegotiationException("Can't accept algorithm: " + algo);
				}
				SecurityAssociation sa = m_crypto_module.createSA(algo, id, m_callback);
				SANegotiation rsp = new SANegotiation();
				rsp = sa.negotiate(rsp);
				setSA(id, sa);

				if(rsp==null)
				{
					rsp = new SANegotiation();
					rsp.setSAID(id);
					rsp.setSessionID(san.getSessionID());
					rsp.setStreamName(san.getStreamName());
				}
				
				return rsp;
			}
			else
			{
				SecurityAssociation sa = getSA(id);
				if(sa==null)
				{
					throw new NegotiationException("SA does not exists: " + id);
				}
				if(sa.isReady()==false)
				{
					SANegotiation rsp = sa.negotiate(san);
					if(rsp == null)
					{
						rsp = new SANegotiation();
						rsp.setSAID(id);
						rsp.setSessionID(san.getSessionID());
						rsp.setStreamName(san.getStreamName());
					}
					
					return rsp;
				}
				else
				{
					throw new NegotiationException("SA already setup: " + id);
				}
			}	
		}
	
		// An empty map can hold no offer-N entries, so it is rejected before the scan.
		if(params.size()==0)
		{
			throw new NegotiationException("Bad Negotiation message.");
		}

		List allowed_algorithms = getAcceptedAlgorithms(m_excluded_algorithms, m_fips_only);

		StringBuffer remote_algos = new StringBuffer("Remote Offer:\n");
		// Same scan as in negotiateResponse: the first offer, in the peer's order, that is also
		// locally accepted is taken.
		for(int i=0; i<params.size(); i++)
		{
			String offer = (String)params.get("offer-"+i);
			if(offer==null)
			{
				continue;
			}
			offer = offer.toUpperCase();
			remote_algos.append("\t");
			remote_algos.append(offer);
			remote_algos.append("\n");

			if(allowed_algorithms.contains(offer))
			{
				Map<String,String> rsp_params = new HashMap<String,String>();
				rsp_params.put("accept", offer);
				
				//Get a free SA
				int id = reserveFreeSA();
				if(id == -200)
				{
					throw new NegotiationException("No SA free.");
				}
				
				if((id<0) ||(id>SecurityAssociation.MAX_ID))
				{
					throw new IllegalArgumentException("SA is not valid: " + id);
				}

				SecurityAssociation sa = m_crypto_module.createSA(offer, id, m_callback);
				setSA(id,sa);

				//Encryption negotiation
				SANegotiation rsp = new SANegotiation();
				rsp.setSAID(id);
				rsp.setSessionID(san.getSessionID());
				rsp.setStreamName(san.getStreamName());
				rsp.setParams(rsp_params);
				Slf4jLoggerManager.getSystemLogger().debug("Accepted algorithm offer of: " + offer);
				return rsp;
			}

		}

		//If we get here, none of the remote offers was acceptable
		StringBuffer local_algos = new StringBuffer("Local Accepts:\n");
		Iterator i = allowed_algorithms.iterator();
		while(i.hasNext())
		{
			local_algos.append("\t");
			local_algos.append((String)i.next());
			local_algos.append("\n");
		}

		throw new NegotiationException("Couldn't find an algorithm acceptable to both parties:\n" + remote_algos.toString() + local_algos.toString());
	}

	public boolean isFipsEnforced() 
	{
		return m_fips_only;
	}
	
	/**
	 * Marks an ID as reserved between reserveFreeSA and setSA. m_ready is never set, so the
	 * placeholder is never ready and setActiveSA refuses it. It passes 0 to the superclass
	 * whatever slot it fills, so its getID does not report the slot.
	 */
	private static class PlaceHolderSA extends SecurityAssociation
	{

		public PlaceHolderSA()
		{
			super(0);
		}
		@Override
		public SANegotiation negotiate(SANegotiation msg) throws NegotiationException {
			return null;
		}

		@Override
		public byte[] encode(byte[] data, int offset, int length) throws CryptoException {
			return new byte[0];
		}

		@Override
		public byte[] decode(byte[] data) throws CryptoException {
			return new byte[0];
		}

		@Override
		public int getCipherTextSize(int plaintext_size) 
		{
			return 0;
		}

		@Override
		public int getPlainTextSize(int ciphertext_size)
		{
			return 0;
		}

		@Override
		public void validate(byte[] packet_bytes, int payload_offset) throws SecureDataValidationException
		{
			//Do Nothing
		}

		@Override
		public String getFriendlyName()
		{
			return "**Placeholder**";
		}
	}
	
	/**
	 * A single shared instance fills every reserved slot in every manager.
	 */
	private static PlaceHolderSA PLACE_HOLDER_SA = new PlaceHolderSA();
	
	/**
	 * First scans IDs 0 to MAX_ID - 1 and returns -200 if all are taken, so a full table ends the
	 * search instead of looping forever. It then draws random IDs until putIfAbsent finds an empty
	 * one, which claims that slot with the placeholder in the same step. With MAX_ID at 255,
	 * Math.random() * 255 truncates to 0 through 254.
	 */
	private synchronized int reserveFreeSA()
	{
		int new_id;
		for(new_id = 0; new_id < SecurityAssociation.MAX_ID && m_sa_table.containsKey(new_id); new_id++);
		if(new_id >= SecurityAssociation.MAX_ID)
		{
			return -200;
		}
		do
		{
			new_id = (int)(Math.random() * SecurityAssociation.MAX_ID);
		}
		while(m_sa_table.putIfAbsent(new_id,PLACE_HOLDER_SA)!=null);
		
		return new_id;
	}
	
	/**
	 * Method to return the names of the encryption algorithms that are supported by this JRE
	 * version and this class, excluding any passed into this method
	 * @param excluded A list of algorithms to exclude
	 */
	public static List<String> getAcceptedAlgorithms(Set<String> excluded, boolean fipsOnly)
	{
		// Keeps the module's order, which is the preference order used for offers and logging, and
		// drops any name found in excluded.
		return EVBasicCryptoModule.getSupportedAlgorithms(fipsOnly).stream().filter(alg -> !excluded.contains(alg)).collect(Collectors.toList());
	}
	
	public int getActiveSAID()
	{
		return m_active_sa;
	}
	
	/**
	 * Only a stored, ready SA can become active. Each failed check throws IllegalArgumentException
	 * and leaves the previously active ID unchanged.
	 */
	public void setActiveSA(int sa_id)
	{
		SecurityAssociation sa = null;

		if((sa_id < 0) || (sa_id>SecurityAssociation.MAX_ID))
		{
			throw new IllegalArgumentException("SA ID passed to setActiveSA not in valid range: " + sa_id);
		}
		
		if((sa = getSA(sa_id))==null)
		{
			throw new IllegalArgumentException("SA for ID passed to setActiveSA does not exist: " + sa_id);
		}
		
		if(sa.isReady()==false)
		{
			throw new IllegalArgumentException("SA for ID passed to setActiveSA hasn't finnished negotiation: " + sa_id);
		}
		
		m_active_sa = sa_id;
	}
	
	/**
	 * Returns null while the ID is -200 or otherwise out of range, and also when the active ID has
	 * since been released.
	 */
	public SecurityAssociation getActiveSA()
	{
		if((m_active_sa == -200) || (m_active_sa == -200) ||
		   (m_active_sa < 0) || (m_active_sa > SecurityAssociation.MAX_ID))
		{
			return null;
		}
		
		return (m_sa_table.get(m_active_sa));
	}

}
