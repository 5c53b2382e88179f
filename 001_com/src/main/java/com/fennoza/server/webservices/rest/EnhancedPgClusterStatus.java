/*
 * Wraps a PgClusterStatus, copied through the superclass constructor, and adds a fipsSupported
 * flag that stays false until it is set.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.postgres.bean.cluster.PgClusterStatus;

public class EnhancedPgClusterStatus extends PgClusterStatus
{
    public EnhancedPgClusterStatus(PgClusterStatus pgClusterStatus)
    {
        super( pgClusterStatus );
    }

    private boolean fipsSupported;

    public boolean isFipsSupported()
    {
        return fipsSupported;
    }

    public void setFipsSupported( boolean fipsSupported )
    {
        this.fipsSupported = fipsSupported;
    }
}
