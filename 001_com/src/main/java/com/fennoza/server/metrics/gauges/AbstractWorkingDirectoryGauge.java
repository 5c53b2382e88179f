/*
 * Keeps the JVM working directory, read from the user.dir property, for gauges that report on it;
 * the field stays null unless that path is an existing directory.
 */
package com.fennoza.server.metrics.gauges;

import com.codahale.metrics.Gauge;

import java.io.File;

abstract class AbstractWorkingDirectoryGauge implements Gauge<Long> {

    File workingDirectory;

    AbstractWorkingDirectoryGauge(){
        String currentDir = System.getProperty("user.dir");
        File directory = new File(currentDir);
        if(directory.exists() && directory.isDirectory()){
            workingDirectory = directory;
        }
    }
}
