/*
 * Builds a Deflate-based XML compressor whose stream is first fed a fixed set of protocol message
 * templates. A constructor flag chooses between the client set and the server set. The constructor
 * pushes each template of the chosen array through the parent's compressXML and discards the
 * output, so only the stream state it leaves behind is kept. Later calls go through the overriding
 * compressXML, which takes the parent's compressed bytes and stamps the stream's Adler-32 value
 * over their final four bytes. Priming finishes inside construction, so it always comes before any
 * real message is compressed.
 */
package com.fennoza.protocol.xml.compression;

/**
 * Deflate compressor that is primed with typical protocol messages before use, so that later messages share the
 * stream state built up by those messages and compress better.
 * 
 */
public class Deflate4XMLCompress extends Deflate2XMLCompress {

    /**
     * Templates fed to the stream when the compressor is built as a client: handshake, time,
     * publish and keep-alive messages plus responses to server requests, with addresses and most
     * values left empty. Entries enter the stream in array order, so adding, removing or
     * reordering them changes the state that every later output of a client compressor builds on.
     */
    public static final String[] client_strings = {
        // Hello
        "<message version='200'>\n  <hello>\n    <name></name>\n    <role>encoder</role>\n    <version>3.7.0</version>\n  </hello>\n</message>\n",
        // Authenticate 1
        "<message to='' from='' version='200'>\n  <authenticate>\n  </authenticate>\n</message>\n",
        // Authenticate 2
        "<message to='' from='' version='200'>\n  <authenticate>\n    <username></username>\n    <hash><![CDATA[==]]></hash>\n  </authenticate>\n</message>\n",
        // Time
        "<message to='' from='' version='202'>\n  <time>\n    <s0></s0>\n    <t0></t0>\n    <r0></r0>\n  </time>\n</message>\n",
        // Publish telemetry
        "<message to='' from='' version='201'>\n  <publish>\n    <name>-telemetry</name>\n    <type>data</type>\n    <purpose>CameraControl</purpose>\n    <current_input>0</current_input>\n    <input id='0'>\n      <enabled>true</enabled>\n      <ptz_enabled>false</ptz_enabled>\n      <type></type>\n    </input>\n    <input id='1'>\n      <enabled>true</enabled>\n      <ptz_enabled>false</ptz_enabled>\n      <type></type>\n    </input>\n  </publish>\n</message>\n",
        // Publish Pass Thru
        "<message to='' from='' version='201'>\n  <publish>\n    <name>-passthru</name>\n    <type>data</type>\n    <purpose>PassThru</purpose>\n  </publish>\n</message>\n",
        // Publish hires
        "<message to='' from='' version='201'>\n  <publish>\n    <name>-hires</name>\n    <type>data</type>\n    <purpose>HiRes</purpose>\n  </publish>\n</message>\n",
        // Publish update
        "<message to='' from='' version='201'>\n  <publish>\n    <name>-update</name>\n    <type>data</type>\n    <purpose>Update</purpose>\n  </publish>\n</message>\n",
        // Publish archive
        "<message to='' from='' version='201'>\n  <publish>\n    <name>-archive</name>\n    <type>data</type>\n    <purpose>ArchiveUpload</purpose>\n  </publish>\n</message>\n",
        // Publish video
        "<message to='' from='' version='201'>\n  <publish>\n    <name></name>\n    <type>video</type>\n    <max_latency>900</max_latency>\n    <bandwidth_modifier>75</bandwidth_modifier>\n    <max_bw>55000</max_bw>\n    <min_bw>20000</min_bw>\n  </publish>\n</message>\n",
        // Keep-alive message
        "<message to='' from='' version='200'>\n  <keep_alive>\n  </keep_alive>\n</message>\n",
        // Keep-alive response
        "<response from='' to='' version='200'>\n  <keep_alive>\n  </keep_alive>\n</response>\n",
        // Component-info
        "<response to='' from='' version='201'>\n  <component_info>\n    <firmware></firmware>\n    <version>3.7.0</version>\n    <build>branches/</build>\n    <model>S400</model>\n  </component_info>\n</response>\n",
        // Get-encoder-status
        "<response to='' from='' version='200'>\n  <get_encoder_status>\n  </get_encoder_status>\n</response>\n",
        // Get-settings
        "<response to='' from='' version='300'>\n  <get_settings sequence_number='1'>\n    <video_input>0</video_input>\n    <brightness>50</brightness>\n    <contrast>50</contrast>\n    <colour>50</colour>\n    <hue>0</hue>\n    <terminated>true</terminated>\n    <terminated2>true</terminated2>\n    <camera_power>0</camera_power>\n    <camera_power2>0</camera_power2>\n    <filter_type>OFF</filter_type>\n    <filter_param>0</filter_param>\n    <encoding_audio>true</encoding_audio>\n    <audio_left_vol>100</audio_left_vol>\n    <audio_right_vol>100</audio_right_vol>\n    <audio_channels>1</audio_channels>\n    <max_key_frame_gap>-1</max_key_frame_gap>\n    <min_key_frame_gap>-1</min_key_frame_gap>\n    <interlaced_video>false</interlaced_video>\n    <available_profiles>HSDPA, 3G/UMTS, EDGE, GPRS</available_profiles>\n    <connection_profile>HSDPA</connection_profile>\n    <connection_methods>TELIT_MODEM</connection_methods>\n    <primary_connection>TELIT_MODEM</primary_connection>\n    <current_connection_method>TELIT_MODEM</current_connection_method>\n    <ethernet_dhcp>true</ethernet_dhcp>\n    <ethernet_ip_addr></ethernet_ip_addr>\n    <ethernet_net_mask></ethernet_net_mask>\n    <ethernet_gateway></ethernet_gateway>\n    <archive_type>OFF</archive_type>\n    <sync_archive_clock>false</sync_archive_clock>\n    <video_switcher_type>OFF</video_switcher_type>\n    <pass_thru_mode>OFF</pass_thru_mode>\n    <gps_serial_port>/dev/gps</gps_serial_port>\n    <gps_baud_rate>4800</gps_baud_rate>\n    <alarm_trigger>0</alarm_trigger>\n    <alarm2_trigger>0</alarm2_trigger>\n    <alarm3_trigger>0</alarm3_trigger>\n    <all_reqd_wake_alarms>3</all_reqd_wake_alarms>\n    <any_reqd_wake_alarms>4</any_reqd_wake_alarms>\n    <wake_alarm_interval>4</wake_alarm_interval>\n    <use_sleep_block>4</use_sleep_block>\n    <sleep_block_alarms>4</sleep_block_alarms>\n    <timezone>(GMT) Greenwich Mean Time : Dublin, Edinburgh, Lisbon, London</timezone>\n    <timezone_id>GMT Standard Time</timezone_id>\n    <link_switch_delay>30000</link_switch_delay>\n    <primary_link_down_timer>1800000</primary_link_down_timer>\n    <primary_link_down_when_encoding>86400000</primary_link_down_when_encoding>\n    <use_serial_console>false</use_serial_console>\n    <second_server_address></second_server_address>\n    <use_second_server>false</use_second_server>\n    <server_failover_enabled>false</server_failover_enabled>\n    <server_failover_timeout>300000</server_failover_timeout>\n    <camera_profiles>\n      <camera_profile id='0'>\n        <input>0</input>\n        <enabled>true</enabled>\n        <ptz_enabled>false</ptz_enabled>\n      </camera_profile>\n      <camera_profile id='1'>\n        <input>1</input>\n        <enabled>true</enabled>\n        <ptz_enabled>false</ptz_enabled>\n      </camera_profile>\n    </camera_profiles>\n  </get_settings>\n</response>\n",
        // Get-profiles
        "<response to='' from='' version='300'>\n  <get_profiles sequence_number='0'>\n    <profiles>\n      <profile id='LAN'>\n        <name>LAN</name>\n        <dims>4</dims>\n        <frame_step>10</frame_step>\n        <channel_bandwidth>2000000</channel_bandwidth>\n        <max_bandwidth>6000</max_bandwidth>\n        <min_bandwidth>4000</min_bandwidth>\n        <bandwidth_ramp>150</bandwidth_ramp>\n        <bw_modifier>90</bw_modifier>\n        <max_latency>3500</max_latency>\n        <optimal_pkt_size>1200</optimal_pkt_size>\n        <max_pkt_delay>30</max_pkt_delay>\n        <use_audio>false</use_audio>\n        <audio_codec>Speex</audio_codec>\n        <audio_codec_mode>1-4</audio_codec_mode>\n        <bandwidth_saver>false</bandwidth_saver>\n      </profile>\n    </profiles>\n  </get_profiles>\n</response>\n",
        // Open stream
        "<response to='' from='' version='200'>\n  <open_stream>\n    <session></session>\n  </open_stream>\n</response>\n",
        // Enhance-frame
        "<response to='' from='' version='300'>\n  <enhance_frame>\n  </enhance_frame>\n</response>\n"};

