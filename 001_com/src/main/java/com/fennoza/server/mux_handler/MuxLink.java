/*
 * Runs one multiplexed UDP link to a single remote client. processPacket checks each incoming
 * packet's security association, feeds its acks to the send side, reassembles its segments and
 * sends complete messages by type to video receivers, the control session, firmware handling or
 * data channels. Until a control session exists, control XML is parsed here to run encryption
 * negotiation and the hello and authentication handshake; success creates a MuxControlSession and
 * hands it to the MuxHandler. Outgoing data waits in a send buffer that the handler drains through
 * processWrite, while timeoutPackets reports lost packets and reschedules itself. Sequence
 * numbers, sender id, encryption state and mux version are shared by both directions.
 */
package com.fennoza.server.mux_handler;

import com.codahale.metrics.Meter;
import com.fennoza.protocol.BufferPool;
import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.RoundTripTimeMeasure;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.control.Control;
import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.CryptoException;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.security.crypto.SecureDataValidationException;
import com.fennoza.protocol.udpmux.AckGenerator;
import com.fennoza.protocol.udpmux.BandwidthMonitor;
import com.fennoza.protocol.udpmux.MuxProtocolException;
import com.fennoza.protocol.udpmux.PacketTimeoutTracker;
import com.fennoza.protocol.udpmux.SenderId;
import com.fennoza.protocol.udpmux.TooManyTimeoutsException;
import com.fennoza.protocol.udpmux.TypeAndIndex;
import com.fennoza.protocol.udpmux.UDPMuxReceiveBuffer;
import com.fennoza.protocol.udpmux.UDPMuxSendBuffer;
import com.fennoza.protocol.udpmux.messages.MessageSegment;
import com.fennoza.protocol.udpmux.messages.MuxMessage;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacket;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacketFactory;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacketV2;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.EncryptChannel;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.commands.Publish;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.protocol.xml.compression.Deflate4XMLCompress;
import com.fennoza.protocol.xml.compression.Deflate4XMLDecompress;
import com.fennoza.protocol.xml.compression.XMLCompress;
import com.fennoza.protocol.xml.compression.XMLDecompress;
import com.fennoza.protocol.xml.events.BandwidthAdjust;
import com.fennoza.protocol.xml.events.RequestKeyFrame;
import com.fennoza.server.UUID;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.logging.model.beans.FailedConnectionMetaData;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.evp.MuxControlSession;
import com.fennoza.server.protocol.evp.ResponseDelayRequestTracker;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionController;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.utils.events.EventTimerTask;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;

import unnamed.HostIdAuthorizer;

/**
 * Acts as the SessionController of its own control session: dataReady forwards to that session,
 * and requestClose does nothing.
 */
public class MuxLink implements SessionController {

  /**
   * Bounds for the packet size a hello may ask for. setOptimumPacketSize replaces any size outside
   * MIN_PKT..MAX_PKT with DEFAULT_PKT_SIZE.
   */
  public static final int MIN_PKT = 100;
  public static final int MAX_PKT = 2000;
  public static final int DEFAULT_PKT_SIZE = 1200;
  public static final int MIN_PKT_FREQ = 333;

  private final AppDataManager m_app_data_manager;
  private final ControlLookup m_control_lookup;

  /**
   * Total bytes allowed in one outgoing datagram, including header and encryption overhead.
   * processWrite sizes packets with it, and getNextSendTime uses it for pacing.
   */
  private int m_opt_pkt_size = DEFAULT_PKT_SIZE;
  private ExecutorService firmwareUpdateExecutorService;

  private PolicyManager m_policy_manager;
  private LoginManager m_loginManager;
  private ControllerInterface m_controller;

  private Metrics m_metrics;

  private MuxHandler m_mux_handler = null;
  private SenderId m_sender_id;
  /**
   * Every packet is sent to this address. It is updated by each accepted incoming packet, so the
   * link follows a client whose address changes.
   */
  private SocketAddress m_last_addr = null;
  private long m_last_read_time = System.currentTimeMillis();
  /**
   * Set to the construction time, so the send time delta in the first packet counts from when the
   * link was created.
   */
  private long m_last_send_time = System.currentTimeMillis();
  /**
   * Sequence number for the next outgoing packet. processWrite advances it only after a datagram
   * is fully sent.
   */
  private SequenceNumber m_send_seq;
  private UDPMuxReceiveBuffer m_recv_buff = new UDPMuxReceiveBuffer();
  /**
   * Holds queued outgoing data of every message type until it is acked. Timed-out data is reported
   * back to it, and failed types can be purged from it.
   */
  private UDPMuxSendBuffer m_non_time_crit_buff = new UDPMuxSendBuffer();
  private PacketTimeoutTracker m_timeout_tracker = new PacketTimeoutTracker();
  /**
   * Collects the sequence numbers of received packets. processWrite places up to four of them, or
   * one in IP-Radio mode, in each outgoing packet.
   */
  private AckGenerator m_ack_generator = new AckGenerator();
  private RoundTripTimeMeasure m_rtt = new RoundTripTimeMeasure();
  private BandwidthMonitor m_bw_monitor = new BandwidthMonitor();

  protected XMLCompress m_xml_compress = null;
  protected XMLDecompress m_xml_decompress = null;
  /**
   * Null until a hello succeeds. Once set, processControl hands every control message to it
   * instead of parsing the message here.
   */
  private MuxControlSession m_ctrl_session = null;
  private Map<Integer, MuxVideoReceiver> m_video_receivers = new HashMap<>();
  /**
   * Data channels keyed by message type and stream index. Incoming messages with no matching
   * channel are dropped.
   */
  private HashMap<TypeAndIndex, MuxDataChannel> m_channels = new HashMap<>();
  /**
   * Non-null while a timeout check is scheduled. processWrite schedules a new check only when this
   * is null, and timeoutPackets clears it when nothing is left to track.
   */
  private EventTimerTask m_timeout_task = null;
  private SequenceNumber m_last_packet_rcvd;
  /**
   * Zero disables send pacing. In getNextSendTime, a packet size in bytes times 8000 divided by
   * this value gives milliseconds when the value is in bits per second.
   */
  private int m_max_bandwidth = 0;
  private int m_min_bandwidth = 0;
  private CryptoManager m_crypto_manager;
  private EncryptionState m_encryption = EncryptionState.NOT_ENCRYPTED;
  private boolean m_ip_radio_mode = false;
  /**
   * Latest bandwidth figure from the monitor that has not yet been reported to the client. -1
   * means none is pending.
   */
  private int m_bw_adjust = -1;
  /**
   * Time the last BandwidthAdjust event was sent. processPacket uses it to send at most one such
   * event every 5 seconds.
   */
  private long m_tsl_bw_adjust = System.currentTimeMillis();
  /**
   * These static byte totals are summed across every MuxLink in the process, not per link.
   */
  public static long DATA_WRITTEN = 0;
  public static long DATA_READ = 0;
  private LicenceManager m_licence_manager;
  private ResponseDelayRequestTracker m_hello_response_tracker;
  private PrincipalManagementProvider m_pmp;
  private AccessControlProvider m_acp;
  /**
   * Read once per link from the LOG_XML system property. When it is true, sent and received
   * control XML is logged at info level.
   */
  private boolean m_log_xml = Boolean.parseBoolean(System.getProperty("LOG_XML"));
  private PublicKeysDelegate m_public_keys_delegate;
  private DataCounter m_data_counter;
  private Meter m_new_connection_meter;
  private Meter m_mux_packet_timeout_meter;
  /**
   * 0 until the first packet arrives. It then holds that packet's mux version for the rest of the
   * link's life.
   */
  private int m_mux_version = 0;
  /**
   * The hello that started the handshake. processHelloMessage builds its reply from this field
   * rather than from any later hello.
   */
  private Hello m_hello;

