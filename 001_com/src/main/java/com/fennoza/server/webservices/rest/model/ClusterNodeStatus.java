package com.fennoza.server.webservices.rest.model;

/**
 * Each offline state pairs with an online one, except FENCED, which has no offline counterpart.
 * Renaming a constant changes the serialized name.
 */
public enum ClusterNodeStatus {

    /**
     * Online
     */
    ONLINE,

    /**
     * Offline
     */
    OFFLINE,

   /**
    * Online and incompatible
    */
    INCOMPATIBLE,

    /**
     * Offline and incompatible
     */
    OFFLINE_INCOMPATIBLE,

    /**
     * Online and unlicensed
     */
    UNLICENSED,

    /**
     * Offline and unlicensed
     */
    OFFLINE_UNLICENSED,

    /**
     * Online but fenced
     */
    FENCED;

}
