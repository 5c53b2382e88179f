/*
 * Raises TMS disk-space events from a status payload posted by a TMS. check rewrites each name in
 * alertableDisks into an object holding the name, the error and warn flags and a used percentage.
 * It then runs diskCheckAlertLevel for the error level, and for the warn level only if the error
 * level did not flag the disk. diskCheckAlertLevel finds the named partition, compares its used
 * percentage with the configured threshold and consults the last stored status for this TMS to
 * decide whether to send an event. The rewritten payload is what the caller stores, so it becomes
 * the previous status on the next check.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.xml.commands.SystemEvent.SystemEventType;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.TmsStatusDAO;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMSDiskCheck {
	public static final String DISK_ERROR_ALERT_LEVEL = "diskErrorAlertLevel";
	public static final String DISK_WARN_ALERT_LEVEL = "diskWarnAlertLevel";
	public static final String ALERTABLE_DISKS = "alertableDisks";
	public static final String DISK_NAME = "diskName";
	public static final String USED_PERCENTAGE = "usedPercentage";
	public static final String PARTITIONS = "partitions";
	public static final String DISKS = "disks";
	public static final String FREE = "free";
	public static final String CAPACITY = "capacity";
	public static final String NAME = "name";

	private Metrics metrics;

	public TMSDiskCheck(Metrics metrics) {
		this.metrics = metrics;
	}

	public void check(ControlSession controlSession, JSONObject statusPayload) {
		try {
			// The array is modified in place: each string entry is replaced by an object, so the
			// payload passed in is changed for the caller too.
			JSONArray alertableDisks = statusPayload.getJSONArray(ALERTABLE_DISKS);

			for (int i = 0; i < alertableDisks.length(); i++) {
				String diskName = alertableDisks.getString(i);

				JSONObject jo = new JSONObject();
				jo.put(DISK_NAME, diskName);
				// Flags default to false and the percentage to 0, so a disk below both thresholds
				// is stored with those values.
				jo.put(DISK_ERROR_ALERT_LEVEL, false);
				jo.put(DISK_WARN_ALERT_LEVEL, false);
				jo.put(USED_PERCENTAGE, 0);
				alertableDisks.put(i, jo);

				diskCheckAlertLevel(controlSession, statusPayload, jo, DISK_ERROR_ALERT_LEVEL);

				if (!jo.optBoolean(DISK_ERROR_ALERT_LEVEL)) {

					diskCheckAlertLevel(controlSession, statusPayload, jo, DISK_WARN_ALERT_LEVEL);
				}

			}
		} catch (JSONException e) {
			Slf4jLoggerManager.getSystemLogger().error("exception in check", e);
		}

	}

	public void diskCheckAlertLevel(ControlSession controlSession, JSONObject statusPayload, JSONObject diskObject,
			String alertLevel) {
		try {
			ServerSettingDAO serverSettingDAO = new ServerSettingDAO(0, metrics);
			TmsStatusDAO tmsDAO = new TmsStatusDAO(0, metrics);
			int diskSpaceAlertThreshold = 0;
			SystemEventType eventType;
			if (DISK_ERROR_ALERT_LEVEL.equals(alertLevel)) {
				diskSpaceAlertThreshold = serverSettingDAO.getTmsDiskSpaceErrorThreshold();
				eventType = SystemEventType.SE_TMS_DISK_ERROR;
			} else if (DISK_WARN_ALERT_LEVEL.equals(alertLevel)) {
				diskSpaceAlertThreshold = serverSettingDAO.getTmsDiskSpaceWarnThreshold();
				eventType = SystemEventType.SE_TMS_DISK_WARN;
			} else {
				Slf4jLoggerManager.getSystemLogger().error("alertLevel is invalid " + alertLevel);
				return;
			}

			String diskName = diskObject.getString(DISK_NAME);

			int diskSpaceThresholdIncrement = serverSettingDAO.getTmsDiskSpaceThresholdIncrement();

			JSONObject partition = getPartitionInfo(diskName, statusPayload.getJSONArray(DISKS));

			if (partition != null) {
				long free = partition.getLong(FREE);
				long capacity = partition.getLong(CAPACITY);
				long used = capacity - free;
				// Example: capacity 200 and free 50 give used 150, which is 75.0 percent,
				// truncated to 75; with a warn threshold of 75 the disk gets flagged.
				double usedPct = (used / (double) capacity) * 100;
				int usedPercentage = (int) usedPct;
				if (usedPercentage >= diskSpaceAlertThreshold) {
					boolean sendEvent = false;
					Optional<JSONObject> prevStatus = tmsDAO
							.getLastStatus(controlSession.getPrincipal().getUuid());
					if (prevStatus.isPresent()) {
						JSONObject diskObjectFromPrevStats = getDiskObject(diskName,
								prevStatus.get().getJSONArray(ALERTABLE_DISKS));
						if (diskObjectFromPrevStats == null) {
							Slf4jLoggerManager.getSystemLogger()
									.error("diskCheck could not find disk object for " + diskName);
							return;
						}

						// When the previous status already had this level flagged, a new event is
						// sent only once usage has risen by the increment: with 80 stored and an
						// increment of 5, 84 stays quiet and 85 fires.
						if (diskObjectFromPrevStats.optBoolean(alertLevel)) {
							if (usedPercentage >= diskObjectFromPrevStats.optInt(USED_PERCENTAGE)
									+ diskSpaceThresholdIncrement) {
								sendEvent = true;
							}
						} else {
							sendEvent = true;
						}
					} else {
						// With no stored status for this TMS, the first crossing always sends an
						// event.
						sendEvent = true;
					}
					if(sendEvent){
						controlSession.generateSystemEvent(eventType);
					}
					// The percentage and flag are written even when no event is sent, so the next
					// check compares against this check's value.
					diskObject.put(USED_PERCENTAGE, usedPercentage);
					diskObject.put(alertLevel, true);
				}
			} else {
				Slf4jLoggerManager.getSystemLogger().error("diskCheck could not find partition info for " + diskName);
			}
		} catch (JSONException e) {
			Slf4jLoggerManager.getSystemLogger().error("exception in diskCheckAlertLevel", e);
		}

	}

	private JSONObject getDiskObject(String diskName, JSONArray alertableDisks) {
		for (int i = 0; i < alertableDisks.length(); i++) {
			JSONObject diskObj = alertableDisks.getJSONObject(i);
			if (diskObj.optString(DISK_NAME).equals(diskName)) {
				return diskObj;
			}
		}
		return null;
	}

	/**
	 * Partitions of every disk are searched, and the first partition whose name equals the
	 * alertable disk name is returned.
	 */
	private JSONObject getPartitionInfo(String diskName, JSONArray disks) {
		for (int i = 0; i < disks.length(); i++) {
			JSONObject disk = disks.getJSONObject(i);
			JSONArray partitions = disk.getJSONArray(PARTITIONS);
			for (int j = 0; j < partitions.length(); j++) {
				JSONObject partition = partitions.getJSONObject(j);
				if (partition.getString(NAME).equals(diskName)) {
					return partition;
				}
			}
		}
		return null;
	}
}