  public MuxLink(LoginManager login_manager, PrincipalManagementProvider pmp,
      AccessControlProvider acp, MuxHandler handler, LicenceManager lm,
      ControllerInterface controller,
      ResponseDelayRequestTracker hello_response_tracker,
      ExecutorService firmwareUpdateExecutorService,
      PolicyManager policyManager,
      PublicKeysDelegate publicKeysDelegate, CryptoManager crypto_manager,
      Metrics metrics, AppDataManager appDataManager, ControlLookup controlLookup) {
    m_loginManager = login_manager;
    m_pmp = pmp;
    m_acp = acp;
    m_public_keys_delegate = publicKeysDelegate;
    m_mux_handler = handler;
    // Starting values for a link whose version is not known yet. processPacket replaces both when
    // the first packet is version 2.
    m_send_seq = new SequenceNumber(0, 10);
    m_sender_id = new SenderId(0L, 64);
    // Compression is always installed here, so sendControlMessage compresses outgoing XML unless
    // these fields are later set to null.
    m_xml_compress = new Deflate4XMLCompress();
    m_xml_decompress = new Deflate4XMLDecompress();
    m_crypto_manager = crypto_manager;
    m_licence_manager = lm;
    m_hello_response_tracker = hello_response_tracker;
    m_controller = controller;
    this.firmwareUpdateExecutorService = firmwareUpdateExecutorService;
    m_policy_manager = policyManager;
    m_metrics = metrics;
    m_app_data_manager = appDataManager;
    m_control_lookup = controlLookup;
    m_new_connection_meter = metrics.getMetric(Metrics.NEW_MUX_CONTROL_SESSION_RATE);
    m_mux_packet_timeout_meter = m_metrics.getMetric(Metrics.MUX_PACKET_TIMEOUTS);
  }

  /**
   * Example: a requested size of 50 or 2500 becomes 1200, while 1500 is kept as is.
   */
  private void setOptimumPacketSize(int pkt_size) {
    m_opt_pkt_size =
        (pkt_size < MIN_PKT || pkt_size > MAX_PKT) ? DEFAULT_PKT_SIZE : pkt_size;
  }

  /**
   * Called with true when the hello's comms_mode custom parameter is ip_radio. Besides these
   * timeouts, IP-Radio mode also limits each outgoing packet to one ack and skips acks and writes
   * for packets that carry only video.
   */
  public void setIPRadioMode(boolean ip_radio_mode) {
    m_ip_radio_mode = ip_radio_mode;
    // Clear the receive timeouts of the other message types; video (type 1) gets a 750 ms timeout in IP-Radio mode.
    m_recv_buff.setTimeout(3, -1);
    m_recv_buff.setTimeout(2, -1);
    m_recv_buff.setTimeout(4, -1);
    m_recv_buff.setTimeout(5, -1);
    m_recv_buff.setTimeout(6, -1);
    m_recv_buff.setTimeout(7, -1);
    m_recv_buff.setTimeout(12, -1);
    m_recv_buff.setTimeout(8, -1);
    m_recv_buff.setTimeout(9, -1);
    m_recv_buff.setTimeout(10, -1);
    m_recv_buff.setTimeout(11, -1);
    m_recv_buff.setTimeout(1, ip_radio_mode ? 750 : -1);
  }

  public long getSenderID() {
    return m_sender_id.getSenderId();
  }

  /**
   * If a control session with a ControlID already exists, the new id is also written into that
   * session's custom parameters so that a later reconnect can recover it.
   */
  public void setSenderID(SenderId sid) {
    m_sender_id = sid;
    if (m_ctrl_session != null && m_ctrl_session.getControlID() != null) {
      addSenderIDToControlSession();
    }
  }

  /**
   * Stores the sender id as a decimal string under "SenderID". On reconnect, processHelloMessage
   * reads it back with Long.parseLong. It needs m_ctrl_session and its ControlID to be non-null.
   */
  private void addSenderIDToControlSession() {
    final Map<String, String> params = new HashMap<>();
    params.put("SenderID", Long.toString(m_sender_id.getSenderId()));
    m_ctrl_session.getControlID().addCustomParams(params);
  }

  public SocketAddress getLastAddr() {
    return m_last_addr;
  }

  public void processPacket(UDPMuxPacket pkt, SocketAddress addr) {

    //Dont set the version until we receive the first packet, this ensures immutability.
    if (m_mux_version == 0) {
      m_mux_version = pkt.getMuxVersion();
      if (m_mux_version == 2) {
        //A version 2 link uses 16 bit sequence numbers and 64 bit sender ids, so reset both.
        m_send_seq = new SequenceNumber(0, UDPMuxPacketV2.SequenceNumberSize.BITS_16.bits);
        m_sender_id = new SenderId(0, UDPMuxPacketV2.SenderIdSize.BITS_64.bits);
      }
    }

    // The security association is looked up by the packet's SA id. An unknown id or a failed
    // validation drops the packet before any link state changes, so the last address and read time
    // stay as they were.
    if (pkt.isSecurePacket()) {
      try {
        pkt.setSA(m_crypto_manager.getSA(pkt.getSAID()));
        pkt.validatePacket();
      } catch (SecureDataValidationException e) {
        Slf4jLoggerManager.getSystemLogger().warn("Failed to validate secure packet on MuxLink: {}, {}", e.getMessage(), addr);
        return;
      } catch (IllegalArgumentException e) {
        Slf4jLoggerManager.getSystemLogger().warn("MuxLink got a secure packet with a bad SA ID: {}, {}", e.getMessage(), addr);
        return;
      }
    } else {
      // A plain packet is refused only when the link is fully encrypted with an active SA. In the
      // REQUESTED and REQUESTED_SHORTCUT states plain packets still pass, so the handshake can
      // finish.
      if (m_encryption == EncryptionState.ENCRYPTED &&
          m_crypto_manager.getActiveSA() != null) {
        Slf4jLoggerManager.getSystemLogger().warn("Rcvd non-secure packet on encrypted MuxLink, ignoring. pkt= {} acks= {}", pkt.getSequenceNum().value(), pkt.getAckPackets());
        return;
      }
    }

    Slf4jLoggerManager.getSystemLogger().debug("Rcvd pkt= {} acks= {}", pkt.getSequenceNum().value(), pkt.getAckPackets());

    if (m_last_packet_rcvd == null) {
      m_last_packet_rcvd = pkt.getSequenceNum();
    } else {
      SequenceNumber.getDistance(m_last_packet_rcvd, pkt.getSequenceNum());
    }
    m_last_packet_rcvd = pkt.getSequenceNum();

    // Only packets that pass the security checks update the reply address and the read time.
    m_last_addr = addr;
    m_last_read_time = System.currentTimeMillis();

    // setDataCounter must have been called before a packet with a payload arrives, because the
    // counter is used here without a null check.
    byte[] payload = pkt.getPacketPayload();
    if (payload != null) {
      DATA_READ += payload.length;
      m_data_counter.dataReceived(payload.length);
    }

    // Acks are applied before the segments, so the timeout tracker and the send buffer see
    // acknowledgements before any replies are queued.
    processAcks(pkt.getAckPackets());

    // Stops at the first non-video segment. For segments of types [1, 1, 3], not_video becomes
    // true and the packet is acked normally even in IP-Radio mode.
    boolean not_video = false;
    List<MessageSegment> segs = pkt.getMessageSegments();
    for (MessageSegment seg : segs) {
      if (seg.getMessage().getType() != 1) {
        not_video = true;
        break;
      }
    }

    // If we are in IP-Radio mode and all of the
    // segments contained in this MUXPacket are video, then
    // do not queue the acknowledgment.
    // But if ANY segments are non-video then queue an
    // acknowledgment.
    if (!m_ip_radio_mode || not_video) {
      m_ack_generator.packetReceived(pkt.getSequenceNum());
    }

    m_recv_buff.packetReceived(segs);

    // When the receive buffer reports video loss, a RequestKeyFrame event for the affected stream
    // index is sent back over the control channel.
    UDPMuxReceiveBuffer.VideoLost vl = m_recv_buff.isVideoLost();
    if (vl.lost) {
      sendControlMessage((new EventWrapper(new RequestKeyFrame(vl.streamIndex))).createEventString());
    }

    // The monitor returns -1 when it has no new figure. Otherwise the newest figure replaces any
    // pending one, so only the latest value is ever reported.
    int bw = m_bw_monitor.packetReceived(pkt);
    if (bw != -1) {
      m_bw_adjust = bw;
    }

    // Example: a figure computed 2 s after the last report waits until a packet arrives more than
    // 5 s after that report, and is then sent with the control session's name, or an empty stream
    // id if there is no session.
    if (m_bw_adjust != -1) {
      if ((System.currentTimeMillis() - m_tsl_bw_adjust) > 5000) {
        String streamID = m_ctrl_session != null && m_ctrl_session.getID() != null ? m_ctrl_session.getID().getName() : "";
        BandwidthAdjust bwa = new BandwidthAdjust(m_bw_adjust, streamID);
        sendControlMessage((new EventWrapper(bwa)).createEventString());
        m_bw_adjust = -1;
        m_tsl_bw_adjust = System.currentTimeMillis();
      }
    }

    // Any payload requests an immediate write (delay 0), so the queued ack leaves quickly.
    // Video-only packets in IP-Radio mode were not acked, so they need no write.
    byte[] cont = pkt.getPacketPayload();
    if (cont.length > 0) {
      // Do not schedule a write if we are in
      // IP-Radio mode and all of the segments are video.
      if (!m_ip_radio_mode || not_video) {
        m_mux_handler.scheduleWrite(this, 0);
      }
    }

    // process complete messages
    MuxMessage msg;
    // Drains every message completed by this packet. Type 1 goes to video receivers, 3 to control,
    // 5 to firmware handling, and every other type to the data channel registered for its type and
    // stream index.
    while ((msg = m_recv_buff.getNextCompleteMessage()) != null) {
      switch (msg.getType()) {
        case 1: // video
          processVideo(msg, addr);
          break;
        case 3: // control
          processControl(msg, addr);
          break;
        case 5: // firmware update
          processUpdate(msg);
          break;
        default:
          processData(msg, msg.getType(), addr);
          break;
      }
    }
  }

