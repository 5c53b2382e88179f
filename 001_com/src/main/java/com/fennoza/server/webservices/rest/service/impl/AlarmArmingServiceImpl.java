/*
 * Answers when encoder alarms are armed or disarmed over a window of time for a given requester.
 * get reads the requester's effective alarm-arming policy, whose SCHEDULE and EXCEPTIONS elements
 * hold configuration UUIDs, and loads the weekly schedule and the dated exception list from the
 * encoder configuration repository. It then expands the weekly schedule into timed state changes
 * with populateResponseList and overlays whole-day exceptions with updateWithExceptions. Both
 * steps work on one SortedSet of response items, whose first item gives the state at startTime.
 * getAlarmsArmed calls get with a zero-length window and reads that first item.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepo;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepoException;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingExceptionItem;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingExceptionListConfiguration;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingScheduleConfiguration;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingScheduleItem;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingScheduleResponse;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingScheduleResponseItem;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.webservices.TimeZoneInfo;
import com.fennoza.server.webservices.TimeZones;
import com.fennoza.server.webservices.rest.service.AlarmArmingService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import javax.ws.rs.core.Context;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;

public class AlarmArmingServiceImpl implements AlarmArmingService {

    /** Array for looking up DayOfWeek from day number. AlarmArmingScheduleItem.getDay() starts at 1, but DayOfWeek enum doesn't; SUNDAY==1, MONDAY==2, etc. */
    private static final DayOfWeek[] DAY_OF_WEEK_LOOKUP = {
            DayOfWeek.SUNDAY,
            DayOfWeek.MONDAY,
            DayOfWeek.TUESDAY,
            DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY,
            DayOfWeek.FRIDAY,
            DayOfWeek.SATURDAY};

    final PolicyManager policyManager;
    /**
     * Holds the schedule and exception-list configuration beans that the policy elements refer to
     * by UUID.
     */
    final EncoderConfigurationRepo encoderConfigurationRepo;

    public AlarmArmingServiceImpl(@Context PolicyManager policyManager, @Context EncoderConfigurationRepo encoderConfigurationRepo) {
        this.policyManager = policyManager;
        this.encoderConfigurationRepo = encoderConfigurationRepo;
    }

    /**
     * Returns the armed/disarmed timeline from startTime for period minutes. Worked example:
     * startTime 1000 and period 30 give endTime 1000 + 30 * 60 = 2800, so schedule points up to
     * second 2800 are expanded. The schedule ID, exception list ID, timezone and period are echoed
     * back so the caller can tell which configurations produced the result.
     */
    @Override
    public AlarmArmingScheduleResponse get(RBACPrincipal requester, String timezone, long startTime, long period) throws PolicyManagerStorageException, EncoderConfigurationRepoException {
        // timezone should be an ID in the timezone resource. TODO add validation of timezone
        // TODO add validation of period
        // startTime is the "current time" time for the front end in SECONDS since epoch.
        // period is in MINUTES, we'll convert to seconds
        final long endTime = startTime + period * 60;
        // The policy is resolved for this requester, not globally.
        final Policy effectivePolicy = policyManager.getEffectivePolicy(PolicyType.ENCODER_ALARM_ARMING_POLICY, requester);
        final Map<String, PolicyElement> elements = effectivePolicy.getElements();
        // Get the scheduleID and exceptionID out of the policy and then pull the beans from the encoderConfigurationRepo.
        PolicyElement scheduleElement = elements.get("SCHEDULE");
        // Element values are turned into strings and must parse as UUIDs below; UUID.fromString
        // throws IllegalArgumentException otherwise, and that propagates out of get.
        final String scheduleId = scheduleElement.getValue().toString();

        PolicyElement exceptionListElement = elements.get("EXCEPTIONS");
        final String exceptionListId = exceptionListElement.getValue().toString();

        // Schedule items are expected in ascending day, hour, minute order, because
        // populateResponseList stops at the first item later than the start time.
        final List<AlarmArmingScheduleItem> schedule = encoderConfigurationRepo.getConfiguration(UUID.fromString(scheduleId), AlarmArmingScheduleConfiguration.class).getSchedule();
        final List<AlarmArmingExceptionItem> exceptions = encoderConfigurationRepo.getConfiguration(UUID.fromString(exceptionListId), AlarmArmingExceptionListConfiguration.class).getExceptions();
        SortedSet<AlarmArmingScheduleResponseItem> scheduleResponseItems = populateResponseList(timezone, startTime, endTime, schedule);

        // An empty schedule yields no items, so the window defaults to armed (true) from
        // startTime; exceptions can still override that default.
        if (scheduleResponseItems.isEmpty()) {
            scheduleResponseItems.add(new AlarmArmingScheduleResponseItem(startTime, true));
        }

        // Exceptions are applied after the weekly expansion so that a dated exception replaces
        // whatever the schedule gives for that day.
        updateWithExceptions(timezone, startTime, endTime, scheduleResponseItems, exceptions);

        final AlarmArmingScheduleResponse alarmArmingScheduleResponse = new AlarmArmingScheduleResponse();
        alarmArmingScheduleResponse.setTimezone(timezone);
        alarmArmingScheduleResponse.setPeriod(period);
        alarmArmingScheduleResponse.setScheduleId(scheduleId);
        alarmArmingScheduleResponse.setExceptionListId(exceptionListId);
        alarmArmingScheduleResponse.setSchedule(scheduleResponseItems);

        return alarmArmingScheduleResponse;
    }

    /**
     * Update the given response list so that it will return the appropriate values for the given exceptions list.
     * @param timezone The timezone that startTime and endTime are in.
     * @param startTime The Unix epoch time in seconds that represents the start point for an existing list that will be altered.
     * @param endTime The Unix epoch time in seconds that represents the end point for an existing list that will be altered.
     * @param scheduleResponseItems  An existing SortedSet that may require alterations if it has segments that overlap with elements in the exceptions list.
     * @param exceptions A list of AlarmArmingExceptionItems that... except certain days from the typical schedule of arm/safe states.
     */
    public static void updateWithExceptions(String timezone, long startTime, long endTime, SortedSet<AlarmArmingScheduleResponseItem> scheduleResponseItems, List<AlarmArmingExceptionItem> exceptions) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        simpleDateFormat.setLenient(false);

        // One calendar in the requested timezone is reused for every exception; each set call
        // overwrites its date and time fields.
        final GregorianCalendar calendar = new GregorianCalendar();
        // This lookup sits outside the per-exception try block, so anything it throws leaves the
        // method instead of being logged.
        final TimeZoneInfo timezoneInfo = TimeZones.getByID(timezone);
        calendar.setTimeZone(TimeZone.getTimeZone(timezoneInfo.getOlson()));

        for (final AlarmArmingExceptionItem exception : exceptions) {
            try {
                // Make calendar for Date associate with the exception item.
                final String[] ymdArray = exception.getDate().split("/");
                // Calendar months count from 0, hence the minus one; the time of day is set to
                // local midnight.
                calendar.set(Integer.parseInt(ymdArray[0]), Integer.parseInt(ymdArray[1]) - 1, Integer.parseInt(ymdArray[2]), 0, 0, 0);

                final ZonedDateTime exceptionStartZdt = calendar.toZonedDateTime();
                final long exceptionStartEpoch = exceptionStartZdt.toEpochSecond();
                // Adding one calendar day rather than 86400 seconds puts the end at the next local
                // midnight, so a day with a daylight saving change spans 23 or 25 hours.
                final long exceptionEndEpoch = exceptionStartZdt.plus(1, ChronoUnit.DAYS).toEpochSecond();
                // If the exception day lies entirely outside startTime..endTime then we can ignore this exception.
                if (exceptionStartEpoch > endTime || exceptionEndEpoch <= startTime) {
                    continue;
                }
                // The iterator visits items in the set's sorted order, and itr.remove lets items
                // be dropped during the scan without breaking it.
                final Iterator<AlarmArmingScheduleResponseItem> itr = scheduleResponseItems.iterator();

                // If the entries in the set have 1:1 correlation to the entries in the exception list then
                // this might cause a problem. In other words, if the entries in the date range specified by
                // the AlarmArmingExceptionItem exactly match the entries in the SortedSet then there is no
                // way for use to determine which state(s) came before or after the exception list.

                Boolean before = null;
                // before stays null when no item lies before the exception's day; after starts as
                // armed and ends as the state last in force at or before the day's end, which
                // resumes once the exception is over.
                boolean after = true;
                while (itr.hasNext()) {
                    AlarmArmingScheduleResponseItem nextItem = itr.next();
                    // An item earlier than the day sets both the state before it and, if no item
                    // falls inside the day, the state after it.
                    if (nextItem.getTime() < exceptionStartEpoch) {
                        before = nextItem.getState();
                        after = nextItem.getState();
                    } else if (nextItem.getTime() <= exceptionEndEpoch) {
                        // Items from the day's start up to and including its end are removed
                        // because the exception decides the whole span; an item exactly at the end
                        // is also dropped, and its state is carried into after.
                        after = nextItem.getState();
                        itr.remove();
                    } else {
                        // The set is sorted, so the first item past the day ends the scan.
                        break;
                    }
                }
                // Add item to beginning of day.
                if (before == null || before != exception.getState()) {
                    // A start item is added when nothing precedes the day or the preceding state
                    // differs; if before already equals the exception state, the change would be
                    // redundant. Its time is clamped to startTime when the day began earlier.
                    AlarmArmingScheduleResponseItem startItem = new AlarmArmingScheduleResponseItem();
                    // Sometimes the exception will have started before the "now" time we are getting the response for.
                    startItem.setTime(Math.max(exceptionStartZdt.toEpochSecond(), startTime));
                    startItem.setState(exception.getState());
                    scheduleResponseItems.add(startItem);
                }
                // Add item to end of day.
                if (exceptionEndEpoch < endTime && after != exception.getState()) {
                    // The closing item restores the carried-over state at the next local midnight,
                    // only when that midnight is before endTime and the state really changes.
                    // Worked example: items (0, true) and (100000, false), window 0 to 200000,
                    // exception day 86400 to 172800 with state true: before becomes true, (100000,
                    // false) is removed and after becomes false, no start item is added, and
                    // (172800, false) is added, giving (0, true), (172800, false).
                    AlarmArmingScheduleResponseItem endItem = new AlarmArmingScheduleResponseItem();
                    endItem.setTime(exceptionEndEpoch);
                    endItem.setState(after);
                    scheduleResponseItems.add(endItem);
                }
            } catch (Exception e) {
                // A failing exception is logged with the item and skipped; the loop goes on, and
                // changes made for earlier exceptions stay in the set.
                Slf4jLoggerManager.getSystemLogger().warn("Failed to process exception list: {}", exception, e);
            }
        }
    }

    /**
     * Builds the list of scheduled state changes between the start and end times from the weekly schedule.
     * Schedule points that fall on a non-existent local time are moved to the start of that hour.
     *
     * @param timezone The timezone the user is displaying the schedule with.
     * @param startTime The start time in Unix epoch seconds that the user would like to display the schedule from.
     * @param endTime The end time in Unix epoch seconds that the user would like to display the schedule until.
     * @param schedule The schedule configuration associated with the SCHEDULE policy element.
     * @return A SortedSet containing all changes in schedule state between the defined start and end times.
     */
    private SortedSet<AlarmArmingScheduleResponseItem> populateResponseList(String timezone, long startTime, long endTime, List<AlarmArmingScheduleItem> schedule) {
        // Stays empty when the schedule is empty; get then supplies the default armed item.
        SortedSet<AlarmArmingScheduleResponseItem> scheduleItems = new TreeSet<>();
        if (schedule.size() > 0) {

            final TimeZoneInfo tzi = TimeZones.getByID(timezone);

            final ZoneId zoneId = ZoneId.of(tzi.getOlson());
            // Seconds are dropped so that comparisons with schedule items work at minute
            // precision.
            final ZonedDateTime now = Instant.ofEpochSecond(startTime).atZone(zoneId).truncatedTo(ChronoUnit.MINUTES);
            // Get the day number for the normal schedule we are supposed to have around the time of the server's current time.
            ZonedDateTime weekStartTimestamp = now.truncatedTo(ChronoUnit.DAYS);
            // weekStartTimestamp begins at local midnight of the start day, not the start of the
            // week, and moves forward as items are placed. Worked example: a Wednesday start has
            // DayOfWeek value 3, so dayNum is 3 % 7 + 1 = 4.
            int dayNum = convertDayNumber(weekStartTimestamp);
            // i ends as the index of the first schedule item later than the start minute, or
            // schedule.size() when every item has passed.
            int i = 0;
            boolean b = true;
            // This loop should set the value of b to the "starting" value of scheduleItem.getState() and initialize
            // i for the following for loop.
            for (b = schedule.get(schedule.size() - 1).getState(); i < schedule.size(); i++) {
                // If state at i is for a time after the system's current time then save the value
                // of state at i - 1 to b in such a way that the scheduleItems.add(false) call can
                // properly prepend the schedule items list with the correct current armed status.
                AlarmArmingScheduleItem scheduleItem = schedule.get(i);
                // toIntExact throws ArithmeticException if a day, hour or minute does not fit an
                // int.
                int schedDayNum = Math.toIntExact(scheduleItem.getDay());
                int schedHour = Math.toIntExact(scheduleItem.getHour());
                int schedMinute = Math.toIntExact(scheduleItem.getMinute());
                // An item at the start's exact minute counts as already passed, so its state
                // becomes the current state instead of a future change.
                if (schedDayNum > dayNum ||
                        (schedDayNum == dayNum && (schedHour > now.getHour()
                                || (schedHour == now.getHour() && schedMinute > now.getMinute())))) {
                    break;
                }
                // b begins as the last item's state, which carries over from the end of the
                // previous week, and is replaced by each item already passed this week.
                b = scheduleItem.getState();
            }
            // Add an item to the beginning of the item set to reflect the current schedule state at the startTime.
            scheduleItems.add(new AlarmArmingScheduleResponseItem(startTime, b));
            // Loop through the points in our system-wide default schedule set and add them to the scheduleItems list as long
            // as they are in the range between the startTime and endTime, those are "now" and "now + period"
            for (int j = i; ; j++) {
                // Running past the last item wraps to the first one and moves the date to the next
                // Sunday, where the schedule's week begins; if every item had already passed, this
                // happens on the first pass.
                if (j > schedule.size() - 1) {
                    j = 0;
                    weekStartTimestamp = weekStartTimestamp.with(TemporalAdjusters.next(DayOfWeek.SUNDAY));
                }

                AlarmArmingScheduleItem scheduleItem = schedule.get(j);
                // Schedule days 1 to 7 map to Sunday through Saturday; a day outside that range
                // throws ArrayIndexOutOfBoundsException, which is not caught here.
                DayOfWeek dayOfWeek = DAY_OF_WEEK_LOOKUP[Math.toIntExact(scheduleItem.getDay() - 1)];
                int schedHour = Math.toIntExact(scheduleItem.getHour());
                int schedMinute = Math.toIntExact(scheduleItem.getMinute());
                // TemporalAdjusters.next moves strictly forward, so the date changes only when the
                // item's day differs from the current one.
                if (weekStartTimestamp.getDayOfWeek() != dayOfWeek) {
                    weekStartTimestamp = weekStartTimestamp.with(TemporalAdjusters.next(dayOfWeek));
                }

                ZonedDateTime curZonedDateTime = weekStartTimestamp.with(LocalTime.of(schedHour, schedMinute));
                // When the local time falls in a daylight saving gap, ZonedDateTime.with shifts it
                // forward, so the hour or minute differs; it is then set to minute 0 of the
                // shifted hour. Worked example: 02:30 in a one-hour gap becomes 03:30, then 03:00.
                if (curZonedDateTime.getHour() != schedHour || curZonedDateTime.getMinute() != schedMinute) {
                    curZonedDateTime = curZonedDateTime.withMinute(0);
                }
                // Items are reached in time order, so the first one past endTime ends the loop;
                // with a zero period nothing later than startTime is added.
                if (curZonedDateTime.toEpochSecond() > endTime) {
                    break;
                }
                AlarmArmingScheduleResponseItem item = new AlarmArmingScheduleResponseItem(curZonedDateTime.toEpochSecond(), schedule.get(j).getState());
                // Remove comes first because a TreeSet ignores add when an equal element is
                // already present; this lets the scheduled state replace an existing element that
                // compares equal, such as the startTime item.
                scheduleItems.remove(item);
                scheduleItems.add(item);
            }
        }
        return scheduleItems;
    }

    /**
     * Converts from java.time.DayOfWeek (Monday == 1) to the system used by AlarmArmingScheduleItem.getDay()
     * @param curZoneTime The ZonedDateTime to look up the day for.
     * @return The integer representation of the day.
     */
    private int convertDayNumber(ZonedDateTime curZoneTime) {
        // Sunday == 1
        return (curZoneTime.getDayOfWeek().getValue() % 7) + 1;
    }

    /**
     * Get the state of whether the user's alarms are currently armed to any extent.
     *
     * @param requester The principal to check the armed status for.
     * @param timeZone The timezone to initially base the query from.
     * @return True, if the current state is armed. False, if not.
     */
    @Override
    public boolean getAlarmsArmed(RBACPrincipal requester, String timeZone) {
        try {
            // A zero period makes endTime equal to startTime, so the set holds only the state at
            // the current second, with any exception covering today already applied to it.
            final AlarmArmingScheduleResponse currentSchedule = get(requester, timeZone, Instant.now().getEpochSecond(), 0);
            final SortedSet<AlarmArmingScheduleResponseItem> items = currentSchedule.getSchedule();
            // An empty set is treated as armed, the same as get's default.
            if (items.size() <= 0) {
                return true;
            }
            return items.first().getState();
        } catch (EncoderConfigurationRepoException | PolicyManagerException e) {
            // Failures from the policy manager or repository are logged and fall through to the
            // armed result below.
            Slf4jLoggerManager.getSystemLogger().warn("Exception getting alarms armed state for encoder.", e);
        }
        // If we failed to get here, just return true just in case the alarms are armed.
        return true;
    }
}
