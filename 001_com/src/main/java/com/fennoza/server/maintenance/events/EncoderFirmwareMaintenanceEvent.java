package com.fennoza.server.maintenance.events;

import com.fennoza.server.data.model.bean.PendingFirmwareUpdate;

/**
 * This interface defines an interface for events applicable to encoder firmware. An example of this is the periodic
 * update-encoder-firmware-task that attempts to automatically apply an encoder firmware within the permitted periods.
 */
public interface EncoderFirmwareMaintenanceEvent {

    /**
     * An instance of this event will trigger the application of a specific firmware version to a specific encoder.
     */
    class ApplyEncoderFirmwareMaintenanceEvent implements EncoderFirmwareMaintenanceEvent {
        /**
         * The event carries the pending record itself; the handler checks that the record is still
         * present before applying it.
         */
        private final PendingFirmwareUpdate pendingFirmwareUpdate;

        public ApplyEncoderFirmwareMaintenanceEvent(PendingFirmwareUpdate pendingFirmwareUpdate) {
            this.pendingFirmwareUpdate = pendingFirmwareUpdate;
        }

        public PendingFirmwareUpdate getPendingFirmwareUpdate() {
            return pendingFirmwareUpdate;
        }
    }

    /**
     * An instance of this event will trigger a general evaluation of the encoder firmware maintenance data model, checking
     * for updates that have been uploaded but not yet scheduled.
     */
    class GeneralEncoderFirmwareMaintenanceEvent implements EncoderFirmwareMaintenanceEvent {
    }
}
