package com.fennoza.server.cams;

import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.server.cams.CamsComms.CAMSSEND_STATE;
import com.fennoza.utils.function.TriConsumer;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Bounded in-memory queue of commands that failed to reach CAMS. Each service() run re-sends up to
 * MAX_SEND of them, then schedules the next run.
 */
public class SystemEventRetryQueue {

	/**
	 * Check for failed ones every 30 seconds, and continue to retry every 30
	 * seconds.
	 */
	public static final long RETRY_CHECK_PERIOD = 30 * 1000;

	/**
	 * The max size for the retry queue.
	 */
	public static final int MAX_LENGTH = 1000;

	/**
	 * The number of calls we permit to be made in one service run.
	 */
	public static final int MAX_SEND = 50;

	private final ConcurrentLinkedQueue<Retry> m_queue;
	private final BiFunction<CAMSSEND_STATE, Integer, List<SystemEvent>> m_events_provider;
	private final TriConsumer<RestApiCommand, Long, String> m_command_consumer;
	private final ObjectMapper m_om;

	private final CamsScheduledExecutor m_executor;

	public SystemEventRetryQueue(TriConsumer<RestApiCommand, Long, String> command_consumer,
			BiFunction<CAMSSEND_STATE, Integer, List<SystemEvent>> events_provider, CamsScheduledExecutor executor) {
		m_queue = new ConcurrentLinkedQueue<>();
		m_om = new ObjectMapper().registerModule(new JsonOrgModule());
		m_command_consumer = command_consumer;
		m_events_provider = events_provider;
		m_executor = executor;
	}

	public void start() {
		getFails();
	}

	public void service() {

		// Stored failures are reloaded only when the queue is empty, so events still queued are
		// not fetched and queued twice.
		if (m_queue.size() == 0) {
			// Get any failing ones we may have missed
			getFails();
		}

		int i = 0;
		while (m_queue.size() > 0 && i < MAX_SEND) {
			Retry poll = m_queue.poll();
			m_command_consumer.accept(poll.command, poll.id, poll.principal_name);
			i++;
		}

		// Check again sooner if we sent our full allotment.
		long delay = RETRY_CHECK_PERIOD;
		// A full allotment of 50 suggests more are waiting, so the next run comes after 3 seconds
		// instead of 30.
		if (i == MAX_SEND) {
			delay = RETRY_CHECK_PERIOD / 10;
		}

		m_executor.schedule(this::service, delay, TimeUnit.MILLISECONDS);
	}

	public boolean add(RestApiCommand camsCommand, long id, String principal_name) {
		// Once 1000 entries are held, new ones are rejected and the caller gets false.
		if (m_queue.size() >= MAX_LENGTH)
			return false;

		return m_queue.add(new Retry(camsCommand, id, principal_name));
	}

	private void getFails() {
		Function<SystemEvent, Optional<RestApiCommand>> mapSystemEventToCamsCommand = this::createCamsCommand;
		// Loads at most 1000 failed events, matching MAX_LENGTH. The event source is used as the
		// principal name, and events that fail to serialise are skipped.
		m_events_provider.apply(CAMSSEND_STATE.FAIL, MAX_LENGTH).forEach(event -> {
			mapSystemEventToCamsCommand.apply(event)
					.ifPresent(command -> add(command, event.getID(), event.getSource()));
		});
	}

	private Optional<RestApiCommand> createCamsCommand(SystemEvent event) {
		RestApiCommand command = null;
		try {
			command = new RestApiCommand("/systemevent", "POST", m_om.writeValueAsString(event), "cams");
		} catch (JsonProcessingException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to create camscommand from SystemEvent", e);
		}
		// Empty when JSON serialisation failed, so that event is left out of the refill.
		return Optional.ofNullable(command);
	}

	/**
	 * A structure for holding a CamsCommand and ID. This representes a Command
	 * that failed to send to CAMS (e.g. offline).
	 *
	 */
	static class Retry {
		RestApiCommand command;
		long id;
		String principal_name;

		public Retry(RestApiCommand command, long id, String principal_name) {
			this.command = command;
			this.id = id;
			this.principal_name = principal_name;
		}
	}
}
