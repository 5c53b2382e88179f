package com.fennoza.server.controller;
import com.fennoza.protocol.BandwidthMonitor;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.xml.Addressable;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.events.BandwidthAdjust;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.events.DelayedProtocolUnitEvent;
import com.fennoza.server.controller.filter.AlarmCommandsFilter;
import com.fennoza.server.controller.filter.ArchiveDownloadCommandsFilter;
import com.fennoza.server.controller.filter.ArchivePlaybackCommandsFilter;
import com.fennoza.server.controller.filter.ConfigureCommandFilter;
import com.fennoza.server.controller.filter.ConfigureProfilesCommandFilter;
import com.fennoza.server.controller.filter.ControlSessionEncoderMessageFilter;
import com.fennoza.server.controller.filter.ControlSessionGenericMessageFilter;
import com.fennoza.server.controller.filter.ControlSessionServerMessageFilter;
import com.fennoza.server.controller.filter.EnhanceCommandsFilter;
import com.fennoza.server.controller.filter.GOPTransferCommandsFilter;
import com.fennoza.server.controller.filter.GetStreamFilter;
import com.fennoza.server.controller.filter.OpenStreamFilter;
import com.fennoza.server.controller.filter.PermissionFilter;
import com.fennoza.server.firmware.FirmwareUpdateExecutor;
import com.fennoza.server.licensing.LicenceChecker;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.VideoReceiver;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.configuration.SettingNode;
import com.fennoza.utils.configuration.SettingsCache;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.slf4j.Logger;

public abstract class ControlSession extends Session
{
	private ControlLookup m_control_lookup;
	protected ControlID m_id;
	protected ControllerInterface m_controller;
	protected int m_server_port;
	protected String m_protocol;
	private boolean m_keep_alive_requested;
	
	private Map<Integer, Long> m_last_bw_request = new HashMap<>();
	private Map<Integer, Boolean> m_bw_request_scheduled = new HashMap<>();
	
	protected boolean shouldSendBandwidthAdjust( EventWrapper p_event )
	{
		BandwidthAdjust l_event;
		StreamLookup l_stream_lookup;
		StreamID l_stream_id;
		StreamState l_state;
		StreamStateManager l_state_manager;
		int l_bandwidth_request_delay;
		

		l_event = (BandwidthAdjust)p_event.createEvent();
		l_stream_lookup = StreamLookup.instance();
		l_stream_id = l_stream_lookup.getStreamID(l_event.getStreamName());
		
		//	Found stream and the stream is associated back to this client with a receiver
		if ( l_stream_id == null || !l_stream_id.getOwner().equals(m_id) )
		{
			m_sys_log.warn("BandwidthAdjust arrived in ControlSession, client: " + m_id + " does not own stream: " + l_event.getStreamName());
			return false;
		}
		
		//	Search for a VIDEO_RECVR
		l_state_manager = StreamStateManager.instance();
		l_state = l_state_manager.getStreamState(l_stream_id, m_id);
		if ( l_state == null || l_state.session_type != Session.Type.VIDEO_RECVR )
		{
			if ( l_state == null )
			{
				m_sys_log.warn("BandwidthAdjust arrived in ControlSession, uknown connection: " + l_stream_id);
			}
			else
			{
				m_sys_log.warn("BandwidthAdjust arrived in ControlSession, uknown session type: " + Session.sessionToString(l_state.session_type));
			}
				
			return false;
		}

		m_sys_log.debug("BandwidthAdjust arrived in ControlSession: " + m_id.getName() + " for stream " + l_stream_id.getName());
		
		// The delay is read on every call, in milliseconds, and Integer.parseInt throws
		// NumberFormatException if the property is missing or not numeric. Throttling is kept per
		// stream index, not per stream name, and an index never seen before counts as last sent at
		// time 0, so its first request always passes.
		l_bandwidth_request_delay = Integer.parseInt( Configuration.getProperty( "bandwidth_request_delay" ) );
		long l_last_call = m_last_bw_request.getOrDefault(l_event.getStreamIndex(), 0L);
		// Example: with a delay of 500, a request 700 ms after the last one passes and is sent at
		// once; one 300 ms after is held back.
		if ( System.currentTimeMillis() - l_last_call > l_bandwidth_request_delay )
		{
			// Recording the send time and clearing the scheduled flag together starts a new window
			// and lets the next throttled request queue one delayed re-send.
			m_last_bw_request.put(l_event.getStreamIndex(), System.currentTimeMillis());
			m_bw_request_scheduled.put( l_event.getStreamIndex(), false );
			return true;
		}
		else
		{
			// At most one delayed re-send is queued per stream index until a request passes the
			// gate again; further throttled requests in the same window are dropped.
			if ( !m_bw_request_scheduled.getOrDefault(l_event.getStreamIndex(), false))
			{
				m_bw_request_scheduled.put( l_event.getStreamIndex(), true );
				// The delay given is the time already elapsed since the last sent request, not the
				// time left in the window.
				m_controller.scheduleEvent(new DelayedProtocolUnitEvent( this, l_event), this, System.currentTimeMillis() - l_last_call);
			}
		}
		
		return false;
	}
	