  private void processData(MuxMessage msg, int t, SocketAddress addr) {
    MuxDataChannel channel = m_channels.get(new TypeAndIndex(msg.getType(), msg.getStreamIndex()));
    if (channel != null) {
      channel.queueMessage(msg);
    }
  }

  /**
   * Each ack is given to the RTT measure, the timeout tracker and the send buffer, so the send
   * buffer can release the data that packet carried.
   */
  private void processAcks(List<SequenceNumber> acks) {
    Iterator<SequenceNumber> i = acks.iterator();
    while (i.hasNext()) {
      SequenceNumber ack = i.next();
      m_rtt.packetAcked(ack);
      m_timeout_tracker.packetAcked(ack);
      m_non_time_crit_buff.ackReceived(ack);
    }
  }

  /**
   * Before a control session exists, only the handshake commands are acted on: hello and
   * encrypt_channel messages, s_a_negotiation and encrypt_channel responses, and the
   * encrypt_channel event. Other units are parsed and then ignored.
   */
  private void processControl(MuxMessage msg, SocketAddress addr) {
    if (m_ctrl_session != null) {
      m_ctrl_session.queueMessage(msg);
      return;
    }

    try {
      // A null result from decompression skips the message without an error.
      String cmd = m_xml_decompress.decompressXML(msg.getContents());

      if (cmd != null) {
        if (m_log_xml) Slf4jLoggerManager.getSystemLogger().info("Rcvd 1:\n{}", cmd);
        XMLProcessor xmlProc = new XMLProcessor();

        xmlProc.parseString(cmd);
        ProtocolUnit unit;
        while ((unit = xmlProc.getNext()) != null) {

          if (unit instanceof Message) {
            Message received_msg = (Message) unit;
            // Each hello message received
            // can effectively start a new session.
            if (received_msg.getCommandName().equals("hello")) {
              processHello(received_msg, addr);
            }
            if (received_msg.getCommandName().equals("encrypt_channel")) {
              processEncryptChannelCommand(received_msg, addr);
            }
          } else if (unit instanceof Response) {
            Response response = (Response) unit;
            if (response.getCommandName().equals("s_a_negotiation")) {
              processSANegotiation(response, addr);
            } else if (response.getCommandName().equals("encrypt_channel")) {
              processEncryptChannelResponse(response, addr);
            }
          } else if (unit instanceof EventWrapper) {
            EventWrapper event = (EventWrapper) unit;
            if (event.getCommandName().equals("encrypt_channel")) {
              processEncryptChannelEvent(event, addr);
            }
          }
        }
      }
    } catch (RuntimeException | MuxProtocolException e) {
      Slf4jLoggerManager.getSystemLogger().warn("Got an exception while processing a Control Message: " + e.getMessage(), e);
    }
  }

  /**
   * Handles the client's answer to the server's SA offer. When negotiateResponse returns null, the
   * server ends the negotiation with an EncryptChannel message carrying the SA id, stream name,
   * session id and its public keys as JSON. Otherwise the returned message is sent back as the
   * next negotiation step.
   */
  private void processSANegotiation(Response response, SocketAddress addr) {
    if (m_crypto_manager == null) {
      Slf4jLoggerManager.getSystemLogger().warn("Got SA Negotation on a Mux Link with a null crypto manager.\n");
      return;
    } else {
      try {

        // An error response is logged to both the system log and the access log, and it stops the
        // negotiation.
        if (response.getError() != null) {
          String error = "Got an error response from SANegotiation: " + response.getError();
          Slf4jLoggerManager.getSystemLogger().warn(error);
          LogHelper.LogEntryToAccessLog("unknown", addr.toString(), "unknown", AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR, error, "");
          return;
        }

        SANegotiation message = (SANegotiation) response.createCommand();

        SANegotiation ack_message = m_crypto_manager.negotiateResponse(message);
        if (ack_message == null) {
          EncryptChannel ecm = new EncryptChannel();
          ecm.setSAID(message.getSAID());
          ecm.setStreamName(message.getStreamName());
          ecm.setSessionID(message.getSessionID());
          String keys = new ObjectMapper().writeValueAsString(m_public_keys_delegate.getPublicKeys());
          ecm.setPublicKeys(keys);

          Message emessage = new Message(ecm);
          emessage.setTo("");
          emessage.setFrom("");
          sendControlMessage(emessage.createMessage());
        } else {
          Message emessage = new Message(ack_message);
          emessage.setTo("");
          emessage.setFrom("");
          sendControlMessage(emessage.createMessage());
        }
      } catch (ParseException e) {
        Slf4jLoggerManager.getSystemLogger().warn("MuxLink got a ParseException while parsing SA Negotiation: " + e.getMessage() + ", " + addr + "\n");
      } catch (NegotiationException e) {
        Slf4jLoggerManager.getSystemLogger().warn("Got a NegotiationException while processing SA Negotiation: " + e.getMessage() + ", " + addr + "\n");
      } catch (JsonProcessingException e) {
        Slf4jLoggerManager.getSystemLogger().warn("Got a JsonProcessingException while processing SA Negotiation: " + e.getMessage() + ", " + addr + "\n");
      }
    }
  }

  /**
   * Handles negotiation started by the client. The state becomes REQUESTED_SHORTCUT, the active SA
   * is set and a response with the server's public keys is sent. processWrite encrypts only in the
   * ENCRYPTED state, and processHello makes that switch when the next hello arrives.
   */
  private void processEncryptChannelCommand(Message message, SocketAddress addr) {
    try {
      if (m_crypto_manager == null) {
        Slf4jLoggerManager.getSystemLogger().warn("Got EncryptChannel message on a Mux Link with a null crypto manager.\n");
      }

      m_encryption = EncryptionState.REQUESTED_SHORTCUT;
      EncryptChannel ecm = (EncryptChannel) message.createCommand();
      EncryptChannel ecm_response = m_crypto_manager.negotiateMessage(ecm);
      String keys = new ObjectMapper().writeValueAsString(m_public_keys_delegate.getPublicKeys());
      ecm_response.setPublicKeys(keys);
      m_mux_handler.makeLinkPending(this);
      m_crypto_manager.setActiveSA(ecm_response.getSAID());

      Response emessage = new Response(ecm_response);
      sendControlMessage(emessage.createResponse());
    } catch (ParseException | NegotiationException | JsonProcessingException e) {
      Slf4jLoggerManager.getSystemLogger().warn("MuxLink failed to parse an EncryptChannel message: " + e.getMessage() + ", " + addr + "\n");
    }
  }

