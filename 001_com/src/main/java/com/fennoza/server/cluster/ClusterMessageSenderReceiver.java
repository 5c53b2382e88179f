/*
 * Carries point-to-point commands, status updates, drop-stream notices and pings between cluster
 * nodes over Ignite messaging, and hands inbound traffic to a ClusterMessageListener. Each node
 * listens on a topic made from its own cluster id plus a version suffix, so sendInCluster reaches
 * one node by building that node's topic; status and drop-stream updates use fixed shared topics.
 * Pings are sent on the target's ping topic and answered on the sender's, and a map of futures
 * matches replies to requests by ping id. All listeners are registered in the constructor, and
 * when transaction logging is enabled, traffic in both directions is appended to a log file.
 */
package com.fennoza.server.cluster;

import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.xml.Addressable;
import com.fennoza.protocol.xml.CommandWrapper;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteException;
import org.apache.ignite.IgniteMessaging;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.json.JSONObject;
import org.slf4j.Logger;

public class ClusterMessageSenderReceiver implements ClusterMessageSender {

    /**
     * Appended to a node id to form that node's command topic, so node id U listens on U/v2; two
     * nodes exchange commands only if they build topics with the same suffix.
     */
    private static final String TVI_CLUSTER_MSG_VER = "/v2";
    private static final String STATUS_UPDATE = "TVI_STATUS_UPDATE_TOPIC";
    private static final String DROP_STREAM = "TVI_DROP_STREAM_TOPIC";
    private static final String PING = "MESSAGING_PING_TOPIC";
    private final ClusterMessageListener m_listener;
    private final UUID m_server_cluster_id;
    private final IgniteMessaging m_msg_instance;
    private final IgniteMessaging m_status_update_instance;
    ObjectMapper mapper = new ObjectMapper();
    private final IgniteMessaging m_ping_instance;
    /**
     * Pending pings keyed by ping id; futures that are already done are pruned only when a ping
     * response arrives.
     */
    Map<UUID, CompletableFuture<MessagePing>> pingResponses = new ConcurrentHashMap<>();
    /**
     * Ping replies are sent on this single thread, away from the listener callback and in arrival
     * order.
     */
    Executor executor = Executors.newSingleThreadExecutor();
    private final Logger m_sys_log = Slf4jLoggerManager.getSystemLogger();

