package com.fennoza.server.maintenance.events;

import com.fennoza.server.acme.AcmeCertificateRequest;
import com.fennoza.server.acme.AcmeClientService;
import com.fennoza.server.acme.AcmeException;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.events.TimerTaskManager;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.EventObject;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.shredzone.acme4j.Session;

/**
 * Timer listener that asks the ACME authority for a new certificate. It only does so when
 * auto-renewal is on, the certificate expires within a month, and no attempt was made in the last
 * day.
 */
public class SslMaintenanceScheduler implements EventTimerTaskListener {
    /**
     * 86,400,000 ms, used as the repeat period of the nightly event.
     */
    public static final long DAY_MILLIS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    /**
     * The same event object is passed for every schedule, because addEvent ignores its argument.
     */
    private static final EventObject EVENT_OBJECT = new EventObject(new Object());

    private final ServerSettingDAO serverSettingDAO;
    private final AcmeClientService acmeClientService;

    public SslMaintenanceScheduler(ServerSettingDAO serverSettingDAO, AcmeClientService acmeClientService){
        this.serverSettingDAO = serverSettingDAO;
        this.acmeClientService = acmeClientService;
    }

    /**
     * Schedule an SslMaintenanceScheduler instance first when certificate is due to expire and scheduled daily at configured hour.
     * @param listener The listener for maintenance events.
     * @param dao DAO for DB operations.
     */
    public static void schedule(EventTimerTaskListener listener, ServerSettingDAO dao) {
        try {
            ZonedDateTime now = ZonedDateTime.now();
            ZonedDateTime expiry = dao.getSslExpiry();

            TimerTaskManager instance = TimerTaskManagerFactory.instance();

            // If certificate is due to expire, schedule an event immediately.
            if (renewalRequired(now, expiry)) {
                // Fires at once, but addEvent still applies the auto-renew flag and the once-a-day
                // limit.
                instance.scheduleEvent(listener, EVENT_OBJECT, Date.from(now.toInstant()));
            }

            // Also schedule to process at the renewal hour every night, starting tomorrow.
            int sslRenewalHour = getSslRenewalHour();
            // With renewal hour 3, the first run is at 03:00 tomorrow, using the current zone
            // offset, and then repeats every DAY_MILLIS.
            instance.scheduleEvent(listener, EVENT_OBJECT, Date.from(LocalDate.now().plusDays(1).atStartOfDay().plusHours(sslRenewalHour)
                    .toInstant(now.getOffset())), DAY_MILLIS);

        } catch (SQLException e) {
            // If the expiry cannot be read, nothing is scheduled, not even the nightly run.
            e.printStackTrace();
        }
    }

    /**
     * Returns the configured hour in the range 0 to 23. A missing, non-numeric or out-of-range
     * value logs a warning and falls back to 0, which is midnight.
     */
    private static int getSslRenewalHour() {
        String renewalHour = Configuration.getProperty("ssl_renewal_hour");

        try {
            int hours;
            if ((hours = Integer.parseInt(renewalHour)) < 0 || hours > 23) {
                throw new NumberFormatException("Renewal hour must be an integer between 0 and 23 inclusive.");
            }

            return hours;
        } catch (NumberFormatException e){
            Slf4jLoggerManager.getSystemLogger().warn("Invalid value for renewal hour.", e);
            return 0;
        }
    }

    /**
     * A null expiry never requires renewal. An expiry 20 days away gives true, and one 40 days
     * away gives false.
     */
    private static boolean renewalRequired(ZonedDateTime now, ZonedDateTime expiry) {
        // Certificate is due to expire within a month from now.
        if (Objects.nonNull(expiry) && expiry.isBefore(now.plusMonths(1))) {
            return true;
        }

        return false;
    }

    @Override
    public void addEvent(EventObject eventObject) {
        // The renewal runs on its own thread, so the ACME round trip does not block the caller.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            try {
                // Only try getting certificate if user wants auto-renew
                if (serverSettingDAO.isSslAutoRenewal()) {
                    ZonedDateTime now = ZonedDateTime.now();
                    ZonedDateTime expiry = serverSettingDAO.getSslExpiry();
                    ZonedDateTime lastAttempt = serverSettingDAO.getLastSslRenewalAttempt();


                    // Even if certificate is due to expire, limit renewal to once a day so we don't keep resending to ACME.
                    if (renewalRequired(now, expiry) &&
                            (Objects.isNull(lastAttempt) || lastAttempt.isBefore(now.minusDays(1)))) {
                        Slf4jLoggerManager.getSystemLogger().info("Attempting SSL certificate renewal with ACME authority.");
                        // The attempt time and count are stored before the request, so a failing
                        // request still counts toward the once-a-day limit.
                        serverSettingDAO.setLastSslRenewalAttempt(now);

                        serverSettingDAO.incrementNumberOfSslRenewalAttempts();

                        // A new session is opened for each attempt against the Let's Encrypt
                        // production directory.
                        acmeClientService.getCertificate(new AcmeCertificateRequest(serverSettingDAO.getSslDomain(),
                                serverSettingDAO.getSslEmail()), new Session("acme://letsencrypt.org"));
                        Slf4jLoggerManager.getSystemLogger().info("SSL Certificate renewal succeeded");
                        return;
                    }
                }

            } catch (AcmeException e) {
                // Failures are only logged, and the recorded attempt time stays in place.
                Slf4jLoggerManager.getSystemLogger().error("Error obtaining certificate.", e);
            } catch (SQLException e) {
                Slf4jLoggerManager.getSystemLogger().error("Error getting renewal details.", e);
            }
        });
        // Let the worker thread end once the task is done.
        service.shutdown();
    }
}