	public void sendBandwidthAdjust( String p_stream_name, ControlID p_viewer_id )
	{
		Set<StreamID> l_stream_set;
		StreamLookup l_stream_lookup;
		BandwidthAdjust l_bandwidth_adjust_response = null;
		VideoReceiver l_video_receiver;


		l_stream_lookup = StreamLookup.instance();
		l_stream_set = l_stream_lookup.getAllStreams( p_viewer_id );

		//	Find the stream requested and adjust it's bandwidth
		for ( StreamID l_stream : l_stream_set )
		{
			l_video_receiver = NetworkServer.getInstance().getVideoReceiver(l_stream);

			if ( l_stream.getName().equals(p_stream_name) && l_video_receiver != null )
			{
				BandwidthMonitor l_bandwidth_monitor;


				l_bandwidth_monitor = l_video_receiver.getBandwidthMonitor();
				if ( l_bandwidth_monitor != null )
				{
					int l_clientBandwidth = l_bandwidth_monitor.getClientBandwidth();
					int l_percentOfClientSpeed = Integer.parseInt(Configuration.getProperty("data_transmit_and_receive_percent_reduction"));
					// The division runs first in integer arithmetic, so the last two digits of the
					// bandwidth are dropped. Example: 1050 at 20 percent gives 1050/100 = 10, 10 *
					// 20 = 200, new bandwidth 850.
					int l_calculatedreduction = (int) ((l_clientBandwidth / 100) * l_percentOfClientSpeed);
					int l_newBandwidth = l_clientBandwidth - l_calculatedreduction;


					Slf4jLoggerManager.getSystemLogger().info("sending bandwidth adjust ({}), {}, percentage {}, percentOfClientSpeed {}, newbandwidth {}",
							l_video_receiver.getProtocol(),
							l_clientBandwidth,
							l_percentOfClientSpeed,
							l_calculatedreduction,
							l_newBandwidth);

					l_bandwidth_adjust_response = new BandwidthAdjust();
					l_bandwidth_adjust_response.setStreamName(p_stream_name);
					l_bandwidth_adjust_response.setBandwidth( l_newBandwidth );
					l_bandwidth_adjust_response.setStreamIndex( l_stream.getStreamIndex() );

					try
					{
						String l_ip_addr;
						
						// The event is addressed by the name the stream service gives for the
						// stream; a StreamException only skips this stream and the loop carries
						// on.
						l_ip_addr = m_controller.getStreamService().getStreamName( l_stream );
						m_controller.routeEvent(
								new EventWrapper(
										l_bandwidth_adjust_response,
										l_ip_addr,
										""
								)
						);
					}
					catch (StreamException e)
					{
						Slf4jLoggerManager.getSystemLogger().warn("Exception throw while sending bandwidth adjust: ", e);
					}

				}
			}
		}
	}
	
	protected abstract void sendMessage( Message p_message );
	
	protected Logger m_sys_log;
	protected ComponentInfo m_component_info_rsp;
	
	protected ControlSessionEncoderMessageFilter m_encoder_filter;
	protected ControlSessionServerMessageFilter m_server_filter;
	protected ControlSessionGenericMessageFilter m_generic_filter;
	
