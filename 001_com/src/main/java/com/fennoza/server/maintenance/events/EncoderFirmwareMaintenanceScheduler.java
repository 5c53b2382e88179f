package com.fennoza.server.maintenance.events;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.beans.TimeRange;
import com.fennoza.server.configuration.policy.beans.TimeRangeList;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.data.model.bean.PendingFirmwareUpdate;
import com.fennoza.server.data.model.dao.PendingFirmwareUpdatesDAO;
import com.fennoza.server.maintenance.events.EncoderFirmwareMaintenanceEvent.ApplyEncoderFirmwareMaintenanceEvent;
import com.fennoza.server.maintenance.events.EncoderFirmwareMaintenanceEvent.GeneralEncoderFirmwareMaintenanceEvent;
import com.fennoza.server.session.Session;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.events.TimerTaskManager;
import com.fennoza.utils.firmware.FirmwareStatus;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Responsible for scheduling and applying the relevant tasks for maintenance of encoder firmwares.
 */
public class EncoderFirmwareMaintenanceScheduler implements EventTimerTaskListener {
	private final Controller controller;
	private final PendingFirmwareUpdatesDAO pendingUpdates;
    private final TimerTaskManager ttm;
    private final PolicyManager policyManager;
    private final Random random;
    private final Clock clock;

    public EncoderFirmwareMaintenanceScheduler(TimerTaskManager ttm, Controller controller, PendingFirmwareUpdatesDAO pendingUpdates,
                                               PolicyManager policyManager, Clock clock) {
        this.ttm = ttm;
        this.controller = controller;
        this.pendingUpdates = pendingUpdates;
        this.policyManager = policyManager;
        this.random = new Random();
        this.clock = clock;
    }

    @Override
    public void addEvent(EventObject event) {
        // Events are routed by their source object, not by the event class. Any other source is
        // ignored, so this listener can share a timer with other events.
        Object sourceOfEvent = event.getSource();
        if (!(sourceOfEvent instanceof EncoderFirmwareMaintenanceEvent)) {
            return;
        }

        // This event is a general-evaluation
        if (sourceOfEvent instanceof GeneralEncoderFirmwareMaintenanceEvent) {
        	// Only encoders with a local control session are considered; pending updates for other
        	// encoders are left untouched.
        	Map<UUID,RBACPrincipal> localSessions = getLocalSessions();

        	// Pick all the current jobs that need scheduling
        	List<PendingFirmwareUpdate> toSchedule = getLocalNeedsScheduling(localSessions);

        	for (PendingFirmwareUpdate pendingFirmwareUpdate : toSchedule) {
        		// A negative delay leaves the update unscheduled, to be looked at again on the
        		// next general evaluation.
        		long delayInMillisUntilApply = canApplyUpdateNow(localSessions.get(pendingFirmwareUpdate.getEncoderId()));
        		if (delayInMillisUntilApply >= 0) { // Apply
        			apply(pendingFirmwareUpdate, delayInMillisUntilApply);
        		} // else: cannot apply just now
        	}
        } else
            if (sourceOfEvent instanceof ApplyEncoderFirmwareMaintenanceEvent) {
                ApplyEncoderFirmwareMaintenanceEvent specificUpdateEncounter = (ApplyEncoderFirmwareMaintenanceEvent) sourceOfEvent;

                PendingFirmwareUpdate pendingFirmwareUpdate = specificUpdateEncounter.getPendingFirmwareUpdate();
                // The record is checked again because it may have been applied or removed between
                // scheduling and firing.
                boolean stillNeedsUpdate = pendingUpdates.present(pendingFirmwareUpdate);

                if (stillNeedsUpdate) {
                    // Only FirmwareStatus.OK removes the pending record; any other status leaves
                    // it pending.
                    boolean upgraded = controller.updateFirmware(
                            pendingFirmwareUpdate.getEncoderId(),
                            pendingFirmwareUpdate.getVersion(),
                            7500,
                            r -> {return Boolean.TRUE;} // Maintenance update will target all encoders
                    ) == FirmwareStatus.OK;

                    if (upgraded) {
                        pendingUpdates.delete(pendingFirmwareUpdate);
                    }
                }
            }
    }

    public boolean updateNow(RBACPrincipal encoder) {
        // True only when now falls inside a range; a later window counts as false.
        return canApplyUpdateNow(encoder) == 0;
    }

