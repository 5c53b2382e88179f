/*
 * JVM shutdown hook for Postgres. It stops the topology monitor, shuts the cluster down through
 * its monitor when one exists and otherwise stops it directly, then cleans up and halts with
 * status 0. On a cluster or config error, it prints the trace and returns without halting.
 */
package com.fennoza.server;

import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.utils.ShutdownFileThread;

class PgShutdownThread extends Thread
{
    @Override
    public void run()
    {

        try
        {
            if (BootstrapDatabase.PG_FLOCK_TOPOLOGY_MONITOR != null)
            {
                BootstrapDatabase.PG_FLOCK_TOPOLOGY_MONITOR.shutdown();
            }

            if (BootstrapDatabase.LOCAL_PG_CLUSTER_MONITOR != null)
            {
                BootstrapDatabase.LOCAL_PG_CLUSTER_MONITOR.gracefulShutdown();
            }
            else
            {
                PgFlockFactory.getLocalCluster().stop();
            }

            ShutdownFileThread.cleanup();

            // halt skips any remaining shutdown hooks, so it comes last.
            Runtime.getRuntime().halt(0);
        }
        catch (PgClusterProcessException | PgFlockConfigException e)
        {
            e.printStackTrace();
        }
    }
}
