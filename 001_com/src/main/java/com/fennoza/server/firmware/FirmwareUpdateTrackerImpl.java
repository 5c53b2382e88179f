package com.fennoza.server.firmware;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.data.model.dao.FirmwareUpdateDAO;
import com.fennoza.server.firmware.FirmwareUpdateExecutor.UpdateProgress;
import com.fennoza.server.firmware.events.FirmwareWatchdogEvent;
import com.fennoza.server.firmware.events.RemoveCompleteEvent;
import com.fennoza.server.firmware.persist.FirmwareStateEvent;
import com.fennoza.server.maintenance.events.EncoderFirmwareMaintenanceScheduler;
import com.fennoza.utils.events.TimerTaskManager;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorThread;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.Cache.Entry;

import org.slf4j.Logger;
import java.io.IOException;

/**
* This class tracks firmware updates based off a UUID, keeping their status in a cache.
**/
public class FirmwareUpdateTrackerImpl extends SelectorThread implements FirmwareUpdateTracker {

	/** How long (in ms) to keep the completed 100% update in the firmware tracking cache */
	public static final long COMPLETED_CLEANUP_TIME = TimeUnit.MINUTES.toMillis(5);
	
	/** How long (in ms) an update may go without a status update before the watchdog restarts it */
	public static final long WATCHDOG_CHECK_TIME = TimeUnit.MINUTES.toMillis(2);
	
	/** The amount of time to wait to run the watchdog */
	public static final long WATCHDOG_PERIOD = TimeUnit.MINUTES.toMillis(3);
	
	/** slf4j logger */
	private static final Logger logger = Slf4jLoggerManager.getSystemLogger();
	
	/** The cache with our respective updates */
	private final Cache<UUID, ClusterFirmwareStatus> updatesCache;
	
	/** The DAO storage for use with maintainance scheduler activities */
	private final FirmwareUpdateDAO firmwareUpdateDAO;
	
	/** The controller we'll use for restarting updating FW when timed out */
	private final ControllerInterface controller;
	
	/** The maintenance scheduler object used to track firmware applies and notify encoders when firmware needs 'applying' */
	private final EncoderFirmwareMaintenanceScheduler schedular;
	
	/** Create a firmware update manager thread with a name */
	public FirmwareUpdateTrackerImpl( 
			Cache<UUID, ClusterFirmwareStatus> updatesCache, 
			FirmwareUpdateDAO firmwareUpdateDAO, 
			EncoderFirmwareMaintenanceScheduler schedular, 
			ControllerInterface controller) throws IOException {
		// The thread name appears in logs and thread dumps.
		super("FirmwareUpdateTracker");
		
		this.updatesCache = updatesCache;
		this.firmwareUpdateDAO = firmwareUpdateDAO;
		this.schedular = schedular;
		this.controller = controller;
		
		//Start the selector thread
		initSelector();
		// The thread starts inside the constructor, so every field above must be assigned before
		// this call. The timers scheduled below then begin firing against this running instance.
		this.start();
		
		// Get the timer task manager to schedule events on
		TimerTaskManager manager = TimerTaskManagerFactory.instance();
		
		//Schedule a watchdog event to check to see if there is a firmware update that has hung and needs restarting
		manager.scheduleEvent(this, new FirmwareWatchdogEvent(), WATCHDOG_PERIOD, WATCHDOG_PERIOD);

		//Schedule to remove any update that has been in the cache for COMPLETED_CLEANUP_TIME minutes
		//Check for old updates to remove to from the cache every minute
		TimerTaskManagerFactory.instance().scheduleEvent(this, new RemoveCompleteEvent(), TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(1));
	}
	
	/**
	 * Starts from a clean slate. The database row for this encoder name is deleted, and the stale
	 * cache entry is later overwritten by the put in stateUpdate.
	 */
	@Override
	public void startNewUpdate(FirmwareUpdateExecutor firmwareUpdateExecutor) {
		logger.info("Firmware started on encoder: {} {}", firmwareUpdateExecutor.getEncoderName(), firmwareUpdateExecutor.getFirmwareName());
		firmwareUpdateDAO.deleteEntry(firmwareUpdateExecutor.getEncoderName());//We wipe all history of any mappings to this encoder
		stateUpdate(firmwareUpdateExecutor);
	}
	