	protected void filterEncoderMessage( Message p_message )
	{
		if ( m_encoder_filter != null )
			m_encoder_filter.filter( p_message, this );
	}
	
	public void addEncoderFilter( ControlSessionEncoderMessageFilter p_chain )
	{
		// The first filter becomes the head and stays the head until cleared; later ones go to its
		// setSuccessor.
		if ( m_encoder_filter == null )
			m_encoder_filter = p_chain;
		else
			m_encoder_filter.setSuccessor( p_chain );
	}
	
	private void clearEncoderFilters()
	{
		m_encoder_filter = null;
	}
	
	protected void filterServerMessage( Message p_message )
	{
		// This chain is handed the licence manager rather than the session, unlike the encoder and
		// generic chains.
		if ( m_server_filter != null )
			m_server_filter.filter( p_message, this.m_licenceManager );
	}
	
	public void addServerFilter( ControlSessionServerMessageFilter p_chain )
	{
		if ( m_server_filter == null )
			m_server_filter = p_chain;
		else
			m_server_filter.setSuccessor( p_chain );
	}
	
	private void clearServerFilters()
	{
		m_server_filter = null;
	}
	
	protected void filterGenericMessage( Message p_message )
	{
		if ( m_generic_filter != null ) m_generic_filter.filter( p_message, this );
	}
	
	protected void filterGenericMessage( EventWrapper p_event )
	{
		if ( m_generic_filter != null ) m_generic_filter.filter(p_event, this );
	}
	
	public void addGenericFilter( ControlSessionGenericMessageFilter p_chain )
	{
		if ( m_generic_filter == null )
			m_generic_filter = p_chain;
		else
			m_generic_filter.setSuccessor( p_chain );
	}
	
	private void clearGenericFilters()
	{
		m_generic_filter = null;
	}
	
	protected abstract void sendResponse( Response p_response );
	protected abstract void sendEvent( EventWrapper p_event );
	
	protected abstract boolean isUsingSecurity();
	
	public String getActiveStreamName()
	{
		StreamStateManager l_state_manger;
		Set<ConnectionID> l_connections;
		StreamID l_stream_id;
		
		// Only a viewer session reports a stream; any other role, or no id, gives an empty string.
		// When several video streams exist, the first in the set's iteration order wins.
		if ( m_id == null || !m_id.getRole().equals("viewer") )
			return "";
		
		l_state_manger = StreamStateManager.instance();
		
		l_connections = l_state_manger.getAllStreams( m_id );
		for ( ConnectionID l_connection : l_connections )
		{
			l_stream_id = l_connection.getStream();
			if ( l_stream_id.getType().equals("video") )
				return l_stream_id.getName();
		}
		
		return "";
	}

	public boolean isUsingDataStream( String p_purpose )
	{
		StreamStateManager l_state_manger;
		Set<ConnectionID> l_connections;
		StreamID l_stream_id;

		// Matches on purpose across all of this viewer's streams, whatever their type.
		if ( m_id == null || !m_id.getRole().equals("viewer") )
			return false;

		l_state_manger = StreamStateManager.instance();

		l_connections = l_state_manger.getAllStreams( m_id );
		for ( ConnectionID l_connection : l_connections )
		{
			l_stream_id = l_connection.getStream();
			if ( l_stream_id.getPurpose().equals(p_purpose) )
				return true;
		}

		return false;
	}
	
	public String getCustomHostId()
	{
		if(m_id != null && m_id.getCustomHostID() != null) {
            return m_id.getCustomHostID();
        }
		else {
            return "";
        }
	}
	
	@Override
	public void setPrincipal( RBACPrincipal p_principal )
	{
		// m_id must already be set when the principal has a domain, or this throws
		// NullPointerException. The lookup is refreshed last so it sees both the new principal and
		// the domain.
		super.setPrincipal( p_principal );
		
		if(p_principal != null && p_principal.getDomain()!=null) {
            m_id.setDomainUUID(p_principal.getDomain().toString());
        }
		
		updateLookup();
	}
	
	protected void updateLookup()
	{
		if ( m_control_lookup != null )
			m_control_lookup.updateSession( this );
	}
	