    /**
     * Server-side counterpart of client_strings, holding responses to client messages and the
     * requests and events a server sends. The same ordering rule applies, and the keep-alive
     * message and keep-alive response templates appear in both arrays.
     */
    public static final String[] server_strings = {
        // Hello
        "<response from='' to='' version='200'>\n  <hello>\n    <session></session>\n    <server>MuxTestServer</server>\n    <version>3.7.0</version>\n    <name></name>\n    <sender_id></sender_id>\n  </hello>\n</response>\n",
        // Authenticate 1
        "<response from='' to='' version='200'>\n  <authenticate>\n    <auth_module>BASIC</auth_module>\n    <salt><![CDATA[==]]></salt>\n  </authenticate>\n</response>\n",
        // Authenticate 2
        "<response from='' to='' version='200'>\n  <authenticate>\n    <sender_id></sender_id>\n  </authenticate>\n</response>\n",
        // Time
        "<response from='' to='' version='202'>\n  <time>\n    <s0></s0>\n    <t0></t0>\n    <r0></r0>\n  </time>\n</response>\n",
        // Publish response
        "<response from='' to='' version='201'>\n  <publish>\n  </publish>\n</response>\n",
        // Keep-alive message
        "<message to='' from='' version='200'>\n  <keep_alive>\n  </keep_alive>\n</message>\n",
        // Keep-alive response
        "<response from='' to='' version='200'>\n  <keep_alive>\n  </keep_alive>\n</response>\n",
        // Component-info
        "<message from='' to='' version='201'>\n  <component_info>\n  </component_info>\n</message>\n",
        // Get-encoder-status
        "<message from='' to='' version='200'>\n  <get_encoder_status>\n    <page>0</page>\n    <pagesize>0</pagesize>\n    <filter>signal_strength, second_signal_strength, volt, cpu_temp</filter>\n    <all>false</all>\n  </get_encoder_status>\n</message>\n",
        // Get-settings
        "<message from='' to='' version='300'>\n  <get_settings>\n    <filter>EXTRA</filter>\n  </get_settings>\n</message>\n",
        // Get profiles
        "<message from='' to='' version='300'>\n  <get_profiles>\n    <filter>HSDPA, 3G/UMTS, EDGE, GPRS, EXTRA</filter>\n  </get_profiles>\n</message>\n",
        // Open stream
        "<message from='' to='' version='200'>\n  <open_stream>\n    <name></name>\n    <type>video</type>\n    <session></session>\n  </open_stream>\n</message>\n",
        // Request key frame
        "<event from='' to='' version='200'>\n  <request_key_frame>\n    <stream></stream>\n  </request_key_frame>\n</event>\n",
        // Enhance-frame
        "<message to='' from='' version='300'>\n  <enhance_frame>\n    <idx></idx>\n    <x></x>\n    <y></y>\n    <w>32</w>\n    <h>32</h>\n    <quality>85</quality>\n  </enhance_frame>\n</message>\n"};