  /**
   * Final step of negotiation started by the server. It sets the SA named in the client's response
   * as active and marks the link ENCRYPTED, so outgoing packets are encrypted from then on.
   */
  private void processEncryptChannelResponse(Response response, SocketAddress addr) {
    try {
      if (m_crypto_manager == null) {
        Slf4jLoggerManager.getSystemLogger().warn("Got EncryptChannel message on a Mux Link with a null crypto manager.\n");
        return;
      } else {
        EncryptChannel ecm_response = (EncryptChannel) response.createCommand();
        m_crypto_manager.setActiveSA(ecm_response.getSAID());
        m_encryption = EncryptionState.ENCRYPTED;
        Slf4jLoggerManager.getSystemLogger().info("Encryption complete.");
      }
    } catch (IllegalArgumentException e) {
      Slf4jLoggerManager.getSystemLogger().warn("MuxLink got a bad SA ID from an EncryptChannel response: " + e.getMessage() + ", " + addr + "\n");
    } catch (ParseException e) {
      Slf4jLoggerManager.getSystemLogger().warn("MuxLink failed to parse an EncryptChannel message: " + e.getMessage() + ", " + addr + "\n");
    }
  }

  /**
   * Starts negotiation from the server side. The link is made pending, the crypto manager's SA
   * offer is sent, and the state moves to REQUESTED until processEncryptChannelResponse completes
   * it.
   */
  private void processEncryptChannelEvent(EventWrapper message, SocketAddress addr) {
    if (m_crypto_manager == null) {
      Slf4jLoggerManager.getSystemLogger().warn("Got EncryptChannel event on a Mux Link with a null crypto manager.\n");
      return;
    }

    m_mux_handler.makeLinkPending(this);

    SANegotiation offerMessage = m_crypto_manager.getOfferMessage();
    Message message1 = new Message(offerMessage);
    message1.setTo("");
    message1.setFrom("");
    m_encryption = EncryptionState.REQUESTED;

    sendControlMessage(message1.createMessage());
  }

  /**
   * Any receiver already registered for this stream index is replaced without being closed.
   */
  public void setVideoReceiver(MuxVideoReceiver receiver, int stream_index) {
    m_video_receivers.put(stream_index, receiver);
    m_mux_handler.setUpVideoReciever(receiver);
  }

  /**
   * The channel already registered for the same type and stream index is closed before the new one
   * replaces it.
   */
  public void addDataChannel(MuxDataChannel channel, int stream_index) {
    MuxDataChannel old_channel = m_channels.get(new TypeAndIndex(channel.type(), stream_index));
    if (old_channel != null) {
      old_channel.closeSession();
    }
    m_channels.put(new TypeAndIndex(channel.type(), stream_index), channel);
    m_mux_handler.setUpDataChannel(channel);
  }

  private void processVideo(MuxMessage msg, SocketAddress addr) {
    MuxVideoReceiver recv = m_video_receivers.get(msg.getStreamIndex());
    if (recv != null) {
      recv.queueMessage(msg);
    } else {
      Slf4jLoggerManager.getSystemLogger().debug("Video discarded as no receiver present.");
    }
  }

  /**
   * The firmware request contents go to the control session. A failure to read the payload is
   * logged at debug level only.
   */
  private void processUpdate(MuxMessage msg) {
    try {
      byte[] cont = msg.getContents();
      m_ctrl_session.processFirmwareRequest(cont);
    } catch (MuxProtocolException mpe) {
      Slf4jLoggerManager.getSystemLogger().debug("Exception while trying to get payload of update request.", mpe);
    }
  }

  /**
   * A pending client-initiated encryption becomes active here, before the hello is checked.
   * Handshake version 2 goes through authentication. Every other version, unknown ones included,
   * is handled as version 1: the hello is stored and processed without authentication.
   */
  protected void processHello(Message message, SocketAddress addr) {
    if (m_encryption == EncryptionState.REQUESTED_SHORTCUT) {
      m_encryption = EncryptionState.ENCRYPTED;
    }
    final Hello hello = (Hello) message.createCommand();

    switch (hello.getHandshakeVersion()) {
      case 2:
        processHelloAuthenticate(message, addr);
        break;

      default:
      case 1:
        m_hello = (Hello) message.createCommand();
        processHelloMessage(addr, false);
        break;
    }
  }