	/**
	 * Completion is handled before the cache put so that the completed time set on the executor is
	 * copied into the cached status. Each call also stamps the update time that the watchdog
	 * checks. Every call made while complete records for apply again and resets the completed
	 * time, which restarts the five-minute cleanup clock.
	 */
	@Override
	public void stateUpdate(FirmwareUpdateExecutor firmwareUpdateExecutor) {
		
		if(isComplete(firmwareUpdateExecutor)) {
			logger.info("Firmware updateComplete on encoder: {}", firmwareUpdateExecutor.getEncoderName());
			//Record for activation if this is a flash apply that needs to take place
			recordForApply(firmwareUpdateExecutor);
			firmwareUpdateExecutor.setCompletedTime(System.currentTimeMillis());
		}
		
		//Put the value and overwrite any existing state
		updatesCache.put(
				firmwareUpdateExecutor.getEncoderUuid(), 
				new ClusterFirmwareStatus(
						firmwareUpdateExecutor.getPercentComplete(), 
						firmwareUpdateExecutor.getState(), 
						firmwareUpdateExecutor.getError(),
						firmwareUpdateExecutor.getCompletedTime(),
						System.currentTimeMillis(),
						firmwareUpdateExecutor.getEncoderName()));
		
		//Record any significant state change
		recordStateChange(firmwareUpdateExecutor);
	}

	/**
	 * A null UUID or an uncached UUID gives NONE. A non-terminal state gives the raw percentage. A
	 * terminal state maps to a status constant, and a terminal state not listed below also gives
	 * NONE.
	 */
	@Override
	public int getPercentComplete(UUID encoderUuid) {
		int percentComplete      = FirmwareUpdateTracker.UPDATE_COMPLETE_STATUS_NONE;
		UpdateProgress updateProgress = UpdateProgress.NONE;
		
		if(encoderUuid!=null && updatesCache.containsKey(encoderUuid)) {
			
			ClusterFirmwareStatus status = updatesCache.get(encoderUuid);
			updateProgress = status.getUpdateProgress();
			if(!updateProgress.isTerminal()) {
				return status.getPercentComplete();
			}
		}
		
		if(updateProgress == UpdateProgress.FINISHED) {
			percentComplete = FirmwareUpdateTracker.UPDATE_COMPLETE_STATUS_COMPLETE;
		} else if(updateProgress == UpdateProgress.CANCELLED) {
			percentComplete = FirmwareUpdateTracker.UPDATE_COMPLETE_STATUS_CANCELLED;
		} else if(updateProgress == UpdateProgress.ERROR) {
			percentComplete = FirmwareUpdateTracker.UPDATE_COMPLETE_STATUS_ERROR;
		} else if(updateProgress == UpdateProgress.FAILED) {
			// FAILED is reported the same as ERROR.
			percentComplete = FirmwareUpdateTracker.UPDATE_COMPLETE_STATUS_ERROR;
		}
		
		return percentComplete;
	}

	@Override
	public FirmwareStateEvent findStateForEncoder(String encoderName) {
		return firmwareUpdateDAO.findStateForEncoder(encoderName);
	}
	
	/**
	 * Clears both stores: the cache is keyed by UUID and the database by encoder name.
	 */
	@Override
	public void remove(RBACPrincipal encoder) {
		removeEntryFor(encoder.getUuid());
		firmwareUpdateDAO.deleteEntry(encoder.getName());
	}
	
	/* Check to see if this update completed a firmware apply, and record it as such if needed
	 * @param firmwareUpdateExecutor
	 */
	private void recordForApply(FirmwareUpdateExecutor firmwareUpdateExecutor) {
		// Only an update that is not an apply is recorded with the scheduler. The completion of an
		// apply is never recorded again.
		if(!firmwareUpdateExecutor.isApplyingUpdate()) {
			//We have a normal firmware update, notify the maintance scheduler
			schedular.record(firmwareUpdateExecutor.getEncoder(), firmwareUpdateExecutor.getFirmwareName());
		}
	}
	
	/** Record the state change, dropping the cache entry for disconnected or cancelled updates
	 * @param firmwareUpdateExecutor
	 */
	private void recordStateChange(FirmwareUpdateExecutor firmwareUpdateExecutor) {
		FirmwareStateEvent firmwareStateEvent = firmwareUpdateExecutor.getStateAsFirmwareStateEvent();
		// This runs after the put in stateUpdate, so for DISCONNECTED and CANCELLED the fresh
		// cache entry is dropped immediately. getPercentComplete then reports NONE for them, while
		// the database still keeps the event.
		if(shouldRemoveFromCache(firmwareUpdateExecutor)) {
			//If we were told by the firmware update executor that this should be removed, we remove it right away
			removeEntryFor(firmwareStateEvent.getEncoderUuid());
		}
		//Store this status event into the DB
		firmwareUpdateDAO.updateStateChange(firmwareStateEvent);
	}
	
	/**
	 * Does nothing unless the database already holds a state for this encoder name. The cache is
	 * only touched if it holds an entry.
	 */
	@Override
	public void markAsError(RBACPrincipal encoder, String error) {
		FirmwareStateEvent event = firmwareUpdateDAO.findStateForEncoder(encoder.getName());
		if(event != null) {
			// The old state is saved first, because the next line overwrites it.
			event.setPreviousState(event.getCurrentState());
			event.setCurrentState(UpdateProgress.ERROR.name());
			event.setTerminalState(true);
			event.setError(error);
			firmwareUpdateDAO.updateStateChange(event);
			ClusterFirmwareStatus status = updatesCache.get(encoder.getUuid());
			if(status != null) {
				status.setUpdateProgress(UpdateProgress.ERROR);
				status.setError(error);
				// The status is put back so the change is stored in the cache, instead of relying
				// on the mutated fetched object.
				updatesCache.put(encoder.getUuid(), status);
			}
		}
	}

