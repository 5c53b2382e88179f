/*
 * Adds a POST repair call to the reason endpoint it inherits: it stores a new internal IP, rehomes
 * the database and then schedules a server shutdown.
 */
package com.fennoza.server.webservices.rest.rescueconsole;

import com.fennoza.server.ConfigureDatabase;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.webservices.rest.util.ClusterUtil;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.concurrent.Semaphore;

import javax.inject.Named;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import lombok.SneakyThrows;

public class RescueConsoleResourceWithRepair extends RescueConsoleResource {

    @POST
    @Path("repair")
    @SneakyThrows
    public void repair(RepairChoices repairChoices, @Context @Named(RescueConsoleApplicationConfig.RESCUE_IN_PROGRESS_LOCK) Semaphore rescueInProgress) throws InterruptedException {
        try {
            // The permit is held across the configuration write and the database rehome, so any
            // other code taking a permit from the same injected semaphore waits for both.
            rescueInProgress.acquire();
            if (repairChoices.getInternalIp() != null) {
                Slf4jLoggerManager.getSystemLogger().info("Repairing config with internal IP {}", repairChoices.getInternalIp());
                Configuration.setProperty("internal_ip", repairChoices.getInternalIp());
                ConfigureDatabase.rehomeDatabase();
            }
        } finally {
            rescueInProgress.release();
            // Shutdown is scheduled even when no IP was supplied or the repair threw, so every
            // call ends with the server going down.
            ClusterUtil.scheduleShutdown(null);
        }
    }

}