  /**
   * Checks the stored hello in a chain where the first failing check sets the error, then applies
   * the host id and principal checks, and finally creates the control session. On success nothing
   * is sent from here. The reply travels with the session passed to the handler. auth_done marks
   * authentication as complete in that session.
   */
  private void processHelloMessage(SocketAddress addr, boolean auth_done) {
    final Hello hello = m_hello;
    String client_name = hello.getName() != null ? hello.getName() : "";
    String server_name = Configuration.getProperty("server_name");
    server_name = server_name != null ? server_name : "";
    String error = null;

    ControlID control_id = null;
    long sender_id = -1;
    Optional<RBACPrincipal> principalOpt = Optional.empty();
    // Only the exact property value "true" allows plain UDP.
    boolean allow_non_secure_udp = ("true".equals(Configuration.getProperty("allow_non_secure_udp")));

    if (hello.getName() != null) {
      principalOpt = m_pmp.getPrincipal(hello.getName());
    }

    // Example: NOT_ENCRYPTED, allow_non_secure_udp "true" and FIPS not enforced passes. The same
    // state with FIPS enforced fails with encryption_required. REQUESTED_SHORTCUT cannot reach
    // this check because processHello has already turned it into ENCRYPTED.
    if ((m_encryption == EncryptionState.ENCRYPTED && m_crypto_manager.getActiveSA() == null) ||
        ((m_encryption == EncryptionState.NOT_ENCRYPTED || m_encryption == EncryptionState.REQUESTED) && (allow_non_secure_udp == false || m_crypto_manager.isFipsEnforced() == true))) {
      error = "encryption_required";
    } else if (hello.getSessionID() > 0) {
      //If the session id is invalid set the error code
      if ((control_id = m_control_lookup.getControlID(hello.getSessionID())) == null ||
          !m_control_lookup.doesExistLocally(hello.getSessionID())) {
        Slf4jLoggerManager.getSystemLogger().warn("MuxLink, Client tried to connect with session id that does not exist");
        error = "invalid_session";
      } else {
        // On reconnect, the principal comes from the stored session's name rather than from the
        // name in the hello. An encoder or decoder without a principal is refused.
        principalOpt = m_pmp.getPrincipal(control_id.getName());
        if ((control_id.getRole().equalsIgnoreCase("encoder") ||
            control_id.getRole().equalsIgnoreCase("decoder"))
            && !principalOpt.isPresent()) {
          Slf4jLoggerManager.getSystemLogger().warn("MuxLink, Encoder tried to connect with an unknown name: {}", control_id.getName());
          error = "invalid_session";
        }

        // Retrieve the sender ID that was stored with the control session.
        Map<String, String> params = control_id.getCustomParams();

        // A missing or unparsable SenderID leaves sender_id at -1, which turns the reconnect into
        // invalid_session.
        if (params != null) {
          String sender_id_param = params.get("SenderID");
          try {
            if (sender_id_param != null) {
              sender_id = Long.parseLong(sender_id_param);
            }
          } catch (NumberFormatException e) {
            Slf4jLoggerManager.getSystemLogger().warn("MuxLink, Couldn't parse sender ID: {}, {}", control_id.getName(), sender_id_param);
          }
        }

        if (sender_id == -1) {
          Slf4jLoggerManager.getSystemLogger().warn("MuxLink, Couldn't get old sender ID: {}", control_id.getName());
          error = "invalid_session";
        }

        // Update the hello we got with the details of the existing session.
        hello.setRole(control_id.getRole());
        // These assignments run even when an error was set above, so an error reply still carries
        // the stored session's role and name.
        hello.setName(control_id.getName());
        hello.setCustomHostid(control_id.getCustomHostID());
        hello.setDeviceType(control_id.getLicenceType());
      }
    } else if (!Control.isRoleValid(hello.getRole())) {
      //If the role is not valid set the error code
      Slf4jLoggerManager.getSystemLogger().warn("MuxLink, Client tried to connect with unknown role: {}", hello.getRole());
      error = "unknown_role";
    } else if (server_name.equals(hello.getName())) {
      //If the name of the client is the same as the server name set the error code
      Slf4jLoggerManager.getSystemLogger().warn("MuxLink, Client connected with the same name as this server: {}", server_name);
      error = "name_in_use";
    } else if (!VersionCompare.isVersionOK(hello.getRole(), hello.getClientVersion())) {
      //If the version numbers of this client are not compatible with the server that this client is trying to connect to
      Slf4jLoggerManager.getSystemLogger().warn("MuxLink, Client '{}' connected with incompatible version: '{}' and role: '{}'",
          hello.getName(), hello.getVersion(), hello.getRole());
      error = "incompatible_version";
    } else if (hello.getRole().equalsIgnoreCase("encoder") &&
        !principalOpt.filter(PrincipalType.Encoder::matchesType).isPresent()) {
      //Validate the login information of the client, if it is an encoder. ensure that it matches a configured encoder principal
      Slf4jLoggerManager.getSystemLogger().info("MuxLink, Encoder '{}' rejected with unknown account", hello.getName());
      // An encoder is accepted only if its name resolves to a principal of Encoder type.
      error = "unknown_principal";
    } else if (hello.getName() != null && !m_control_lookup.checkAndAddPendingSession(hello.getName(), hello.getCustomHostid(), hello.getSessionID())) {
      //If the client has been deemed to be invalid then disconnect it
      Slf4jLoggerManager.getSystemLogger().warn("MuxLink, Client tried to connect with a name that is already in use: {}", hello.getName());
      // A name that is already pending or in use ends processing with no reply to the client. A
      // hello without a name skips this check.
      return;
    }

    // Runs only if no error was set above. A hello without a name never resolves a principal, so
    // it ends here with unknown_principal.
    if (error == null) {
      if (!HostIdAuthorizer.isAuthorized(hello.getCustomHostid())) {
        error = "not_authorized";
      } else if (!principalOpt.isPresent()) {
        error = "unknown_principal";
      } else {
        // Now everything is checked it's time to finish setting up the link.
        // Step one: handle the check for IP-Radio.
        String custom_param_value = hello.getCustomParams().get("comms_mode");
        if (custom_param_value != null && custom_param_value.equals("ip_radio")) {
          setIPRadioMode(true);
        }


        // Step two: if this is the first contact, need to allocate resources to handle the link,
        // otherwise just setup/update a session
        if (m_sender_id.getSenderId() == 0) {
          // Only done for a link whose sender id is still 0, its initial value. A link that has
          // already been set up is not made pending again.
          m_mux_handler.makeLinkPending(this);
        }

        // Step three: create the control session, either a new one or one for a reconnecting session.
        if (hello.getSessionID() <= 0) {
          Slf4jLoggerManager.getSystemLogger().debug("MuxLink, new ControlSession: {} role: {} id: {}",
              hello.getName(), hello.getRole(), hello.getSessionID());
          m_new_connection_meter.mark();
          m_ctrl_session = new MuxControlSession(m_loginManager, m_pmp, m_acp, hello,
              addr, this, m_policy_manager, m_public_keys_delegate, m_metrics, firmwareUpdateExecutorService);
          m_ctrl_session.setLicenceManager(m_licence_manager);
          m_ctrl_session.setSessionController(this);
          m_ctrl_session.setCompression(m_xml_compress, m_xml_decompress);
          m_ctrl_session.setController(m_controller);
          // Stores the sender id in the session so that a later reconnect can read it back from
          // the custom parameters.
          addSenderIDToControlSession();
          hello.setSenderID(m_sender_id.getSenderId());
          hello.clearCustomParams();
          hello.addCustomParam("stream_profiles_api_levels", "1,2");
          // The reply carries the new session's id. The client sends this id in a later hello to
          // reconnect.
          hello.setSessionID(m_ctrl_session.getID().getIDNumber());
          hello.setServer(Configuration.getProperty("server_name"));
          hello.setServerVersion(Configuration.getProperty("server_product_version"));
          hello.setServerUUID(UUID.getServerUUID().toString());
          hello.setMaintenanceEnds(m_licence_manager.getCounts().getMaintenanceEnds());
          hello.setWebUI(m_controller.buildWebUIInfo());
          if (hello.getName() == null || hello.getName().length() == 0) {
            hello.setName(m_ctrl_session.getID().getName());
          }
        } else {
          Slf4jLoggerManager.getSystemLogger().info("MuxLink, Session has reconnected: {}", hello.getSessionID());
          m_metrics.getMetric(Metrics.RECONNECT_MUX_CONTROL_SESSION_RATE).mark();
          long old_id = m_sender_id.getSenderId();
          // The link takes over the sender id stored with the old session, using the SHORT length
          // and this link's mux version. The handler is given the previous id so it can move the
          // link from that id.
          m_sender_id = new SenderId(sender_id, SenderId.Length.SHORT, m_mux_version);
          m_ctrl_session = new MuxControlSession(m_loginManager, m_pmp, m_acp, hello,
              addr, this, m_policy_manager, m_public_keys_delegate, m_metrics, firmwareUpdateExecutorService);
          m_ctrl_session.setLicenceManager(m_licence_manager);
          m_ctrl_session.setSessionController(this);
          m_ctrl_session.setCompression(m_xml_compress, m_xml_decompress);
          m_ctrl_session.setController(m_controller);
          addSenderIDToControlSession();
          m_mux_handler.repairLinkActive(this, old_id);
          hello.setSenderID(m_sender_id.getSenderId());
          hello.clearCustomParams();
          hello.addCustomParam("stream_profiles_api_levels", "1,2");
          hello.setServer(Configuration.getProperty("server_name"));
          hello.setServerVersion(Configuration.getProperty("server_product_version"));
          hello.setName(control_id.getName());
          hello.setServerUUID(UUID.getServerUUID().toString());
          hello.setWebUI(m_controller.buildWebUIInfo());
        }

        // determine whether or not the session should enable switching to the "preferred" server while in a session
        principalOpt.ifPresent(principal -> {
          hello.setSwitchToPreferredWhileStreaming(m_policy_manager.getEffectivePolicyElement(
              PolicyType.PREFERRED_SERVERS_POLICY,
              principal,
              "switch_to_preferred_while_streaming",
              Boolean.class,
              Boolean.FALSE));
          try {
            m_app_data_manager.getEncoderSettingsDAO().captureVersionInfo(principal, hello);
          } catch (SQLException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to store encoder version info", e);
          }
        });

        setOptimumPacketSize(hello.getOptPktSize());
        hello.setClusterCapable(Boolean.parseBoolean(Configuration.getProperty("cluster_capable")));
        // The deep sleep controller's return value replaces the error, so it alone decides whether
        // this stage succeeds.
        error = m_app_data_manager.getDeepSleepController().processHelloCommand(hello);

        // handshake version 2 requires stream information to be provided
        if (hello.getHandshakeVersion() == 2 && StringUtils.isEmpty(error)) {
          try {
            hello.setStreams(getStreams(principalOpt.get()));
          } catch (JsonProcessingException | StreamException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while generating stream list for Hello response: ", e);
            error = "server_error";
          }
        }
      }
    }

    // Success needs both no error and a created control session. Anything else sends a failure
    // reply.
    if (error == null && m_ctrl_session != null) {
      //Connection successful!
      if (auth_done) {
        m_ctrl_session.setAuthCompleted(true);
      }
      m_ctrl_session.setProtocol("MUX");
      m_ctrl_session.setServerPort(m_mux_handler.getServerPort());
      m_ctrl_session.setHello(hello);
      addSession(m_ctrl_session);
    } else {
      //Connection unsuccessful, send response
      sendHelloResponse(new Response(hello, client_name, server_name, error), addr);
    }
  }

  private String getStreams(final RBACPrincipal principal) throws StreamException, JsonProcessingException {
    return new ObjectMapper().writeValueAsString(m_controller.getStreamService().getForEncoder(principal));
  }

