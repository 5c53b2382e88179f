package com.fennoza.server;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.Writer;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * A simple Writer that forwards each non-empty line written to it to the system logger.
 */
final class DerbyErrorLogWriter extends Writer {

    /**
     * Writes of 0 or 1 chars are dropped. Others are split on \n and trimmed, which also strips
     * \r, and blank lines are skipped.
     */
    @Override
    public final void write(final char[] cBuf, final int off, final int len) {
        if (len > 1) {
            Arrays.stream(new String(cBuf, off, len).split("\n"))
                    .map(String::trim)
                    .filter(StringUtils::isNoneEmpty)
                    .forEach(Slf4jLoggerManager.getSystemLogger()::info);
        }
    }

    @Override
    public final void flush() {}

    @Override
    public final void close() {}
}