    /** Creates a server version of Deflate compressor. */
    public Deflate4XMLCompress() {
        // Delegating keeps a single priming path, so a compressor made without arguments is primed
        // with server_strings.
        this(false);
    }

    /**
     * Creates the specified version of Deflate compressor.
     * 
     * @param isClient
     *            {@code true} creates a client version, {@code false} creates a server version
     */
    public Deflate4XMLCompress(boolean isClient) {
        // Initialize object by compressing dictionary strings
        if (isClient) {
            // Java finishes the parent constructor before this body runs, so priming starts from
            // the state that constructor leaves, and each template then advances it in array
            // order.
            for (String xml : client_strings) {
                // Calling super explicitly bypasses the override below, so no checksum is stamped
                // during priming. The returned bytes are dropped because only the stream state
                // they leave behind is wanted.
                super.compressXML(xml);
            }
        } else {
            // Same loop for the server templates; a given instance is primed with exactly one of
            // the two arrays.
            for (String xml : server_strings) {
                super.compressXML(xml);
            }
        }
    }

    /**
     * Compresses the provided xml and writes the stream's current Adler-32 checksum into the last four bytes of the
     * result, most significant byte first.
     * 
     * @see Deflate2XMLCompress#compressXML(String)
     */
    @Override
    public byte[] compressXML(String xml) {
        // The parent compresses on the primed stream. A null result skips the stamping and is
        // passed on as null at the end.
        byte[] compressed = super.compressXML(xml);
        // The writes below assume the result holds at least four bytes; a shorter array would
        // raise ArrayIndexOutOfBoundsException.
        if (compressed != null) {
            // Splits the checksum, as it stands after the parent call, into four bytes, most
            // significant first, overwriting whatever the parent put in those positions. For adler
            // 0x12345678 this yields (0x12000000 >> 24) = 0x12, then 0x34, 0x56 and 0x78. The
            // (byte) cast keeps only the low eight bits of each shifted value, so every write
            // stores exactly one checksum byte.
            compressed[compressed.length - 4] = (byte) ((m_zstream.adler & 0xFF000000) >> 24);
            compressed[compressed.length - 3] = (byte) ((m_zstream.adler & 0x00FF0000) >> 16);
            compressed[compressed.length - 2] = (byte) ((m_zstream.adler & 0x0000FF00) >> 8);
            compressed[compressed.length - 1] = (byte) ((m_zstream.adler & 0x000000FF));
            // The array the parent returned is changed in place and handed back, so the caller
            // receives the parent's output with its last four bytes replaced.
            return compressed;
        }

        // Reached only when the parent returned null; no checksum is written in that case.
        return null;
    }
}
