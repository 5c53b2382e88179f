/*
 * Publishes a fixed table of the maintenance events that the configuration files can name, each
 * built from a SystemEvent type's name and description and tagged with a server or encoder
 * category. The table holds fifteen entries, in the order they are declared. Its order and
 * contents are set when the class loads and are not read from configuration.
 */
package com.fennoza.server.maintenance.events;

import com.fennoza.protocol.xml.commands.SystemEvent;

/**
 * This class is used to specify the types of maintenance events that can be configured via the configuration files.
 * 
 */
public class MaintenanceEvents {

    /* Some categories used to split maintenance events into server and encoder groups */
    public static final String CATEGORY_SERVER = "server";
    /**
     * Only three entries use the encoder category: encoder disconnected, disk space and disk full.
     * The two encoder licence events are filed under the server category.
     */
    public static final String CATEGORY_ENCODER = "encoder";

    /* The list of the maintenance events and their descriptions */
    public static final MaintenanceEventDescription[] events = {
        /* SystemEvent.SE_ENCODER_DISCONNECTED */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_ENCODER_DISCONNECTED.toString(),
            SystemEvent.SystemEventType.SE_ENCODER_DISCONNECTED.getDescription(), CATEGORY_ENCODER),
        /* SystemEvent.SE_CLUSTER_STATUS_UPDATE */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_CLUSTER_STATUS_UPDATE.toString(),
            SystemEvent.SystemEventType.SE_CLUSTER_STATUS_UPDATE.getDescription(), CATEGORY_SERVER),
        /* SystemEvent.SE_NODE_STATUS_UPDATE */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_NODE_STATUS_UPDATE.toString(),
            SystemEvent.SystemEventType.SE_NODE_STATUS_UPDATE.getDescription(), CATEGORY_SERVER),
        /* SystemEvent.SE_DISK_SPACE */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_DISK_SPACE.toString(),
            SystemEvent.SystemEventType.SE_DISK_SPACE.getDescription(), CATEGORY_ENCODER),
        /* SystemEvent.SE_DISK_FULL */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_DISK_FULL.toString(),
            SystemEvent.SystemEventType.SE_DISK_FULL.getDescription(), CATEGORY_ENCODER),
        /* SystemEvent.SE_DATABASE_BACKUP_START */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_DATABASE_BACKUP_START.toString(),
            SystemEvent.SystemEventType.SE_DATABASE_BACKUP_START.getDescription(), CATEGORY_SERVER),
        /* SystemEvent.SE_DATABASE_BACKUP_FAILURE */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_DATABASE_BACKUP_FAILURE.toString(),
            SystemEvent.SystemEventType.SE_DATABASE_BACKUP_FAILURE.getDescription(), CATEGORY_SERVER),
        /* SystemEvent.SE_DATABASE_BACKUP_SUCCESS */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_DATABASE_BACKUP_SUCCESS.toString(),
            SystemEvent.SystemEventType.SE_DATABASE_BACKUP_SUCCESS.getDescription(), CATEGORY_SERVER),
        /* SystemEvent.SE_FIRMWARE_UPLOADED */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_FIRMWARE_UPLOADED.toString(),
            SystemEvent.SystemEventType.SE_FIRMWARE_UPLOADED.getDescription(), CATEGORY_SERVER),
        /* SystemEvent.SE_ENCODER_UNLICENCED */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_ENCODER_UNLICENCED.toString(),
                SystemEvent.SystemEventType.SE_ENCODER_UNLICENCED.getDescription(), CATEGORY_SERVER),
        /* SystemEvent.SE_ENCODER_LICENCE_CONFLICT */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_ENCODER_LICENCE_CONFLICT.toString(),
                SystemEvent.SystemEventType.SE_ENCODER_LICENCE_CONFLICT.getDescription(), CATEGORY_SERVER),
        /* SystemEvent.SE_CLUSTER_STATUS */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_CLUSTER_STATUS.toString(),
            SystemEvent.SystemEventType.SE_CLUSTER_STATUS.getDescription(), CATEGORY_SERVER),
        /* SystemEvent.SE_ZERO_REMAINING_VIEWER_LICENCES */
        new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_ZERO_REMAINING_VIEWER_LICENCES.toString(),
            SystemEvent.SystemEventType.SE_ZERO_REMAINING_VIEWER_LICENCES.getDescription(), CATEGORY_SERVER),

            /* SystemEvent.SE_DB_NODE_STATUS_CHANGE */
            new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_DB_NODE_STATUS_CHANGE.toString(),
                SystemEvent.SystemEventType.SE_DB_NODE_STATUS_CHANGE.getDescription(), CATEGORY_SERVER),
            /* SystemEvent.SE_DB_FLOCK_STATUS_CHANGE */
            new MaintenanceEventDescription(SystemEvent.SystemEventType.SE_DB_FLOCK_STATUS_CHANGE.toString(),
                SystemEvent.SystemEventType.SE_DB_FLOCK_STATUS_CHANGE.getDescription(), CATEGORY_SERVER)
    };
}