	public boolean getAuthCompleted()
	{
		return m_auth_completed;
	}

	public void setAuthCompleted(boolean m_auth_completed) {
		this.m_auth_completed = m_auth_completed;
	}
	
	public String getActiveDomain()
	{
		// With no id or no active domain set, "PrimaryDomain" is returned, never null.
		if ( m_id == null || m_id.getActiveDomain() == null )
			return "PrimaryDomain";

		return m_id.getActiveDomain();
	}

	public void setActiveDomain( String p_domain_name )
	{
		// Without an id the domain is dropped silently.
		if (m_id == null) {
            return;
        }

		m_id.setActiveDomain( p_domain_name );
	}
	
	protected SettingsCache m_settings_cache;
	
	public String getSetting( String p_setting_name )
	{
		String l_value;
		
		l_value = null;
		// Any failure while reading the cache is swallowed and gives null, the same as an unknown
		// setting or no cache.
		if ( m_settings_cache != null )
		{
			try
			{
				l_value = m_settings_cache.getSettingValue( new SettingNode(p_setting_name) );
			}
			catch( Exception e )
			{
			}
		}
		
		return l_value;
	}
	
	
	/**
	 * Same lookup as getSetting, with null turned into an empty Optional.
	 */
	public Optional<String> getSettingOpt( String p_setting_name )
	{
		String l_value;
		
		l_value = null;
		if ( m_settings_cache != null )
		{
			try
			{
				l_value = m_settings_cache.getSettingValue( new SettingNode(p_setting_name) );
			}
			catch( Exception e )
			{
			}
		}
		
		return Optional.ofNullable(l_value);
	}
	
	public Object getCameraProfiles()
	{
		Object l_profiles;

		l_profiles = null;
		if ( m_settings_cache != null )
		{
			try
			{
				l_profiles = m_settings_cache.getCameraProfiles();
			}
			catch( Exception e )
			{
			}
		}

		return l_profiles;
	}
	
	protected Licence m_licence;

	protected LicenceChecker m_legacyLicenceChecker;

	private LicenceManager m_licenceManager;

	public void setLicenceManager( LicenceManager p_licenceManager)
	{
		m_licenceManager = p_licenceManager;
	}

	public void setLegacyLicenceChecker( LicenceChecker p_legacyLicenceChecker)
	{
		m_legacyLicenceChecker = p_legacyLicenceChecker;
	}
	
	public Licence getLicence()
	{
		return m_licence;
	}
	
	public Optional<ComponentInfo> getCachedComponentInfo()
	{
		return Optional.ofNullable(m_component_info_rsp);
	}
	
	/**
	 * Store the ComponentInfo message received from the client
	 * @param pComponentInfo the ComponentInfo to cache
	 */
	public void setCachedComponentInfo(ComponentInfo pComponentInfo)
	{
		m_component_info_rsp = pComponentInfo;
	}
	
	protected boolean m_licence_validated;
	public void setLicenceChecked( boolean p_licence_validated )
	{
		m_licence_validated = p_licence_validated;
	}
	public boolean isLicenceChecked()
	{
		return m_licence_validated;
	}
	
	private List<Message> m_deferred_client_publish = new ArrayList<Message>();
	/**
	 * This is the live list, not a copy, so callers that add to it change this session's pending
	 * publishes.
	 */
	public List<Message> getDefferedPublish()
	{
		return m_deferred_client_publish;
	}
	public void setDefferedPublish( List<Message> p_publish )
	{
		m_deferred_client_publish = p_publish;
	}
	public void setLicence( Licence p_licence )
	{
		m_licence = p_licence;
	}
	