    public ClusterMessageSenderReceiver(ClusterMessageListener listener, UUID cluster_id, Ignite ignite) {
        m_listener = listener;
        m_server_cluster_id = cluster_id;
        m_msg_instance = ignite.message();

        // The command listener is registered under this node's own versioned topic, which is the
        // topic doSendInCluster targets on the remote side.
        m_msg_instance.localListen(getTviClusterMessageTopicNameForId(m_server_cluster_id),  (IgniteBiPredicate<UUID, Object> & Serializable) (nodeId, message) -> {
            try {
                // The payload is cast without a type check; a payload of another type throws and
                // is only logged by the catch below.
                TviCrossClusterMessage clusterMsg = (TviCrossClusterMessage) message;
                XMLProcessor proc = new XMLProcessor();
                // Parsing happens before recording, so if parseString throws, the text is logged
                // as a warning but never written to the transaction log.
                proc.parseString(clusterMsg.getCmdText());
                ProtocolUnit auCmdWrapper;
                int controllerId = clusterMsg.getSessionId();
                // Record the message in the transaction log
                record(clusterMsg, false, "ClusterSenderReceiver");

                // One message text may hold several protocol units; each is stamped with the
                // sending node as its origin and dispatched by type with the wrapper's controller
                // id, and units of any other type are ignored.
                while ((auCmdWrapper = proc.getNext()) != null) {
                    ((Addressable)auCmdWrapper).setOrigin(nodeId);
                    if (auCmdWrapper instanceof Message) {
                        listener.receiveMessageFromCluster((Message) auCmdWrapper, controllerId);
                    } else if (auCmdWrapper instanceof Response) {
                        listener.receiveResponseFromCluster((Response) auCmdWrapper, controllerId);
                    } else if (auCmdWrapper instanceof EventWrapper) {
                        listener.receiveEventFromCluster((EventWrapper) auCmdWrapper, controllerId);
                    }
                }
            } catch (Exception e) {
                // A failure from the cast, the parsing or a listener call lands here, and units
                // after a failing one in the same text are not dispatched.
                m_sys_log.warn("Exception while processing a message received from the cluster", e);
            }
            // Returning true keeps the Ignite listener subscribed; returning false would
            // unregister it after this message.
            return true;
        });

        m_status_update_instance = ignite.message();
        // Status updates reach the listener as raw strings, and no sender filtering is done here.
        m_status_update_instance.localListen(STATUS_UPDATE, (IgniteBiPredicate<UUID, String> & Serializable) (nodeId, message) -> {
           listener.receiveClusterStatusUpdate(message);
            return true;
        });

        m_status_update_instance.localListen(DROP_STREAM, (IgniteBiPredicate<UUID, String> & Serializable) (nodeId, message) -> {
            try {
                String msg = message;
                ObjectMapper mapper = new ObjectMapper();
                ClusterDropStream dropStream = mapper.readValue(msg, ClusterDropStream.class);
                // Notices whose sender equals this node's cluster id are skipped, so only drops
                // reported by other nodes reach the listener.
                if (!dropStream.getSender().equals(m_server_cluster_id))
                    listener.receiveClusterDropStream(dropStream);
            } catch (IOException e) {
                // A malformed payload is logged and dropped, and the listener stays subscribed.
                Slf4jLoggerManager.getSystemLogger().warn("Caught exception receiving ClusterDropStream message.", e);
            }
            return true;
        });

        m_ping_instance = ignite.message();
        // Each node listens for pings on PING plus its own id, so requests and replies addressed
        // to it arrive on the same topic and are told apart by the response flag.
        String pingTopic = PING + m_server_cluster_id.toString();
        m_ping_instance.localListen(pingTopic, (IgniteBiPredicate<UUID, MessagePing> & Serializable) (nodeId, message) -> {
            MessagePing ping = message;
            if (ping.isResponse()) {
                ping.setResponseReceivedTime(System.currentTimeMillis());
                // Only a response whose id was registered by sendPing completes a future;
                // responses with other ids only trigger the pruning below.
                if (pingResponses.containsKey(ping.getId())) {
                    CompletableFuture<MessagePing> future = pingResponses.get(ping.getId());
                    future.complete(ping);
                }
                // Every completed future is removed, including the one just completed; a
                // ConcurrentHashMap allows removal while forEach runs.
                pingResponses.forEach((id,pending) -> {
                    if (pending.isDone())
                        pingResponses.remove(id);
                });
            } else {
                // The request object is turned into a response in place and echoed on the executor
                // to the node named by getFrom.
                ping.setResponse(true);
                executor.execute(() -> sendPingResponse(ping.getFrom(), ping));
            }
            return true;
        });
    }

    private String getTviClusterMessageTopicNameForId(UUID id) {
        return id + TVI_CLUSTER_MSG_VER;
    }

    /**
     * Sends on any topic through the command messaging instance. Only IgniteException is caught,
     * and the failure log names just the topic.
     */
    public boolean broadcastInCluster (Object topic, Object message) {
        try {
            m_msg_instance.send(topic, message);
        } catch (IgniteException e) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to broadcast message in cluster with topic {}.", topic);
            return false;
        }

