/*
 * Stores and reports an encoder's deep-sleep schedule and its resume-sleep time. The sleep
 * schedule lives as a DeepSleep entry in the settings DAO, looked up by the principal's UUID and
 * the DeepSleep simple class name. The setter takes the poll duration from the effective
 * deep-sleep policy, works out the next check-in time from the clock, the stored entry and the
 * requested sleep time, and then replaces the stored entry. The resume-sleep time is read from the
 * encoder settings passed in and written through the command executor, and both need the
 * deep-sleep and deep-sleep-resume capabilities.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.SetEncoderSettings;
import com.fennoza.protocol.xml.data.DeepSleep;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.model.EncoderResumeSleepSettings;
import com.fennoza.server.webservices.rest.model.EncoderSleepSettings;
import com.fennoza.server.webservices.rest.service.EncoderSleepService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.time.Clock;
import java.util.Optional;

import javax.ws.rs.NotSupportedException;
import javax.ws.rs.core.Context;

import lombok.SneakyThrows;

public class EncoderSleepServiceImpl implements EncoderSleepService {

	public static final String SLEEP_TIME          = "sleep_time";
	public static final String POLL_DURATION       = "poll_duration";
	public static final String NEXT_CHECK_IN_TIME  = "next_check_in_time";
	public static final String RESUME_SLEEP_TIME   = "resume_sleep_time";
	public static final String ONLINE              = "online";

	protected static long RESPONSE_TIMEOUT = 5_000;

	private final EncoderSettingsDAO encoderSetupDB;
	private final PolicyManager policyManager;
	private final EncoderConfigCommandExecutor encoderConfigCommandExecutor;
	private final InternalControlSession session;
	/**
	 * Supplies "now" for the next check-in calculation, so that result depends only on this
	 * injected clock.
	 */
	private Clock clock;

	public EncoderSleepServiceImpl(@Context EncoderSettingsDAO encoderSetupDB,
	                               @Context PolicyManager policyManager,
	                               @Context EncoderConfigCommandExecutor encoderConfigCommandExecutor,
	                               @Context InternalControlSession session,
	                               @Context Clock clock) {
		this.encoderSetupDB = encoderSetupDB;
		this.policyManager = policyManager;
		this.encoderConfigCommandExecutor = encoderConfigCommandExecutor;
		this.session = session;
		this.clock = clock;
	}

	@Override
	public EncoderSleepSettings getEncoderSleepConfig(RBACPrincipal rbacPrincipal, boolean online) {
		// Returns null when nothing of this type is stored for the principal, and then only the
		// online flag is filled in.
		EncoderSettingData encoderSettingData = encoderSetupDB.getSettings(rbacPrincipal.getUuid(), DeepSleep.class.getSimpleName());
		EncoderSleepSettings encoderSleepSettings = new EncoderSleepSettings();
		encoderSleepSettings.setOnline(online);
		if (encoderSettingData != null) {
			DeepSleep deepSleep = (DeepSleep) encoderSettingData.getFirstDataSetting(DeepSleep.class.getSimpleName());
			if (deepSleep != null) {
				encoderSleepSettings.setSleepTime(deepSleep.getSleepTime());
				encoderSleepSettings.setPollDuration(deepSleep.getPollDuration());
				// The next check-in time is reported only for offline encoders and is left unset
				// when online.
				if (!online) {
					encoderSleepSettings.setNextCheckInTime(deepSleep.getNextCheckInTime());
				}
			}
		}
		return encoderSleepSettings;
	}

	@Override
	@SneakyThrows
	public EncoderSleepSettings setEncoderSleepConfig(RBACPrincipal rbacPrincipal, long sleepTime) {
		long pollDurationInSeconds;
		try {
			// The policy value is in seconds and is scaled to milliseconds below.
			pollDurationInSeconds = policyManager.getEffectivePolicyElement(PolicyType.ENCODER_DEEP_SLEEP_POLICY,
				rbacPrincipal,
				"deep_sleep_poll_time",
				Long.class);
		} catch (PolicyManagerException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to retrieve deep sleep poll time", e);
			// The checked exception is rethrown after logging; @SneakyThrows lets it leave the
			// method undeclared.
			throw e;
		}

		EncoderSettingData encoderSettingData = Optional.ofNullable(encoderSetupDB.getSettings(rbacPrincipal.getUuid(),
			DeepSleep.class.getSimpleName())).orElseGet(EncoderSettingData::new);
		DeepSleep currentDeepSleep = (DeepSleep) encoderSettingData.getFirstDataSetting(DeepSleep.class.getSimpleName());
		long now = clock.millis();
		long nextCheckInTime;
		if (sleepTime <= 0) {
			if (currentDeepSleep == null) {
				// no sleep, no current -> nothing to do
				nextCheckInTime = now;
			} else {
				// no sleep -> preserve current next check-in time
				nextCheckInTime = currentDeepSleep.getNextCheckInTime();
			}
		} else {
			// sleepTime is compared with a clock timestamp, so it is an epoch-millisecond value.
			// Example: now=1,000,000 and a poll of 60 s gives 1,060,000. A sleepTime of 1,030,000
			// yields 1,030,000, while 2,000,000 yields 1,060,000.
			if (currentDeepSleep == null || currentDeepSleep.getTimeMsToNextServerCheckIn() <= 0) {
				// no pending check-in: use the earlier of the sleep time and the next poll
				nextCheckInTime = Math.min(sleepTime, now + pollDurationInSeconds * 1000);
			} else {
				// pending check-in: apply the new sleep time without updating the next check-in time
				nextCheckInTime = currentDeepSleep.getNextCheckInTime();
			}
		}

		// prepare new deep sleep configuration
		DeepSleep deepSleepSetting = new DeepSleep();
		// A sleepTime of zero or less is still stored, so the entry records the cleared state.
		deepSleepSetting.setSleepTime(sleepTime);
		deepSleepSetting.setPollDuration(pollDurationInSeconds);
		deepSleepSetting.setNextCheckInTime(nextCheckInTime);

		// store it
		encoderSettingData.removeSettings(DeepSleep.class.getSimpleName());
		encoderSettingData.addSetting(deepSleepSetting);
		encoderSetupDB.addSettings(encoderSettingData, SetEncoderSettings.UpdateType.CLEAR_TYPES);

		// The response echoes the computed values and leaves the online flag unset.
		EncoderSleepSettings encoderSleepSettings = new EncoderSleepSettings();
		encoderSleepSettings.setSleepTime(sleepTime);
		encoderSleepSettings.setNextCheckInTime(nextCheckInTime);
		encoderSleepSettings.setPollDuration(pollDurationInSeconds);
		return encoderSleepSettings;
	}

	@Override
	public EncoderResumeSleepSettings getEncoderResumeSleepTime(EncoderCapabilities capabilities, EncoderSettings encoderSettings) {
		// Both capability flags are required. Otherwise JAX-RS NotSupportedException is thrown,
		// which maps to HTTP 415.
		if (!capabilities.getDeepSleep() || !capabilities.getDeepSleepResume()) {
			throw new NotSupportedException();
		}
		EncoderResumeSleepSettings encoderResumeSleepSettings = new EncoderResumeSleepSettings();
		encoderResumeSleepSettings.setResumeSleepTime(encoderSettings.getLong(RESUME_SLEEP_TIME));
		return encoderResumeSleepSettings;
	}

	@Override
	public EncoderResumeSleepSettings setEncoderResumeSleepTime(EncoderCapabilities capabilities, String encoderName,
	                                                            EncoderResumeSleepSettings resumeSleepTime) {
		if (!capabilities.getDeepSleep() || !capabilities.getDeepSleepResume()) {
			throw new NotSupportedException();
		}
		// Only the resume key is sent. The request object is returned unchanged rather than
		// re-read from the encoder.
		EncoderSettings encoderSettings = new EncoderSettings();
		encoderSettings.put(RESUME_SLEEP_TIME, resumeSleepTime.getResumeSleepTime());
		encoderConfigCommandExecutor.updateConfig(session, encoderName, encoderSettings);
		return resumeSleepTime;
	}
}