	public void applyFilters(
			PrincipalManagementProvider p_principal_manager,
			AccessControlProvider p_rights_engine,
			ControlLookup p_control_lookup,
			StreamLookup p_stream_lookup,
			StreamService p_stream_service
	)
	{
		// Each chain is cleared before it is rebuilt so that calling this again does not stack
		// filters. The encoder and server chains are only cleared on their own branch, so the
		// other one keeps whatever it already held.
		clearGenericFilters();
		
		//	Generic filters
		addGenericFilter( new PermissionFilter(p_rights_engine, p_principal_manager, p_control_lookup,  p_stream_lookup, p_stream_service) );
		
		//	Encoder and/or Server specific filters
		if ( this.getRole() == 2 )
		{
			clearEncoderFilters();
			// Later filters go to the head's setSuccessor, so this order is the order handed to
			// the chain.
			addEncoderFilter( new AlarmCommandsFilter() );
			
			addEncoderFilter( new ArchiveDownloadCommandsFilter() );
			addEncoderFilter( new ArchivePlaybackCommandsFilter() );
			addEncoderFilter( new ConfigureCommandFilter() );
			addEncoderFilter( new ConfigureProfilesCommandFilter() );
			addEncoderFilter( new EnhanceCommandsFilter() );
			addEncoderFilter( new OpenStreamFilter() );
			addEncoderFilter( new GOPTransferCommandsFilter() );
		}
		else
		{
			clearServerFilters();
			addServerFilter( new GetStreamFilter() );	
		}
	}
	
	public boolean isLicenceValidated()
	{
		return m_licence_validated;
	}
	
	private CryptoManager m_crypto_manager;
	public void setCryptoManager( CryptoManager p_crypto_manager )
	{
		m_crypto_manager = p_crypto_manager;
	}
	@Override
	public CryptoManager getCryptoManager()
	{
		return m_crypto_manager;
	}
	
	protected EncoderSettings m_cached_encoder_settings;
	public void setEncoderSettings( EncoderSettings p_encoder_settings )
	{
		m_cached_encoder_settings = p_encoder_settings;
	}
	
	//	Has the Hello structure been received?
	private Hello hello;
	
	//	Check if a message originated from the same server instance or from other servers
	public boolean originIsLocal(final Addressable p_addressable) {
		//	Check for an null origin (i.e., local) or if the messages origin 
		//	matches this server instance UUID
		if ( p_addressable.getOrigin() == null || ClusterServerProvider.get().getUUID().equals(p_addressable.getOrigin()) ) {
			return true;
		}
		return false;
	}
	
	public void setHello(final Hello pHello) {
		hello = pHello;
	}
	

	public Optional<Hello> getHello() {
		return Optional.ofNullable(hello);
	}

	public String resolveName() {
		// Throws NullPointerException when no id has been set.
		return m_id.getName();
	}
	
	// Firmware update related
	public void startFirmwareUpdate(FirmwareUpdateExecutor firmwareUpdateManager)
	{
		
	}
	public void cancelFirmwareUpdate()
	{
		
	}
	public void restartFirmwareUpdate()
	{
		
	}

	protected abstract boolean isSecure();

	public boolean isKeepAliveRequested() {
		return m_keep_alive_requested;
	}

	public void setKeepAliveRequested(boolean m_keep_alive_requested) {
		this.m_keep_alive_requested = m_keep_alive_requested;
	}

	public int getServerPort() {
		return m_server_port;
	}

	public void setServerPort(int m_server_port) {
		this.m_server_port = m_server_port;
	}

	public String getProtocol()
	{
		return m_protocol;
	}

	public void setProtocol( String m_protocol )
	{
		this.m_protocol = m_protocol;
	}

	private String m_minimum_server_version;
	
	public void setMinimumServerVersion(String pMinimumServerVersion)
	{
		m_minimum_server_version = pMinimumServerVersion;
	}
	
	public String getMinimumServerVersion()
	{
		return m_minimum_server_version;
	}

	/**
	 * Get the cache of connection profiles for a client.
	 * @return Optional containing a list of previously loaded connection profiles for the client, or nothing if the session
	 *  has no principal or no such profiles are found.
	 */
	public Optional<List<ConnectionProfile>> getConnectionProfileCache() {
		// Get any previously cached connection profile for the principal owning this session
		return getPrincipalID().flatMap( principalID -> m_controller.getCachedEncoderProfiles(principalID) );
	}
	
	public void init() {		
	}
		
	private UUID m_web_session_id;
	
	public UUID getWebSessionID()
	{
		return m_web_session_id;
	}
	
	public void setWebSessionID( UUID p_id )
	{
		m_web_session_id = p_id;
	}
}