        return true;
    }

    @Override
    public boolean sendInCluster(UUID targetNodeId, int controllerId, CommandWrapper cmd) {
        try {
            // Serialize the original text
            TviCrossClusterMessage msg = createTviCrossClusterMessage(cmd, controllerId);
            return doSendInCluster(targetNodeId, msg);
        } catch (ParseException e) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to parse Message so cannot route within cluster.", e);
        }
        return false;
    }

    @Override
    public boolean sendClusterStatusUpdate(JSONObject msg) {
        try {
            // The caller's JSON object is changed in place, so it still holds this node's cluster
            // id under SENDER_UUID after the call.
            msg.put(ClusterMessageListener.SENDER_UUID, m_server_cluster_id.toString());
            m_status_update_instance.send(STATUS_UPDATE, msg.toString());
            return true;
        } catch (Exception e) {
            m_sys_log.warn("Exception while trying to send status update to cluster", e);
            return false;
        }
    }

    private boolean doSendInCluster(UUID targetNodeId, TviCrossClusterMessage msg) {
        try {
            // Record the message in the transaction log
            record(msg, true, "ClusterSenderReceiver");
            m_msg_instance.send(getTviClusterMessageTopicNameForId(targetNodeId), msg);
            return true;
        } catch (Exception e) {
            m_sys_log.warn("Exception while trying to send message to cluster node", e);
        }
        return false;
    }

    /**
     * Only the original command text and the controller id travel; the receiving node parses the
     * text back into protocol units.
     */
    private TviCrossClusterMessage createTviCrossClusterMessage(CommandWrapper cmd, int controllerId) {
        TviCrossClusterMessage msg = new TviCrossClusterMessage();
        msg.setCmdText(cmd.getOriginalText());
        msg.setSessionId(controllerId);
        return msg;
    }

    /**
     * Serialises the wrapper with Jackson, records the error text instead if that fails, and
     * delegates to the string overload, which checks the log_transactions flag again.
     */
    private void record(TviCrossClusterMessage msg, boolean outgoing, String dir) {
        if (Configuration.getProperty("log_transactions", "false").equalsIgnoreCase("true")) {
            String message = "";
            try {
                message = mapper.writeValueAsString(msg);
            } catch (JsonProcessingException e) {
                message = "Server failed to record message " + e.getMessage();
            }
            record(message, outgoing, dir);
        }
    }

    /**
     * Appends one entry per call to the file named log dir plus dir plus .log. The log dir comes
     * from transactions_log_dir or defaults to transactions/, so dir ClusterSenderReceiver gives
     * transactions/ClusterSenderReceiver.log. The directory value is concatenated directly, so a
     * configured value needs a trailing separator.
     */
    private void record(String msg, boolean outgoing, String dir) {
        if (Configuration.getProperty("log_transactions", "false").equalsIgnoreCase("true")) {
            // Determine the log directory
            String logDirName = Configuration.getProperty("transactions_log_dir");
            if (logDirName == null) {
                logDirName = "transactions/";
            }

            // Append the message to the transaction log
            File output = new File(logDirName + dir + ".log");
            // A null dir or a name starting with monitor- writes nothing.
            if (dir != null && !dir.startsWith("monitor-")) {
                FileWriter transaction = null;
                try {
                    transaction = new FileWriter(output, true);
                    transaction.write("=======> " + (outgoing ? "OUTGOING" : "INCOMING") + " - " + (new Date().toString()) + "\n" + msg + "\n\n");
                    transaction.flush();
                    // Write errors are swallowed so that logging never fails a send or receive;
                    // close is repeated in finally so the file is released when the write fails.
                    transaction.close();
                } catch (IOException ioex) {
                    // Failure to write log message....
                } finally {
                    try {
                        if (transaction != null) {
                            transaction.close();
                        }
                    } catch (IOException e) {
                        // Ignore closing log errors
                    }
                }
            }
        }
    }

    @Override
    public boolean sendDropStream(StreamID id, String incoming, Collection<String> outgoing, ControlID dropper, String reason) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Only the stream name and the dropper's numeric id are carried, tagged with this
            // node's cluster id so receivers can skip their own notices.
            ClusterDropStream dropStream = new ClusterDropStream(m_server_cluster_id, id.getName(), incoming, outgoing, dropper.getIDNumber(), reason);
            String msg = mapper.writeValueAsString(dropStream);
            m_status_update_instance.send(DROP_STREAM, msg);
            return true;
        } catch (IgniteException | JsonProcessingException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception caught while sending drop stream to cluster: ", e);
        }
        return false;
    }

    /**
     * Replies go to the requester's ping topic; a send failure is only logged, so the requester's
     * future stays pending.
     */
    private void sendPingResponse(UUID target, MessagePing ping) {
        try {
            String pingTopic = PING + target.toString();
            m_ping_instance.send(pingTopic, ping);
        } catch (Exception e) {
            m_sys_log.warn("Exception while trying to send ping message to cluster node", e);
        }
    }

    /**
     * The future is registered before sending so that a fast reply can find it. A send failure
     * completes it exceptionally at once; otherwise it completes only when the matching response
     * arrives, and no timeout is applied here.
     */
    public Future<MessagePing> sendPing(UUID target, MessagePing ping) {
        CompletableFuture<MessagePing> future = new CompletableFuture<>();
        pingResponses.put(ping.getId(), future);
        try {
            String pingTopic = PING + target.toString();
            m_ping_instance.send(pingTopic, ping);
        } catch (Exception e) {
            m_sys_log.warn("Exception while trying to send ping message to cluster node", e);
            future.completeExceptionally(new ExecutionException(e));
        }
        return future;
    }
}