  /**
   * Records a failed-connection audit entry and then sends the reply through the delay tracker,
   * keyed by the client's host. It needs an InetSocketAddress. A null address sends nothing. In
   * this class it is called only on the failure path.
   */
  public void sendHelloResponse(final Response response, final SocketAddress addr) {
    if (addr != null) {
      final InetSocketAddress inetSocketAddr = (InetSocketAddress) addr;
      AuditLog.log(AuditLog.AuditLogType.FAILED_CONNECTION, new FailedConnectionMetaData(
          inetSocketAddr.getHostString(),
          m_mux_handler.getServerPort(),
          "MUX",
          response.getError()));

      m_hello_response_tracker.delay(() -> sendControlMessage(response.createResponse()), inetSocketAddr.getHostString());
    }
  }

  /**
   * Handshake version 2. A hello with no authentication data and a positive session id is a
   * reconnect, and it is allowed only as the first hello on the link. Any other hello is one round
   * of authentication. An unfinished round replies with the authentication data for the next
   * round, a finished round with an error replies with that error, and a finished successful round
   * continues into processHelloMessage.
   */
  private void processHelloAuthenticate(Message message, SocketAddress addr) {
    Hello hello = (Hello) message.createCommand();

    String server_name = Configuration.getProperty("server_name");
    server_name = server_name != null ? server_name : "";

    if (hello.getAuthenticationData().isEmpty() && hello.getSessionID() > 0) {
      if (m_hello != null) {
        Slf4jLoggerManager.getSystemLogger().warn("Got hello with session ID that wasn't the first hello. from = {}", message.getFrom());
        Hello new_hello = new Hello();
        Response response = new Response(new_hello, message.getFrom(), server_name, "invalid_parameter");
        sendControlMessage(response.createResponse());
      } else {
        m_hello = hello;
        processHelloMessage(addr, false);
      }
    } else {
      if (m_hello == null) {
        // Only the first hello is kept. Later authentication rounds do not replace the identity
        // that processHelloMessage will check.
        m_hello = hello;
      }

      Hello new_hello = new Hello();
      new_hello.setHandshakeVersion(2);

      AuthResult result = processAuthenticate(hello, addr);

      new_hello.setAuthenticationData(result.auth_data);

      // While authentication is still running, a link that has not been set up (sender id 0) is
      // made pending so that the next round reaches it.
      if (result.complete == false) {
        if (m_sender_id.getSenderId() == 0) {
          m_mux_handler.makeLinkPending(this);
        }
      } else {
        if (StringUtils.isEmpty(result.error)) {
          processHelloMessage(addr, true);
          return;
        }
      }
      Response response = new Response(new_hello, message.getFrom(), server_name, result.error);
      sendControlMessage(response.createResponse());
    }
  }

  /**
   * Accepts only the "encoder" role from the stored hello. Any other role finishes at once with
   * invalid_parameter. A login manager that returns without a principal and without throwing
   * leaves complete false, which asks for another round. Success and failure both finish the
   * exchange.
   */
  protected AuthResult processAuthenticate(Hello hello, SocketAddress addr) {
    String role = m_hello.getRole();
    String error = null;
    boolean complete = false;
    long account_lock_out_on_failed_login = 0;
    Authenticate response = null;
    if (StringUtils.isEmpty(role) || !("encoder".equals(role))) {
      return new AuthResult("invalid_parameter", true, hello.getAuthenticationData());
    } else {
      Authenticate request = new Authenticate();
      // The request passes the client's authentication data to the login manager with version 300.
      request.setVersion(300);
      request.setAuthenticationData(hello.getAuthenticationData());

      try {
        response = m_loginManager.processMessage(request, Control.stringToRole(role), null);
        RBACPrincipal principal = m_loginManager.getPrincipal();
        if (principal != null) {
          complete = true;
          account_lock_out_on_failed_login = m_policy_manager.getEffectivePolicyElement(
              PolicyType.CLIENT_SECURITY_POLICY,
              principal,
              "account_lock_out_on_failed_login",
              Long.class,
              Long.valueOf(0L));
          // The stored hello takes the login response's data plus the principal's uuid and the
          // link's sender id. The sender id is read after makeLinkActive has run.
          makeLinkActive();
          m_hello.setAuthenticationData(response.getAuthenticationData());
          m_hello.getAuthenticationData().put("uuid", principal.getUuid().toString());
          m_hello.getAuthenticationData().put("sender_id", Long.toString(m_sender_id.getSenderId()));
          if (principal.getType() == PrincipalType.Encoder) {
            EncoderSettingsDAO encoderSettingsDAO = m_app_data_manager.getEncoderSettingsDAO();
            try {
              encoderSettingsDAO.setLastSeenTime(principal.getUuid(), System.currentTimeMillis());
            } catch (SQLException e) {
              Slf4jLoggerManager.getSystemLogger().warn("Failed to set encoder last seen time", e);
            }
          }

          m_loginManager.recordLogin(
              AuditLog.AuditLogType.SUCCESSFUL_LOGIN,
              new LoginMetaData(
                  m_loginManager.getUsername().orElse("UNKNOWN"),
                  m_loginManager.getPrincipalType().map(Enum::name).orElse("UNKNOWN"),
                  "TVI",
                  ((InetSocketAddress) addr).getHostString(),
                  hello.getMetaData(),
                  System.currentTimeMillis()));
        }
      } catch (EVLoginException e) {
        // Exact exception messages map to specific error codes. Any other message becomes
        // authentication_failed.
        String username = m_loginManager.getUsername().orElse(null);
        String metaData = m_hello.getMetaData();
        LogHelper.LogEntryToAccessLog(username, ((InetSocketAddress) addr).getHostString().toString(), metaData, AccessLogInfo.AccessLogAction.LOGIN_FAIL, e.getMessage(), null);
        Slf4jLoggerManager.getSystemLogger().warn("Authentication failed, exception thrown: " + hello.getName() + ", " + e.getMessage());

        m_loginManager.recordLogin(
            AuditLog.AuditLogType.UNSUCCESSFUL_LOGIN,
            new LoginMetaData(
                e.getResult().getCode().name(),
                m_loginManager.getUsername().orElse("UNKNOWN"),
                m_loginManager.getPrincipalType().map(Enum::name).orElse("UNKNOWN"),
                "TVI",
                ((InetSocketAddress) addr).getHostString(),
                hello.getMetaData(),
                System.currentTimeMillis()));

        if (e.getMessage() != null && e.getMessage().equals("Login failed, already logged in on a different machine.")) {
          error = "name_in_use";
        } else if (e.getMessage() != null && e.getMessage().equals("Login failed, the account has been locked due to too many failed login attempts.")) {
          error = "account_locked";
        } else if (e.getMessage() != null && e.getMessage().equals("Login failed, the account has been disabled by an administrator.")) {
          error = "account_disabled";
        } else if (e.getMessage() != null && e.getMessage().equals("Login failed, the account has been made inactive as it has not logged in for too long a time.")) {
          error = "account_inactive";
        } else if (e.getMessage() != null && e.getMessage().equals("password_reuse")) {
          error = "password_reuse";
        } else if (e.getMessage() != null && e.getMessage().equals("password_too_short")) {
          error = "password_too_short";
        } else if (e.getMessage() != null && e.getMessage().equals("password_requires_non_alpha")) {
          error = "password_requires_non_alpha";
        } else if (e.getMessage() != null && e.getMessage().equals("password_requires_numeric")) {
          error = "password_requires_numeric";
        } else if (e.getMessage() != null && e.getMessage().equals("password_requires_upper_case")) {
          error = "password_requires_upper_case";
        } else {
          error = "authentication_failed";
          // Example: a lock-out policy value of 3 for a principal of type User increments that
          // user's failed login count with a limit of 3. Principals of other types, or a policy
          // value of 0, record nothing.
          Optional<RBACPrincipal> principal = username != null ? m_pmp.getPrincipal(username) : Optional.empty();
          if (principal.isPresent()) {
            account_lock_out_on_failed_login = m_policy_manager.getEffectivePolicyElement(
                PolicyType.CLIENT_SECURITY_POLICY,
                principal.get(),
                "account_lock_out_on_failed_login",
                Long.class,
                Long.valueOf(0L));
          }
          if (account_lock_out_on_failed_login > 0) {
            if (principal.map(RBACPrincipal::getType).map(PrincipalType.User::equals).orElse(Boolean.FALSE)) {
              UserSettingsDAO userSettingsDB = m_app_data_manager.getUserSettingsDB();
              userSettingsDB.incrementFailedLoginCount(principal.get().getUuid(), account_lock_out_on_failed_login);
            }
          }
        }

        // The login manager is reset after a failure so the next attempt starts fresh. The failure
        // still ends the exchange.
        m_loginManager.reset();

        complete = true;
      }
    }

    // The auth data is null when processMessage threw, because response is never assigned in that
    // case.
    return new AuthResult(error, complete, response != null ? response.getAuthenticationData() : null);
  }

