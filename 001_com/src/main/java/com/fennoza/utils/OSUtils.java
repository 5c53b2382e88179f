/*
 * Answers from JVM system properties only, so the results describe the running JVM.
 */
package com.fennoza.utils;

/**
 * Facts about the operating system and JVM the server runs on.
 */
public class OSUtils
{
    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * @return true on a 64-bit JVM
     */
    public static boolean is64Bit()
    {
        // This property gives the JVM's data model. When it is absent, an os.arch containing "64",
        // such as amd64, is used instead.
        String model = System.getProperty("sun.arch.data.model");
        if (model != null)
            return model.equals("64");
        return System.getProperty("os.arch", "").contains("64");
    }
}