    /**
     * Determines whether the given encoder is permitted to undergo a firmware update just now, if it is not, then we
     * will provide this method with a postponement time, expressed in milliseconds.
     *
     * @param encoder The encoder in question
     * @return < 0 : cannot update now, try again later instead
     *           0 : can update now
     *          >0 : in this many milliseconds, we can apply the firmware.
     */
    private long canApplyUpdateNow(RBACPrincipal encoder) {
        final long CANNOT = -1;

        try {
            // Minutes elapsed since Monday 00:00 of the current week
            long minutesNow = now()
                    .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                    .with(ChronoField.MINUTE_OF_DAY, 0)
                    .until(now(), ChronoUnit.MINUTES);

            // Range bounds are compared with minutes since Monday 00:00. For example, Wednesday
            // 10:30 is 2 × 1440 + 630 = 3510.
            List<TimeRange> ranges = getPeriodsForPrincipal(encoder);

            if (ranges.size() > 0) {
                // Sorting makes the first range found at or after now the nearest one this week.
                ranges.sort(TimeRange::compareTo);

                // If we can go now, just apply it
                TimeRange goNow = null;
                // Otherwise, we might get 1 or 0, or none (if so, keep trying until next Monday)
                TimeRange next = null;
                for (TimeRange range : ranges) {
                    // Both bounds are inclusive.
                    if (range.getStart() <= minutesNow && range.getEnd() >= minutesNow) {
                        goNow = range; // Within a range. Go now.
                        break;
                    } else
                        if (range.getStart() >= minutesNow) {
                            next = range;
                            break;
                        }
                }

                // We can go right now
                if (goNow != null) {
                    return 0L;
                }

                // We cannot go right now, so lets delay to a sensible period
                if (next != null) { // We can do it this cycle, after delaying a bit.
                    // Delay to a random point within the next range
                    int delayMinutes = random.nextInt(next.getEnd() - next.getStart());
                    // For example, with now = 3510 and a next range of 3600–3720, the offset is
                    // 0..119 plus 90, so the update lands between minutes 3600 and 3719.
                    return TimeUnit.MINUTES.toMillis(delayMinutes + next.getStart() - minutesNow);
                } else {
                    // We can do nothing else this week. Delay by i) the time until next monday; and then a random interval
                    // within the first allowance in the week.
                     next = ranges.get(0);
                     // TemporalAdjusters.next is strictly after today, so on a Monday this counts
                     // a full week ahead. For example, Saturday 12:00 gives 2160 minutes.
                     final long MINUTES_UNTIL_NEXT_MONDAY_0000 = now().until(now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).with(ChronoField.MINUTE_OF_DAY, 0), ChronoUnit.MINUTES);
                     int delayMinutes = random.nextInt(next.getEnd() - next.getStart());
                     return TimeUnit.MINUTES.toMillis(delayMinutes + next.getStart() + MINUTES_UNTIL_NEXT_MONDAY_0000);
                }
            } // else: no, return -1;
        } catch (PolicyManagerException pme) {
            // Returning -1 leaves the update for a retry on a later general evaluation.
            Slf4jLoggerManager.getSystemLogger().warn("Could not retrieve the firmware application policy for {}, will retry.", encoder.getName());
        }

        return CANNOT;
    }

    public void record(RBACPrincipal encoder, String firmwareVersion) {
        // The scheduled time stays null until apply sets it.
        PendingFirmwareUpdate update = new PendingFirmwareUpdate(encoder.getUuid(), firmwareVersion, null);
        pendingUpdates.updateOrInsert(update);
    }

    private LocalDateTime now() {
        return LocalDateTime.now(clock);
    }

    private List<TimeRange> getPeriodsForPrincipal(RBACPrincipal encoder) throws PolicyManagerException {
        return policyManager.getEffectivePolicyElement(PolicyType.ENCODER_FIRMWARE_APPLICATION_POLICY, 
                                                       encoder,
                                                       "timeranges", 
                                                       TimeRangeList.class).getPeriods();
    }

    private List<PendingFirmwareUpdate> getLocalNeedsScheduling(Map<UUID, RBACPrincipal> localSessions) {
        List<PendingFirmwareUpdate> toSchedule = pendingUpdates.needsScheduling();
        toSchedule = toSchedule.stream()
                .filter(pfu -> localSessions.get(pfu.getEncoderId()) != null) // Omit those not in our cluster
                .collect(Collectors.toList());
        return toSchedule;
    }

    private Map<UUID,RBACPrincipal> getLocalSessions() {
        // Map of the encoder principals from the local control sessions, keyed by their UUID
        return controller.getControlLookup().getLocalControlSessions().stream()
                .map(Session::getPrincipal)
                .filter(Objects::nonNull)
                .filter(rp -> rp.getType() == PrincipalType.Encoder)
                .collect(Collectors.toMap(RBACPrincipal::getUuid, rp -> rp, (v1, v2) -> v1));
    }

    private void apply(PendingFirmwareUpdate pendingFirmwareUpdate, long delayInMillisUntilApply) {
        // First: record the scheduling
        pendingFirmwareUpdate.setScheduled(Timestamp.from(Instant.now(clock).plus(delayInMillisUntilApply, ChronoUnit.MILLIS)));
        pendingUpdates.updateOrInsert(pendingFirmwareUpdate);

        // Next: assign a scheduled event to it
        ttm.scheduleEvent(this, new EventObject(new ApplyEncoderFirmwareMaintenanceEvent(pendingFirmwareUpdate)), delayInMillisUntilApply);
    }
}
