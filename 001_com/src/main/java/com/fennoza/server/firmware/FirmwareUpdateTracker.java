package com.fennoza.server.firmware;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.firmware.persist.FirmwareStateEvent;

import java.util.UUID;

/*
 * This interface is used to store and track in-flight firmware updates that are active
 */
public interface FirmwareUpdateTracker {

	/**
	 * Returned by getPercentComplete in place of a percentage. COMPLETE equals a full 100 percent,
	 * and the negative values can never collide with real progress of 0 to 100.
	 */
	public static final int UPDATE_COMPLETE_STATUS_COMPLETE  = 100;
	/**
	 * Returned for a null or unknown UUID, and for a terminal state with no status constant of its
	 * own.
	 */
	public static final int UPDATE_COMPLETE_STATUS_NONE      = -1;
	public static final int UPDATE_COMPLETE_STATUS_CANCELLED = -2;
	/**
	 * The implementation reports both ERROR and FAILED progress as this value.
	 */
	public static final int UPDATE_COMPLETE_STATUS_ERROR     = -3;

	/**
	 * Clear any stored state for the encoder and record the state of a newly started firmware update
	 * @param firmwareUpdateExecutor the FirmwareUpdateExecuter that is actively executing an update
	 */
	public void startNewUpdate(FirmwareUpdateExecutor firmwareUpdateExecutor);
	
	/**
	 * Update the status of the pending update in the system based on the firmware update executor provided.
	 * @param firmwareUpdateExecutor the FirmwareUpdateExecuter that is actively executing an update
	 */
	public void stateUpdate(FirmwareUpdateExecutor firmwareUpdateExecutor);
	
	/**
	 * Gets the percent complete for the given UUID.  If the UUID isn't found,
	 * UPDATE_COMPLETE_STATUS_NONE is returned; terminal states map to the matching status constant.
	 * @param uuid the UUID of the controller for which to fetch the percent complete
	 * @return the percent complete of the firmware upload, or one of the status constants
	 */
	public int getPercentComplete(UUID uuid);
	
	/** Lookup the stored firmware state of the encoder with this name
	 * @param encoderName the name of the encoder
	 * @return the FirmwareStateEvent tracking the state of the controller with this name
	 */
	public FirmwareStateEvent findStateForEncoder(String encoderName);
	
	/** Delete the entry from the tracker database and cache
	 * @param encoder
	 */
	public void remove(RBACPrincipal encoder);
	
	/** Record the state as an error
	 * @param encoder
	 * @param error
	 */
	public void markAsError(RBACPrincipal encoder, String error);
	
	
	/** Get the error recorded for the update of the given encoder, or null if none
	 * @param uuid
	 */
	public String getError(UUID uuid);
}
