package com.fennoza.server.cluster;

/**
 * Kinds of messaging configuration, one constant per channel.
 */
public enum MessageTopic {

    /**
     * SMS messaging configuration
     */
    MESSAGING_CFG_SMS,

    /**
     * Email messaging configuration
     */
    MESSAGING_CFG_MAIL,

    /**
     * Web hook messaging configuration
     */
    MESSAGING_CFG_WEB_HOOK

}
