/*
 * Overrides logback's openFile so the rolling appender writes through a buffered
 * NonLockingFileOutputStream rather than the default file stream.
 */
package com.fennoza.utils.logger;

import ch.qos.logback.core.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * A logback rolling file appender that opens its file through {@link NonLockingFileOutputStream}, so the
 * file is not held locked (on Windows a FileOutputStream would stop other programs from reading
 * or moving it).
 * Each rollover reopens the file the same way.
 */
public class NonLockingRollingFileAppender<E> extends ch.qos.logback.core.rolling.RollingFileAppender<E>
{
    @Override
    public void openFile(String file_name) throws IOException
    {
        // Holds the appender's lock so no event can be written while the output stream is swapped,
        // whether on the first open or after a rollover.
        lock.lock();
        try
        {
            File file = new File(file_name);
            // A failure to create the parent directories is only reported, and the file is opened
            // anyway.
            if (!FileUtil.createMissingParentDirectories(file))
            {
                addError("Failed to create parent directories for [" + file.getAbsolutePath() + "]");
            }
            setOutputStream(new BufferedOutputStream(new NonLockingFileOutputStream(file, isAppend())));
        }
        finally
        {
            lock.unlock();
        }
    }
}
