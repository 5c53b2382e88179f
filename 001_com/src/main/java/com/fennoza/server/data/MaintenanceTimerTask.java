/*
 * Timer task that, on each firing, reads the owning DBMaintenanceTask's maintainables array and
 * hands each element in order to scheduleMaintenance, which handles its exceptions so later
 * elements still run.
 */
package com.fennoza.server.data;

import com.fennoza.utils.database.RequiresMaintenance;

import java.util.TimerTask;

class MaintenanceTimerTask extends TimerTask {
    final DBMaintenanceTask dbMaintenanceTask;

    MaintenanceTimerTask(DBMaintenanceTask dbMaintenanceTask) {
        super();
        this.dbMaintenanceTask = dbMaintenanceTask;
    }

    @Override
    public void run() {
        RequiresMaintenance[] maintainables;
        int count = (maintainables = this.dbMaintenanceTask.m_maintainables).length;

        for(int index = 0; index < count; ++index) {
            RequiresMaintenance maintainable = maintainables[index];
            this.dbMaintenanceTask.scheduleMaintenance(maintainable);
        }

    }
}
