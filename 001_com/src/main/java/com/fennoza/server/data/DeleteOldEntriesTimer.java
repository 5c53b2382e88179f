/*
 * One-shot timer task that calls AppDataManager.deleteOldEntries only when a cluster server is set
 * and reports this node as the oldest; each pass uses a fresh instance.
 */
package com.fennoza.server.data;

import java.util.TimerTask;

class DeleteOldEntriesTimer extends TimerTask {
    final AppDataManager appDataManager;

    DeleteOldEntriesTimer(AppDataManager appDataManager) {
        super();
        this.appDataManager = appDataManager;
    }

    @Override
    public void run() {
        // Only the oldest node in the cluster deletes old entries
        if(this.appDataManager.clusterServer != null && this.appDataManager.clusterServer.isNodeTheOldest()) {
            this.appDataManager.deleteOldEntries();
        }

    }
}
