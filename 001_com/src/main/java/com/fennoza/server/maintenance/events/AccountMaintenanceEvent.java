package com.fennoza.server.maintenance.events;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.ControlData;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.EventObject;
import java.util.List;
import java.util.SortedSet;

/**
 * This event is triggered by the scheduler {@link AccountMaintenanceScheduler} with an interval configurable in the
 * server setting.
 *
 */
public class AccountMaintenanceEvent extends EventObject {

    private static final long serialVersionUID = 148180722627223689L;

    public AccountMaintenanceEvent(Object source) {
        super(source);
    }

    /**
     * This method is called by the thread meant to run the account maintenance. It records the latest control session
     * records as Last Seen entries and marks non-administrator accounts that have been idle too long as inactive.
     */
    private void doInactiveAccountsCheck(PrincipalManagementProvider prinMP, List<ControlData> controlSessions, UserSettingsDAO usersettingsDB) {
        // Get the inactivity limit, a value of zero means that the functionality has been disabled
        long maintInactiveLimit = AppDataManager.getInstance().getServerSettingsDB().getAccountInactivityLimit();
        // Only exactly zero turns the check off, and then the last-seen refresh below is skipped
        // as well.
        if (maintInactiveLimit == 0) {
            Slf4jLoggerManager.getSystemLogger().info("AccountMaintenance - doInactiveAccountsCheck - not set nothing to do");
            return;
        }

        // Check the current records to update the last seen of all accounts that were seen on the service
        // that don't appear in the current record (have timed out) pick up the last recorded entry
        for (ControlData controlRecord : controlSessions) {

            // A null record is skipped; only these five roles refresh last-seen.
            if (controlRecord != null && (controlRecord.role.equals("viewer") || controlRecord.role.equals("monitor")
                    || controlRecord.role.equals("manager") || controlRecord.role.equals("decoder") || controlRecord.role.equals("web_api"))) {

                // Each live session is stamped with the time of this run, not the session's own
                // time; a username with no principal is ignored.
                prinMP.getPrincipal(controlRecord.username)
                        .ifPresent(controlledPrincipal -> usersettingsDB.setLastSeenTime(controlledPrincipal.getUuid(), System.currentTimeMillis()));
            }
        }

        // Set the inactivity limit, do this by comparing the current time with the allowed maintMaxIdle
        long now = System.currentTimeMillis();
        // The multiplication is done in long because the limit is long. For example, a 30-day
        // limit gives 30 × 86,400,000 = 2,592,000,000 ms before now.
        long dblast = now - (maintInactiveLimit * (24 * 60 * 60 * 1000));

        // Get list of Account Principals that are not administrators
        SortedSet<RBACPrincipal> allPrincipals = prinMP.getAllPrincipals(PrincipalType.User);
        // Administrators are never marked inactive. This method only ever sets the flag and never
        // clears it.
        allPrincipals.stream()
                .filter(rbacPrincipal -> !rbacPrincipal.isAdministrator())
                .map(RBACPrincipal::getUuid)
                .forEach(principalUuid -> {

                    // Get the last seen time and if it is zero then the account has no link
                    // to the service
                    long lastSeen = usersettingsDB.getLastSeenTime(principalUuid);

                    // If lastSeen was zero then check to see if the user account was created recently. This is
                    // to avoid the issue where new accounts get marked as inactive.
                    if (lastSeen == 0) {
                        // Creation time stands in for last-seen so a new account gets the full
                        // limit. If both are zero, the account is skipped.
                        lastSeen = usersettingsDB.getCreationTime(principalUuid);
                    }

                    // Check last seen
                    if (lastSeen != 0) {

                        // Check if this account has been inactive (after creation) longer than the limit
                        if (lastSeen < dblast) {
                            // Set the account to inactive in the database
                            usersettingsDB.setAccountInactive(principalUuid, true);
                        }
                    }
                });
    }

    /**
     * Performs the account maintenance event as an asynchronous task
     *
     * @param appDB           The {@link AppDataManager} that is managing this controller.
     * @param controlSessions the list of control records that are persisting against the current controller instance.
     */
    public void runAccountMaintenance(AppDataManager appDB, PrincipalManagementProvider prinMP, List<ControlData> controlSessions) {
        // A new thread is started for each call and the caller returns at once, so the session
        // list is read later on that thread.
        new Thread(() -> {
            Slf4jLoggerManager.getSystemLogger().info(" Running Account Maintenance ");
            doInactiveAccountsCheck(prinMP, controlSessions, appDB.getUserSettingsDB());
        }).start();
    }
}
