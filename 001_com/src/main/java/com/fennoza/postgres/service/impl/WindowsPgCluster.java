/*
 * A PgCluster whose behaviour comes entirely from AbstractPgCluster. The constructor only forwards
 * the cluster config and metric registry to it.
 */
package com.fennoza.postgres.service.impl;

import com.codahale.metrics.MetricRegistry;
import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.service.PgCluster;

public class WindowsPgCluster extends AbstractPgCluster implements PgCluster {

    public WindowsPgCluster(PgClusterConfig config, MetricRegistry metricRegistry) {
        super(config, metricRegistry);
    }
    
}
