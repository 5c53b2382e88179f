/*
 * Reports the usable bytes on the working directory's file system, or 0 when no valid working
 * directory was found.
 */
package com.fennoza.server.metrics.gauges;

public class UsableDiskSpaceGaugeAbstract extends AbstractWorkingDirectoryGauge {

    @Override
    public Long getValue() {
        if(workingDirectory == null){
            return 0L;
        }
        return workingDirectory.getUsableSpace();
    }
}