  protected void addSession(Session s) {
    if (m_mux_handler != null) m_mux_handler.newSession(s);
  }

  /**
   * Synchronized so that concurrent callers compress and queue whole messages one at a time. A
   * null compression result drops the message silently. Without a compressor, the XML goes out as
   * bytes in the platform's default charset.
   */
  public void sendControlMessage(String msg) {
    synchronized (this) {
      if (m_log_xml) Slf4jLoggerManager.getSystemLogger().info("Send:\n{}", msg);

      if (m_xml_compress != null) {
        byte[] compressedData = m_xml_compress.compressXML(msg);
        if (compressedData != null) {
          sendControlMessage(compressedData);
        }
      } else // assume no compression
      {
        sendControlMessage(msg.getBytes());
      }
    }
  }

  /**
   * Control messages always use type 3 with source id 0.
   */
  public void sendControlMessage(byte[] msg) {
    sendMessage(3, msg, 0);
  }

  /**
   * Queues the data with this link's mux version and asks the handler for a write after the pacing
   * delay. Nothing is sent from this method.
   */
  public void sendMessage(int type, byte[] data, int src_id) {
    if (data == null) {
      Slf4jLoggerManager.getSystemLogger().warn("Attempted queue a null data array.");
      return;
    }
    Slf4jLoggerManager.getSystemLogger().debug("sending message, type = {}, len = {}", type, data.length);
    m_non_time_crit_buff.addData(type, data, 0, data.length, src_id, m_mux_version);
    m_mux_handler.scheduleWrite(this, getNextSendTime());
  }

  /**
   * Milliseconds since the last send, placed in each packet header. It is 0 only if the last send
   * time is 0.
   */
  private int getSendTimeDelta() {
    if (m_last_send_time == 0) {
      return 0;
    }
    return (int) (System.currentTimeMillis() - m_last_send_time);
  }

  /**
   * Builds and sends one datagram: the header, up to four acks (one in IP-Radio mode), then as
   * many queued segments as fit, encrypted when the link is ENCRYPTED. It returns true when the
   * send buffer has nothing left, and false when the handler should call it again.
   */
  public boolean processWrite(DatagramChannel ch) {
    int pkt_size = m_opt_pkt_size;
    UDPMuxPacket pkt;
    int overhead;

    // Only the ENCRYPTED state encrypts. Packets sent while negotiation is still in progress go
    // out plain.
    if (m_encryption == EncryptionState.ENCRYPTED) {
      pkt = new UDPMuxPacketFactory().buildSecure(m_send_seq, m_sender_id, getCryptoManager().getActiveSA(), getSendTimeDelta(), m_mux_version, false);
      // room taken by encryption, the payload is limited to the plain text size
      overhead = pkt_size - getCryptoManager().getActiveSA().getPlainTextSize(pkt_size);
    } else {
      pkt = UDPMuxPacketFactory.build(m_send_seq, m_sender_id, getSendTimeDelta(), m_mux_version, false);
      overhead = 0;
    }

    int plainText = 0;
    ByteBuffer buff = BufferPool.instance().getFromPool();

    int sent = 0;
    try {
      List<SequenceNumber> acks;

      // IP-Radio mode sends a single ack per packet.
      int max_acks = (m_ip_radio_mode ? 1 : 4);

      acks = m_ack_generator.generateAcks(max_acks);
      pkt.setAckPackets(acks);

      Slf4jLoggerManager.getSystemLogger().debug("Sending pkt: {}, acks: {}", m_send_seq, acks);

      pkt.getPacketBytes(buff);

      // Moves the position to the end of the header and caps the limit at the room left for
      // plaintext.
      buff.position(buff.limit());
      buff.limit(pkt_size - overhead);
      int start_pos_for_data_write = buff.position();
      MessageSegment seg;
      // Each segment is requested at no more than the remaining room, and its length advances the
      // position.
      while (buff.hasRemaining() && (seg = m_non_time_crit_buff.getNextSegment(buff.limit() - buff.position(), pkt.getMuxVersion())) != null) {
        seg.appendBytes(buff.array(), buff.position(), buff.limit() - buff.position());
        buff.position(buff.position() + seg.getLength());
      }

      plainText = buff.position() - start_pos_for_data_write;
      if (plainText > 0) {
        // Segment bytes are encrypted and written back starting at the same offset. The limit is
        // widened to the full packet size so the larger ciphertext fits.
        if (pkt.isSecurePacket()) {
          byte[] secure = getCryptoManager().getActiveSA().encode(buff.array(), start_pos_for_data_write, buff.position() - start_pos_for_data_write);
          buff.position(start_pos_for_data_write);
          buff.limit(pkt_size);
          buff.put(secure);
        }
      } else if (acks.size() == 0) {
        BufferPool.instance().returnToPool(buff);
        return true;
      }
      // Flipping makes the datagram run from the header to the end of the data. A packet that
      // carries only acks is still sent.
      buff.flip();
      sent = ch.send(buff, m_last_addr);
      m_data_counter.dataSent(sent);

    } catch (IOException e) {
      Slf4jLoggerManager.getSystemLogger().info("Caught IOException sending data " + e.getMessage());
    } catch (MuxProtocolException e) {
      Slf4jLoggerManager.getSystemLogger().warn("Caught MuxProtocolException sending data " + e.getMessage(), e);
    } catch (CryptoException e) {
      Slf4jLoggerManager.getSystemLogger().warn("Failed to encrypt payload SecureUDPMuxPacket: " + e.getMessage());
    }

    // Counts as sent only if the whole datagram went out. An exception leaves sent at 0, so its
    // segments are handed back to the buffer.
    if (sent == buff.limit()) {
      long timeout = m_rtt.getTimeout();

      if (m_timeout_task == null) {
        Slf4jLoggerManager.getSystemLogger().debug("next timeout check in {} millis", timeout);
        m_timeout_task = m_mux_handler.scheduleTimeout(this, timeout);
      }

      m_rtt.packetSent(m_send_seq);

      // Only packets that carry data are tracked for timeout. Ack-only packets are still measured
      // for RTT but never reported as lost.
      if (plainText > 0) {
        m_timeout_tracker.packetSent(m_send_seq, timeout);
      }

      // Tells the buffer which sequence number carried its pending segments, so a later ack or
      // timeout for that number applies to them.
      m_non_time_crit_buff.pendingDataSent(m_send_seq);

      m_send_seq = m_send_seq.increment();
      m_last_send_time = System.currentTimeMillis();

      DATA_WRITTEN += sent;
    } else {
      Slf4jLoggerManager.getSystemLogger().info("Packet NOT sent " + m_send_seq + ", sent = " + sent + ", limit = " +
          buff.limit());
      m_non_time_crit_buff.pendingDataNotSent();
    }
    BufferPool.instance().returnToPool(buff);

    if (!m_non_time_crit_buff.hasData()) {
      return true;
    }
    return false;
  }

