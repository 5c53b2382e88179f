/*
 * Builds a text dump of every live thread's stack, one block per thread: its header line, indented
 * frames and a blank line.
 */
package com.fennoza.utils.stack;

import java.util.Map;

/**
 *  Utility Class for get a thread dump like kill -3 would produce
 *
 */
public class ThreadDumpUtil {

    public static String getSystemStackTrace() {
        StringBuilder trace = new StringBuilder();
        // A single snapshot; the order in which threads are listed is not defined.
        Map<Thread, StackTraceElement[]> strackTrace = Thread.getAllStackTraces();
        for(Thread thread : strackTrace.keySet()) {
            StackTraceElement[] elements = strackTrace.get(thread);
            trace.append("  THREAD -> ");
            trace.append(thread);
            trace.append("\n");
            for (StackTraceElement e : elements) {
                trace.append("    ");
                trace.append(e);
                trace.append("\n");
            }
            trace.append("\n");
        }
        return trace.toString();
    }
}
