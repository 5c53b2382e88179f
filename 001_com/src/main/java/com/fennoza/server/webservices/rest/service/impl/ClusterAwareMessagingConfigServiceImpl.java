package com.fennoza.server.webservices.rest.service.impl;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.server.cams.CamsRestClient;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.MessageTopic;
import com.fennoza.server.data.model.beans.BasicMessagingConfig;
import com.fennoza.server.data.model.beans.CardboardFishConfig;
import com.fennoza.server.data.model.beans.MailConfig;
import com.fennoza.server.data.model.beans.SmppConfig;
import com.fennoza.server.data.model.beans.SmsConfig;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.service.MessagingConfigService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.sql.SQLException;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists messaging settings through ServerSettingDAO and broadcasts SMS, mail and web hook
 * changes on cluster topics. Every instance that listens forwards the received config to its own
 * local CAMS messaging server.
 */
public class ClusterAwareMessagingConfigServiceImpl implements MessagingConfigService {

    private final static Logger logger = LoggerFactory.getLogger(ClusterAwareMessagingConfigServiceImpl.class);

    /**
     * Held as a Supplier, so the ClusterServer is fetched on each use. It must already yield a
     * server when the constructor runs, because initListeners calls it straight away.
     */
    private Supplier<ClusterServer> clusterServer;
    private ServerSettingDAO serverSettingDAO;
    private CamsRestClient camsRestClient;

    public ClusterAwareMessagingConfigServiceImpl(Supplier<ClusterServer> clusterServer, ServerSettingDAO serverSettingDAO, CamsRestClient camsRestClient) {
        this.clusterServer = clusterServer;
        this.serverSettingDAO = serverSettingDAO;
        this.camsRestClient = camsRestClient;

        // Listeners are registered during construction, so only constructed instances react to
        // topic messages.
        initListeners();
    }

    /**
     * Retrieve the configuration for SMS messaging, including CardboardFish and SMPP.
     *
     * @return SmsConfig containing the CardboardFish and SMPP configuration
     */
    @Override
    public SmsConfig getSmsConfig() {
        CardboardFishConfig cardboardFishConfig = serverSettingDAO.getCardboardFishConfig();
        SmppConfig smppConfig = serverSettingDAO.getSmppConfig();
        return new SmsConfig(cardboardFishConfig, smppConfig);
    }

    /**
     * Retrieve the configuration for eMail messaging
     * @return MailConfig containing the SMTP configuration
     */
    @Override
    public MailConfig getMailConfig() {
        return serverSettingDAO.getMailConfig();
    }

    /**
     * Retrieve the current state of the Push Interface
     * @return BasicMessagingConfig containing the current interface status
     */
    @Override
    public BasicMessagingConfig getPushConfig() {
        return new BasicMessagingConfig(serverSettingDAO.getPushMessagingEnabled());
    }

    /**
     * Determine if the Web Hook Interface is enabled
     * @return BasicMessagingConfig containing the current Web Hook Interface status
     */
    @Override
    public BasicMessagingConfig getWebHookConfig() {
        return new BasicMessagingConfig(serverSettingDAO.getWebhookMessagingEnabled());
    }

    /**
     * Set the configuration for SMS messaging, including CardboardFish and SMPP.
     * @param smsConfig SmsConfig containing the CardboardFish and SMPP configuration
     */
    @Override
    public void setSmsConfig(SmsConfig smsConfig) {
        try {
            serverSettingDAO.setCardboardFishConfig(smsConfig.getCardboardFishConfig());
            serverSettingDAO.setSmppConfig(smsConfig.getSmppConfig());

            // The broadcast runs only after both database writes succeed. If either write throws
            // SQLException, nothing is sent and the caller gets a 500 "database_error". If only
            // the SMPP write fails, the CardboardFish write before it has already been made.
            clusterServer.get().sendToTopic(MessageTopic.MESSAGING_CFG_SMS, smsConfig);
        } catch (SQLException e) {
            Slf4jLoggerManager.getSystemLogger().info("Error persisting SMS config to database.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "database_error");
        }
    }

    /**
     * Set the configuration for eMail messaging
     * @param mailConfig MailConfig containing the SMTP configuration
     */
    @Override
    public void setMailConfig(MailConfig mailConfig) {
        try {
            serverSettingDAO.setMailConfig(mailConfig);

            clusterServer.get().sendToTopic(MessageTopic.MESSAGING_CFG_MAIL, mailConfig);
        } catch (SQLException e) {
            Slf4jLoggerManager.getSystemLogger().info("Error persisting eMail config to database.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "database_error");
        }
    }

    /**
     * Enable or disable the Push Interface
     * @param pushConfig containing the required Push Interface state
     */
    @Override
    public void setPushConfig(BasicMessagingConfig pushConfig) {
        try {
            // Push state is only stored. There is no push topic and no listener for it, so neither
            // other instances nor CAMS are told of the change.
            serverSettingDAO.setPushMessagingEnabled(pushConfig.isEnabled());

            // No CAMS communication required here.
        } catch (SQLException e) {
            Slf4jLoggerManager.getSystemLogger().info("Error persisting PUSH config to database.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "database_error");
        }
    }

    /**
     * Enable or disable the Web Hook Interface
     * @param webHookConfig containing the required Web Hook Interface state
     */
    @Override
    public void setWebHookConfig(BasicMessagingConfig webHookConfig) {
        try {
            serverSettingDAO.setWebhookMessagingEnabled(webHookConfig.isEnabled());

            clusterServer.get().sendToTopic(MessageTopic.MESSAGING_CFG_WEB_HOOK, webHookConfig);
        } catch (SQLException e) {
            Slf4jLoggerManager.getSystemLogger().info("Error persisting Web Hook config to database.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "database_error");
        }
    }

    private void initListeners() {
        // Each handler PUTs the received payload to the local CAMS. The three topics here are the
        // same ones the setters above publish to.
        clusterServer.get().listenToTopic(MessageTopic.MESSAGING_CFG_SMS, this::setLocalSmsConfig);
        clusterServer.get().listenToTopic(MessageTopic.MESSAGING_CFG_MAIL, this::setLocalMailConfig);
        clusterServer.get().listenToTopic(MessageTopic.MESSAGING_CFG_WEB_HOOK, this::setLocalWebHookConfig);
    }

    private void setLocalSmsConfig(SmsConfig config) {
        logger.info("Updating local SMS config");
        // send update to local CAMS
        Response.StatusType response = camsRestClient.sendToMessagingServer("PUT", "/config/sms", config);
        handleResponse("SMS", response);
    }

    private void setLocalMailConfig(MailConfig config) {
        logger.info("Updating local eMail config");
        // send update to local CAMS
        Response.StatusType response = camsRestClient.sendToMessagingServer("PUT", "/config/mail", config);
        handleResponse("eMail", response);
    }

    private void setLocalWebHookConfig(BasicMessagingConfig config) {
        logger.info("Updating local Web Hook config");
        // send update to local CAMS
        Response.StatusType response = camsRestClient.sendToMessagingServer("PUT", "/config/webhook", config);
        handleResponse("Web Hook", response);
    }

    /**
     * A non-2xx answer from CAMS is only logged, never thrown. The setter that broadcast the
     * change has already returned, so the stored value and the value CAMS holds can differ after a
     * failed update.
     */
    private void handleResponse(String configName, Response.StatusType response) {
        if (response.getFamily() != Response.Status.Family.SUCCESSFUL) {
            logger.info("Failed to update local CAMS config for {} {}", configName, response.getStatusCode());
        }
    }
}
