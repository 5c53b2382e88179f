/*
 * Manages encoder deep sleep, which is stored as a "DeepSleep" encoder setting, and turns it into
 * commands, events and overdue alerts. When an encoder sends a hello, processHelloCommand works
 * out how long it may still sleep, then either clears the stored setting or writes back the poll
 * duration and the next check-in time. As a listener on the encoder settings DAO, the controller
 * reacts to updates and deletions of that setting. It invalidates a shared cache and, on one
 * background thread, sends a deep-sleep command and records check-in events.
 * checkForOverdueEncoders scans every stored setting and raises one system event per missed
 * check-in.
 */
package com.fennoza.server.data;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.commands.EncoderDeepSleep;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.data.DeepSleep;
import com.fennoza.protocol.xml.events.DeepSleepCheckin;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.defaults.DefaultEncoderDeepSleepPolicyFactory;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.controller.EncoderEventsManager;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class DeepSleepController implements PrincipalSettingsListener {

	private final EncoderEventsManager m_encoder_events_manager;

	private final PrincipalManagementProvider m_pmp;

	private final StreamService m_streamService;

	/**
	 * Bounds (in seconds) applied to the policy poll duration.
	 */
	private static final int MAX_SLEEP_POLL_DURATION = 131070;
	private static final int MIN_SLEEP_POLL_DURATION = 1;

	private final PolicyManager m_policy_manager;

	private final AppDataManager m_app_data_manager;

	/**
	 * Returns the current time in milliseconds
	 */
	private final Supplier<Long> m_clock;

	/**
	 * One worker thread, so settings-change tasks run off the caller's thread, one at a time, in
	 * the order they were submitted.
	 */
	private final ExecutorService executorService;

	/**
	 * Static, so every controller instance shares it. It holds at most 1000 entries, drops each
	 * one a minute after it is written, and drops a principal's entry whenever its DeepSleep
	 * setting is updated or deleted.
	 */
	private static final Cache<UUID, DeepSleep> s_deepSleepSettingsCache = CacheBuilder.newBuilder()
			.maximumSize(1000)
			.expireAfterWrite(1, TimeUnit.MINUTES)
			.build();

	public DeepSleepController(AppDataManager appDataManager, PrincipalManagementProvider pmp, StreamService streamService,
							   EncoderEventsManager encoderEventsManager, PolicyManager policyManager, Supplier<Long> clock) {
		this.executorService = Executors.newSingleThreadExecutor();
		this.m_clock = clock;
		// Registers this object for encoder setting changes; finalize removes the registration
		// when the controller is garbage-collected.
		appDataManager.getEncoderSettingsDAO().addSettingsListener(this);
		this.m_pmp = pmp;
		this.m_streamService = streamService;
		this.m_encoder_events_manager = encoderEventsManager;
		m_policy_manager = policyManager;
		m_app_data_manager = appDataManager;
	}


	@Override
	protected void finalize() {
		m_app_data_manager.getEncoderSettingsDAO().removeSettingsListener(this);
	}


	/**
	 * Returns null when the work succeeded or nothing applies: no hello, a role other than
	 * "encoder", an unknown principal, or no stored DeepSleep setting. Returns "db_error" when
	 * deleting or storing the setting throws SQLException.
	 */
	public String processHelloCommand(Hello hello_in) {
		if (hello_in == null || hello_in.getRole() == null || !hello_in.getRole().equals("encoder")) {
			return null;
		}
		final String name = hello_in.getName();
		final String result = m_pmp.getPrincipal(name).map(encoderPrincipal -> {
				DeepSleep deepSleep;
				if((deepSleep = getDeepSleepInfo(encoderPrincipal.getUuid())) == null) {
					return null;
				}
				long policy_poll_duration = getDeepSleepPollDuration(encoderPrincipal);
				final long duration_secs;
				// There are three outcomes. With no sleep time left, the stored setting is
				// removed. A triggered hello also removes it. Otherwise the encoder is given
				// duration_secs more sleep.
				if ((duration_secs=getRemainingSleepTime(deepSleep, policy_poll_duration))<=0) {
					EncoderSettingsDAO encoderSettingsDAO;
					encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
					try {
						encoderSettingsDAO.deleteSettings(encoderPrincipal.getUuid(), "DeepSleep");
					} catch (SQLException e) {
						Slf4jLoggerManager.getSystemLogger().error("Failed to clear deep sleep settings", e);
						return "db_error";
					}
				} else if (hello_in.getTrigger()) {
					EncoderSettingsDAO encoderSettingsDAO;
					encoderSettingsDAO = m_app_data_manager.getEncoderSettingsDAO();
					try {
						encoderSettingsDAO.deleteSettings(encoderPrincipal.getUuid(), "DeepSleep");
					} catch (SQLException e) {
						Slf4jLoggerManager.getSystemLogger().error("Failed to clear deep sleep settings", e);
						return "db_error";
					}
				} else {
					deepSleep.setPollDuration(policy_poll_duration);
					String duration = String.format("%s", duration_secs);
					// The remaining seconds go into the hello's custom parameters under DeepSleep
					// as a decimal string, so 900 becomes "900".
					hello_in.getCustomParams().put("DeepSleep", duration);
					// This is the next expected check-in in epoch ms: with the clock at 1,000,000
					// and 900 seconds left, it becomes 1,900,000.
					deepSleep.setNextServerCheckInTimeMs(m_clock.get() + (duration_secs*1000L));

					EncoderSettingsDAO encoderSettingsDAO;
					encoderSettingsDAO = m_app_data_manager.getEncoderSettingsDAO();

					try {
						// The same DeepSleep object, now holding the policy poll duration and the
						// new check-in time, is written back for this encoder.
						encoderSettingsDAO.addSetting(encoderPrincipal.getUuid(), deepSleep, true);
					} catch (SQLException e) {
						Slf4jLoggerManager.getSystemLogger().error("Failed to store deep sleep settings", e);
						return "db_error";
					}
				}
				return null;
	        }).orElse(null);

		return result;
	}

	/**
	 * Reads deep_sleep_poll_time from the encoder's effective deep-sleep policy. The value is in
	 * seconds, and 15 * 60 = 900 is used when the policy has none.
	 */
	private long getDeepSleepPollDuration(RBACPrincipal encoderPrincipal) {
		return m_policy_manager.getEffectivePolicyElement(PolicyType.ENCODER_DEEP_SLEEP_POLICY,
				encoderPrincipal, "deep_sleep_poll_time", Long.class, Long.valueOf(15 * 60L)).longValue();
	}


	@Override
	public void settingsUpdated(UUID principal, String settingName) {
		// Only the DeepSleep setting is handled, and its name is compared case-insensitively.
		if( !settingName.equalsIgnoreCase("DeepSleep") )
			return;
		// The cache is invalidated before the task is queued, so the background read loads the new
		// value instead of a stale one that could otherwise last up to a minute.
		s_deepSleepSettingsCache.invalidate(principal);
		executorService.submit(() -> {
			RBACPrincipal encoderPrincipal;
			if ((encoderPrincipal = m_pmp.getPrincipal(principal).orElse(null)) == null
					|| !PrincipalType.Encoder.matchesType(encoderPrincipal)) {
				return;
			}

			DeepSleep deepSleep;
			long duration;
			deepSleep = getDeepSleepInfo(principal);
			// A remaining time of zero or less is replaced by -200, which marks the command as
			// immediate. Otherwise the remaining seconds, capped by the clamped poll duration, are
			// sent as an int.
			if ((duration = getRemainingSleepTime(deepSleep, getDeepSleepPollDuration(encoderPrincipal))) <= 0)
				duration = -200L;// Mark as immediate

			long policyWakeDuration;
			policyWakeDuration = getWakeDuration(encoderPrincipal);

			// send the command to the encoder
			sendDeepSleepCommand(encoderPrincipal, deepSleep.getSleepTime(),
					(int) duration, policyWakeDuration);
			// record a log entry stating the encoder went into deep sleep
			notifyDeepSleepCheckinListeners(encoderPrincipal,
					deepSleep.getSleepTime(), deepSleep.getNextCheckInTime());
		});
	}


	/**
	 * Builds an EncoderDeepSleep command holding the next check-in seconds and the wake duration.
	 * It is addressed to the principal's name from the configured server_name and routed through
	 * the session controller. A missing controller, or a non-null error string from routeMessage,
	 * only logs a warning; nothing is retried.
	 */
	private void sendDeepSleepCommand(RBACPrincipal principal, long sleepUntil, int nextCheckInTime,
									  long wakeDuration) {

		EncoderDeepSleep deepSleepCmd = new EncoderDeepSleep();

		deepSleepCmd.setNextCheckTime(nextCheckInTime);

		deepSleepCmd.setWakeDuration(wakeDuration);

		String serverName = Configuration.getProperty("server_name");
		Message msg = new Message(deepSleepCmd, principal.getName(), serverName);

		ControllerInterface controller;
		if((controller = m_app_data_manager.getController()) == null) {
			Slf4jLoggerManager.getSystemLogger().warn("Cannot send DeepSleep command to "+principal.getName()+
					". No session controller available.");
			return;
		}

		String error;
		if( (error = controller.routeMessage(msg)) != null )
		{
			Slf4jLoggerManager.getSystemLogger().warn("Failed to send DeepSleep command to encoder "+principal.getName()+": "+error);
			return;
		}
	}

	private void notifyDeepSleepCheckinListeners(RBACPrincipal encoderPrincipal, long sleepTime, long nextCheckInTime) {
		// Normalizes the check-in time. A non-positive value becomes 0, and a value later than a
		// positive sleep time is capped to it: sleepTime 5,000 with next check-in 7,000 gives
		// 5,000.
		if(nextCheckInTime <= 0)
			nextCheckInTime = 0;
		else if( nextCheckInTime > sleepTime && sleepTime > 0)
			nextCheckInTime = sleepTime;

		// The list starts empty, so a failed stream lookup falls through to the single
		// encoder-level event below.
		List<EVStream> streams = Collections.emptyList();

		try{
			streams = m_streamService.getForEncoder(encoderPrincipal);
		} catch (StreamException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to load streams while processing deep sleep check-in: {}", encoderPrincipal.getName());
		}

		// Records one DeepSleepCheckin event per stream of the encoder, named after that stream.
		// With no streams, it records one event named after the encoder.
		if (streams.isEmpty()) {
			DeepSleepCheckin event_in = new DeepSleepCheckin(encoderPrincipal.getName(), sleepTime, nextCheckInTime);
			m_encoder_events_manager.recordEvent(encoderPrincipal, event_in, encoderPrincipal.getName());
		} else {
			for (EVStream stream : streams) {
				final String streamName = stream.getName();
				DeepSleepCheckin event_in = new DeepSleepCheckin(streamName, sleepTime, nextCheckInTime);
				m_encoder_events_manager.recordEvent(encoderPrincipal, event_in, streamName);
			}
		}

		// Log the next deep sleep check-in time
		Date nextCheckin = new Date(nextCheckInTime);
		// nextCheckInTime is formatted as epoch milliseconds in the JVM's default time zone; a
		// value of 0 prints the epoch itself.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-YY HH:mm:ss:SSS");
		String dateStr = sdf.format(nextCheckin);
		Slf4jLoggerManager.getSystemLogger().info("DeepSleep Checkin ("+encoderPrincipal.getName()+") - next checkin @"+dateStr+"\n");
	}


	@Override
	public void settingsDeleted(UUID object, String settingName) {
		if( !settingName.equalsIgnoreCase("DeepSleep") )
			return;
		s_deepSleepSettingsCache.invalidate(object);
		// Queued on the same single thread as settingsUpdated. On deletion the principal is sent
		// sleep time 0 and check-in -200, the immediate marker, and a check-in event with both
		// times 0 is recorded.
		executorService.submit(() -> {
			Optional<RBACPrincipal> principal = m_pmp.getPrincipal(object);
			if (principal.map(RBACPrincipal::getType).map(PrincipalType.User::equals).orElse(false))
				return;// Only systems have deep sleep

			RBACPrincipal systemPrincipal;

			systemPrincipal = principal.get();

			long policyWakeDuration;
			policyWakeDuration = getWakeDuration(systemPrincipal);

			// send the command to the encoder
			sendDeepSleepCommand(systemPrincipal, 0l,
					-200, policyWakeDuration);
			// record a log entry stating the encoder has left deep sleep
			notifyDeepSleepCheckinListeners(systemPrincipal, 0, 0);
		});
	}


	/**
	 * An empty Optional gives null; otherwise the call is delegated to the UUID overload.
	 */
	public DeepSleep getDeepSleepInfo(Optional<RBACPrincipal> principal) {
		DeepSleep deepSleep = principal.<UUID>map(RBACPrincipal::getUuid).<DeepSleep>map(this::getDeepSleepInfo).orElse(null);

		return deepSleep;
	}

	/**
	 * Returns null when the principal has no DeepSleep setting or reading it fails. The DAO is
	 * queried on every call to check that a setting exists; only the cast of its first DeepSleep
	 * entry is cached. Any exception from the loader is logged and gives null. That includes a
	 * value that is not a DeepSleep, and a null result, which Guava's Cache.get rejects.
	 */
	public DeepSleep getDeepSleepInfo(UUID principal){
		EncoderSettingsDAO encoderSettings;
		encoderSettings = m_app_data_manager.getEncoderSettingsDAO();
		EncoderSettingData settings;
		settings =encoderSettings.getSettings(principal, "DeepSleep");
		if (settings.countSettings()>0) {
			try {
				return s_deepSleepSettingsCache.get(principal, () -> {
					return (DeepSleep) settings.getFirstDataSetting("DeepSleep");
				});
			} catch (Exception e) {
				Slf4jLoggerManager.getSystemLogger().warn("Got exception while reading deep sleep setting.", e);
				return null;
			}
		}
		return null;
	}


	/**
	 * Pairs the stored setting with the encoder's policy poll duration and applies the calculation
	 * below.
	 */
	public long getRemainingSleepTime(RBACPrincipal principal) {
		DeepSleep deepSleepInfo = getDeepSleepInfo(principal.getUuid());
		long pollDuration = getDeepSleepPollDuration(principal);

		return getRemainingSleepTime(deepSleepInfo, pollDuration);
	}

	/**
	 * Returns how many seconds the encoder may still sleep, or 0 when there is no setting or fewer
	 * than two seconds remain. The sleep time in ms becomes seconds, the poll duration is clamped
	 * to 1..131070, and deep_sleep_wakeup_secs is subtracted. Example: a sleep time of 10,000,000
	 * ms is 10,000 s. At a current time of 9,000 s with wakeup 60, the remainder is 940, which is
	 * above a 900 poll, so 900 is returned. At 9,900 s the remainder is 40, which is returned as
	 * is.
	 */
	protected long getRemainingSleepTime(DeepSleep deepSleepInfo, long pollDuration) {
		if (deepSleepInfo == null) {
			return 0;
		}

		long wakeTimestamp;
		wakeTimestamp = deepSleepInfo.getSleepTime()/1000L;
		if(pollDuration>MIN_SLEEP_POLL_DURATION && pollDuration<=MAX_SLEEP_POLL_DURATION) {
			//Value is ok
		} else if(pollDuration>MAX_SLEEP_POLL_DURATION) {
			pollDuration = MAX_SLEEP_POLL_DURATION;
		} else {// at or below the minimum
			pollDuration = MIN_SLEEP_POLL_DURATION;
		}

		long currTime = m_clock.get() / 1000L;
		// Integer.parseInt throws NumberFormatException if this property is not an integer, and
		// nothing here catches it. A negative value is treated as 0.
		int localWake = Integer.parseInt(Configuration.getProperty("deep_sleep_wakeup_secs"));
		if( localWake < 0 )
			localWake = 0;
		final long remainingSleep = wakeTimestamp-localWake-currTime;
		if( remainingSleep <= 1) {
			return 0;
		} else if( remainingSleep <pollDuration) {
			return (int)remainingSleep;
		} else {
			return pollDuration;
		}

	}

	/**
	 * Reads delay_sleep_on_notify from the encoder's effective deep-sleep policy. If the policy
	 * store fails, the value from a freshly built default policy is used instead. In both cases
	 * the element value must be a Long, or the cast throws.
	 */
	protected long getWakeDuration(RBACPrincipal encoderPrincipal) {
		try {
			return (Long) m_policy_manager.getEffectivePolicy(PolicyType.ENCODER_DEEP_SLEEP_POLICY, encoderPrincipal)
					.getElements().get("delay_sleep_on_notify").getValue();
		} catch (PolicyManagerStorageException e) {
			return (Long) DefaultEncoderDeepSleepPolicyFactory.build()
					.getElements().get("delay_sleep_on_notify").getValue();
		}
	}

	// Check encoders for any late checkins that haven't been notified
	public void checkForOverdueEncoders() {
		// Without a session controller nothing can handle the system event, so the scan is
		// skipped.
		final ControllerInterface controller = m_app_data_manager.getController();
		if (controller == null) {
			return;
		}

		final EncoderSettingsDAO settingsDAO = m_app_data_manager.getEncoderSettingsDAO();
		// Each stored DeepSleep setting is matched to its principal by encoder id; a setting whose
		// principal is not found is skipped.
		settingsDAO
				.getSettings(Collections.singletonList("DeepSleep"))
				.stream()
				.forEach(s -> m_pmp.getPrincipal(s.getEncoderId().get())
						.ifPresent(encoder -> {
							final DeepSleep deepSleep = (DeepSleep) s.getFirstDataSetting("DeepSleep");
							if (encoderCheckinIsOverdue(deepSleep, encoder, controller)) {
								try {
									// The event is raised before the notified marker is stored. If
									// the event fails, no marker is written and the next scan
									// tries again. If only the marker fails, the next scan sends
									// the event again.
									controller.handleSystemEvent(deepSleepSystemEvent(encoder.getName()), RBACPrincipal.SYSTEM);
									settingsDAO.setOverdueCheckinNotified(encoder.getUuid(), deepSleep.getNextCheckInTime());
								} catch (SystemEventProcessException e) {
									Slf4jLoggerManager.getSystemLogger().warn("Exception while sending system event for overdue encoder", e);
								} catch (SQLException e) {
									Slf4jLoggerManager.getSystemLogger().warn("Exception while setting overdue checking notified. May get a duplicate system event", e);
								}
							}
						}));
	}

	/**
	 * Evaluates the next checkin time of the deep sleep setting AND policy to determine if
	 * the encoder is overdue checking in.
	 *
	 * @param deepSleep the stored deep sleep setting
	 * @param principal the encoder principal
	 * @param controller the controller providing the policy manager
	 * @return true if the checkin is overdue and has not been notified yet
	 */
	private boolean encoderCheckinIsOverdue(final DeepSleep deepSleep,
											final RBACPrincipal principal,
											final ControllerInterface controller) {
		// The threshold comes from the controller's policy manager. It is given in seconds
		// (default 60) and scaled to ms, so 60 becomes 60,000. An encoder whose next check-in is
		// 1,000,000 is overdue at clock 1,070,000, which is 70,000 past. That holds unless
		// 1,000,000 is already stored as its notified check-in time, so each missed check-in is
		// reported once.
		final long overdueCheckinThreshold = 1000L * controller.getPolicyManager().getEffectivePolicyElement(
				PolicyType.ENCODER_DEEP_SLEEP_POLICY,
				principal,
				"deep_sleep_overdue_threshold",
				Long.class,
				60L);

		return (m_clock.get() - deepSleep.getNextCheckInTime()) > overdueCheckinThreshold &&
				deepSleep.getNextCheckInTime() != m_app_data_manager.getEncoderSettingsDAO().getOverdueCheckinNotified(principal.getUuid());
	}

	/**
	 * Constructs a System Event that DeepSleep has stopped checking in
	 *
	 * @return the overdue system event
	 */
	private SystemEvent deepSleepSystemEvent(final String name) {
		final SystemEvent systemEvent = new SystemEvent();
		systemEvent.setType(SystemEvent.SystemEventType.SE_DEEP_SLEEP_OVERDUE);
		// The time comes from the injected clock, the same time base the overdue comparison uses.
		systemEvent.setTime(m_clock.get());

		systemEvent.setSource(name);

		// Marks the event as maintenance-related so it can be queried later
		systemEvent.addParam("maintenance", "true");
		return systemEvent;
	}

}