  /**
   * Runs from the task scheduled by processWrite or by itself. It ages out incomplete incoming
   * messages, reports each timed-out packet to the RTT measure and the send buffer, and asks for a
   * write so affected data can go out again.
   */
  public void timeoutPackets() {
    m_recv_buff.timeoutMessages();

    List<SequenceNumber> timeouts = m_timeout_tracker.getTimeouts();

    if (timeouts != null && timeouts.size() > 0) {
      Iterator<SequenceNumber> i = timeouts.iterator();
      Slf4jLoggerManager.getSystemLogger().debug("Checking for timed out packets found {}", timeouts);
      m_mux_packet_timeout_meter.mark();

      while (i.hasNext()) {
        SequenceNumber timeout = i.next();
        m_rtt.packetTimedOut(timeout);

        try {
          if (m_non_time_crit_buff != null) {
            m_non_time_crit_buff.packetTimedOut(timeout);
          }
        } catch (TooManyTimeoutsException e) {
          // Too many timeouts on control data (type 3) marks the whole link lost. On any other
          // type, only that stream is reported as failed.
          if (m_ctrl_session != null) {
            if (e.getMessageType() == 3) {
              m_ctrl_session.muxLinkLost();
            } else {
              m_ctrl_session.notifyMuxStreamError(e.getMessageType(), e.getStreamIdx());
            }
          }
        }
      }
      m_mux_handler.scheduleWrite(this, getNextSendTime());
    }

    // Example: a next timeout 40 ms ahead schedules a check in 41 ms, and one already 10 ms
    // overdue gives -9, which is raised to 1. With nothing tracked, the task is cleared so
    // processWrite schedules the next check.
    long next_timeout = m_timeout_tracker.getNextTimeout();
    if (next_timeout != -1) {
      long timeout_in = next_timeout - System.currentTimeMillis() + 1;
      if (timeout_in < 0) {
        timeout_in = 1;
      }

      m_timeout_task = m_mux_handler.scheduleTimeout(this, timeout_in);
      Slf4jLoggerManager.getSystemLogger().debug("next timeout check in " + timeout_in + " millis");
    } else {
      Slf4jLoggerManager.getSystemLogger().debug("NO next timeout check");
      m_timeout_task = null;
    }
  }

  /**
   * Example: 1200 bytes with max bandwidth 2,400,000 gives 9,600,000 / 2,400,000 = 4, capped to 3
   * ms. If the last send was 1 ms ago, the result is 2. The product is at most 2000 × 8000 =
   * 16,000,000, which fits in an int.
   */
  private long getNextSendTime() {
    long delta = 0;
    if (m_max_bandwidth > 0)
    {
      delta = (m_opt_pkt_size * 8000) / m_max_bandwidth;
      if (delta > 3) {
        delta = 3;
      }
    }

    long now = System.currentTimeMillis();

    if (m_last_send_time + delta <= now) {
      return 0;
    } else {
      return m_last_send_time + delta - now;
    }
  }

  /**
   * Ignores the session argument and always processes m_ctrl_session's incoming data. An
   * IOException is only printed.
   */
  @Override
  public void dataReady(Session session) {
    try {
      m_ctrl_session.processIncoming();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void requestClose(Session session) { }

  public SocketAddress getLocalAddress() { return m_mux_handler.getLocalAddress(); }

  public long makeLinkActive() { return m_mux_handler.makeLinkActive(this); }

  public MuxControlSession getControlSession() { return m_ctrl_session; }

  public long getLastReadTime() { return m_last_read_time; }

  public long getLastSendTime() { return m_last_send_time; }

  /**
   * Runs on the handler's thread. The receive side drops that type and index, while the send side
   * ignores and purges the whole type across all stream indices.
   */
  public void failMuxType(int type, int idx) {
    m_mux_handler.runOnThread(() -> {
      m_recv_buff.ignore(type, idx);
      m_recv_buff.reset(type, idx);
      m_non_time_crit_buff.ignoreType(type);
      m_non_time_crit_buff.purgeType(type);
    });
  }

  /**
   * Undoes failMuxType on the handler's thread. The send side is again restored by type alone.
   */
  public void repairedMuxType(int type, int idx) {
    m_mux_handler.runOnThread(() -> {
      m_recv_buff.repaired(type, idx);
      m_non_time_crit_buff.repairedType(type);
    });
  }

  /**
   * Only notifies the control session. The link itself stays registered with the handler.
   */
  public void closeLink() {
    if (m_ctrl_session != null) {
      m_ctrl_session.muxLinkLost();
    }
  }

  /**
   * -200 means the bandwidth value is unchanged. The monitor's latency and modifier are always
   * replaced.
   */
  public void setStreamParams(Publish pub) {
    if (pub.getMaxBandwidth() != -200) {
      m_max_bandwidth = pub.getMaxBandwidth();
    }

    if (pub.getMinBandwidth() != -200) {
      m_min_bandwidth = pub.getMinBandwidth();
    }
    m_bw_monitor.setParams(pub.getMaxLatency(), pub.getBandwidthModifier());
  }

  @Override
  public String toString() {
    return "MuxLink: id=" + m_sender_id.getSenderId() + ", addr=" + m_last_addr;
  }

  public void closeStream(int type, int idx) {
    m_mux_handler.closeStream(this, type, idx);
  }

  /**
   * Removes the receiver or channel for the stream, then sets the receive buffer to ignore that
   * type and index and resets it.
   */
  public void doCloseStream(int type, int idx) {
    if (type == 1) {
      m_video_receivers.remove(idx);
    } else {
      m_channels.remove(new TypeAndIndex(type, idx));
    }
    m_recv_buff.ignore(type, idx);
    m_recv_buff.reset(type, idx);
  }

  public CryptoManager getCryptoManager() {
    return m_crypto_manager;
  }

  /**
   * True once negotiation has started from either side, even before packets are actually
   * encrypted.
   */
  public boolean isUsingSecurity() {
    if (m_encryption == EncryptionState.REQUESTED || m_encryption == EncryptionState.REQUESTED_SHORTCUT || m_encryption == EncryptionState.ENCRYPTED) {
      return true;
    }
    return false;
  }

  public boolean isSecure() {
    if (m_encryption == EncryptionState.ENCRYPTED) {
      return true;
    }
    return false;
  }

  /**
   * Logs to the access log, then closes the link through the handler on the handler's thread.
   */
  public void linkClosed() {
    Slf4jLoggerManager.getAccessLogger().info("MuxLink, Closing link {}, {}", m_sender_id.getSenderId(), m_last_addr);
    m_mux_handler.runOnThread(() -> m_mux_handler.linkClosed(this));
  }

  /** Prepares this link for closing.
   * */
  public void prepareForClosing() {
    m_mux_handler.runOnThread(() -> m_mux_handler.linkClosed(this));
  }

  /**
   * Closes the control session before closing the link.
   */
  public void authFailed() {
    if (m_ctrl_session != null) {
      m_ctrl_session.closeSession();
    }
    linkClosed();
  }

  public boolean getIPRadioMode() {
    return m_ip_radio_mode;
  }

  /**
   * Clears only outgoing data. Receive buffers and acks are left as they are.
   */
  public void flushBuffers() {
    m_non_time_crit_buff.reset();
  }

  public void setDataCounter(DataCounter dsc) {
    m_data_counter = dsc;
  }

  /** Gets the muxversion that this link is using. Until the first packet has been received this will return
   * 0, uninitialized.
   * */
  public int getMuxVersion() {
    return m_mux_version;
  }

  /**
   * Result of one authentication round. complete false means the client must send another round. A
   * complete result with a null or empty error is a success, and auth_data is returned to the
   * client in either case.
   */
  static class AuthResult {
    final String error;
    final boolean complete;
    final Map<String, String> auth_data;

    public AuthResult(String error, boolean complete, Map<String, String> auth_data) {
      this.error = error;
      this.complete = complete;
      this.auth_data = auth_data;
    }
  }

  /**
   * NOT_ENCRYPTED moves to REQUESTED when the server offers an SA and to ENCRYPTED on the client's
   * encrypt_channel response. It moves to REQUESTED_SHORTCUT on a client encrypt_channel command,
   * which becomes ENCRYPTED at the next hello. Only ENCRYPTED encrypts outgoing packets and
   * refuses plain incoming ones.
   */
  enum EncryptionState {
    NOT_ENCRYPTED,
    REQUESTED,
    REQUESTED_SHORTCUT,
    ENCRYPTED
  }
}
