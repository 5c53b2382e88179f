/*
 * Coordinates shutdown through one file in the current working directory, so only processes that
 * share that directory see each other. The constructor stores the exit function for its own thread
 * and also in a static slot. That slot lets triggerShutdown end this process directly after
 * writing the file. cleanup removes an old request, which a newly started monitor would otherwise
 * act on within a second.
 */
package com.fennoza.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.IntConsumer;

/**
 * Shuts the server down when a shutdown request file appears in the working directory. Any
 * process started from the same directory (for example with -shutdown) asks every running one to
 * stop by writing the file with the exit status; each monitor then exits with that status.
 */
public class ShutdownFileThread extends Thread
{
    static final File SHUTDOWN_FILE = new File("shutdown.request");
    /**
     * The file is checked once per second, so other processes stop up to a second after the
     * request.
     */
    private static final long POLL_INTERVAL_MS = 1000;

    private final IntConsumer m_exit_function;
    /** The exit function of the monitor running in this process, if any. */
    private static volatile IntConsumer s_exit_function = null;

    /**
     * @param exitFunction called with the requested exit status, normally System::exit
     */
    public ShutdownFileThread(IntConsumer exitFunction)
    {
        super("ShutdownFileThread");
        m_exit_function = exitFunction;
        s_exit_function = exitFunction;
        // Must not keep the JVM alive on its own
        setDaemon(true);
    }

    /**
     * Requests a shutdown of every monitored process. This process, when it has a monitor, exits at
     * once with the given status; the others exit when their monitor sees the file.
     */
    public static void triggerShutdown(int exitStatus) throws IOException
    {
        // The file is written before this process exits, so other processes still see the request.
        Files.write(SHUTDOWN_FILE.toPath(), Integer.toString(exitStatus).getBytes(StandardCharsets.US_ASCII));
        IntConsumer exit = s_exit_function;
        if (exit != null)
            exit.accept(exitStatus);
    }

    /**
     * Removes a request left behind, so it cannot stop a process started later.
     */
    public static void cleanup()
    {
        try
        {
            Files.deleteIfExists(SHUTDOWN_FILE.toPath());
        }
        catch (IOException e)
        {
            // A request that cannot be removed is read again by the next start
        }
    }

    @Override
    public void run()
    {
        while (!isInterrupted())
        {
            if (SHUTDOWN_FILE.exists())
            {
                // The monitor acts once and then ends. It does not delete the file, which leaves
                // the request for other processes.
                m_exit_function.accept(readStatus());
                return;
            }
            try
            {
                Thread.sleep(POLL_INTERVAL_MS);
            }
            catch (InterruptedException e)
            {
                // Interrupting the thread ends monitoring without exiting.
                return;
            }
        }
    }

    private static int readStatus()
    {
        try
        {
            // "3" and "3\n" both read as status 3.
            return Integer.parseInt(new String(Files.readAllBytes(SHUTDOWN_FILE.toPath()), StandardCharsets.US_ASCII).trim());
        }
        catch (IOException | NumberFormatException e)
        {
            // Seen before the writer finished, or unreadable: a plain shutdown
            return 0;
        }
    }
}