	@Override
	public String getError(UUID encoderUuid) {
		// Returns null when no entry is cached, including after the entry has been cleaned up or
		// removed.
		ClusterFirmwareStatus firmwareStatus = updatesCache.get(encoderUuid);
		if(firmwareStatus != null) {
			return firmwareStatus.getError();
		}
		return null;
	}
	
	/*
	 * If the state of the firmware update is finished, or the upload is complete and no apply is in progress, then return true
	 * @param firmwareUpdateExecutor
	 * @return
	 */
	private boolean isComplete(FirmwareUpdateExecutor firmwareUpdateExecutor) {
		// FINISHED always counts as complete. UPLOAD_COMPLETE counts only when no apply follows
		// the upload.
		if(firmwareUpdateExecutor.getState() == UpdateProgress.FINISHED) {
			return true;
		} else if(firmwareUpdateExecutor.getState() == UpdateProgress.UPLOAD_COMPLETE && !firmwareUpdateExecutor.isApplyingUpdate()) {
			return true;
		}
		return false;
	}
	
	/**
	 * We should remove the firmware from our internal cache if it is 'disconnected' or 'canceled'
	 * @param firmwareUpdateExecutor
	 * @return
	 */
	private boolean shouldRemoveFromCache(FirmwareUpdateExecutor firmwareUpdateExecutor) {
		if(firmwareUpdateExecutor.getState() == UpdateProgress.DISCONNECTED) {
			return true;
		} else if(firmwareUpdateExecutor.getState() == UpdateProgress.CANCELLED) {
			return true;
		}
		return false;
	}
	
	/**
	 * Remove this entry from the internal cache
	 * @param encoderSpecificUUID
	 */
	private void removeEntryFor(UUID encoderSpecificUUID) {
		updatesCache.remove(encoderSpecificUUID);
	}
	
	/**
	 * Remove any update that has completed at least COMPLETED_CLEANUP_TIME ago and is stored in the cache
	 * @param event
	 */
	public void processRemoveComplete(RemoveCompleteEvent event) {
		// Runs every minute and only looks at entries at 100 percent or more. An update completed
		// at time T is removed on the first run where now - T >= 300000 ms, which is 5 to 6
		// minutes after completion.
		Iterator<Entry<UUID, ClusterFirmwareStatus>> updatIterator = updatesCache.iterator();
		while(updatIterator.hasNext()) {
			Entry<UUID, ClusterFirmwareStatus> entry = updatIterator.next();
			ClusterFirmwareStatus uploader = entry.getValue();
			if (uploader.getPercentComplete() >= 100) {
				
				//Check if we should remove this update from the cache by if it's had been in the cache for COMPLETED_CLEANUP_TIME minutes
				long completedTime = uploader.getCompleteTime();
				long now           = System.currentTimeMillis();
				long completeDelta = now - completedTime;
				
				if(completeDelta >= COMPLETED_CLEANUP_TIME) {
					logger.info("processRemoveComplete, setting update to FINISHED for encoder: {}", entry.getKey());
					updatIterator.remove();
					// The encoder name is read from the entry captured before removal. This
					// deletes the database row as well.
					firmwareUpdateDAO.deleteEntry(entry.getValue().getEncoderName());
				}
			}
		}
	}
	
	/**
	 * Check for any pending firmware updates that haven't made any progress over the last WATCHDOG_CHECK_TIME minutes
	 * if they haven't, the watchdog will restart the update.
	 * @param event
	 */
	public void processFirmwareWatchdog(FirmwareWatchdogEvent event) {
		// Runs every 3 minutes with a 2-minute threshold. An update last reported at T is first
		// restarted between T+2 and T+5 minutes. It is restarted again on each later run until a
		// new status arrives, since this method changes no entry.
		long checkTime = System.currentTimeMillis() - WATCHDOG_CHECK_TIME;
		Iterator<Entry<UUID, ClusterFirmwareStatus>> updatIterator = updatesCache.iterator();
		while(updatIterator.hasNext()) {
			Entry<UUID, ClusterFirmwareStatus> entry = updatIterator.next();
			ClusterFirmwareStatus uploader = entry.getValue();
			if (uploader.getPercentComplete() < 100 && uploader.getUpdateTime() < checkTime && !uploader.getUpdateProgress().isTerminal()) {
				//We have an incomplete firmware update that hasn't had an update shared in more than WATCHDOG_CHECK_TIME minutes
				controller.restartFirmwareUpdate(uploader.getEncoderName());
			}
		}
	}
	
}
