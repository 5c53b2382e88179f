/*
 * Base for executors that send commands to an encoder through an InternalControlSession and turn
 * the reply into a Command. handleResponse is the shared reply check that every subclass passes
 * its reply through. getCommandVersion first queries the encoder's component info, packs its
 * firmware version into a single integer, and picks the protocol version that subclasses set on
 * their commands. withRetries is a separate static helper that repeats a producer, pausing longer
 * after each failure.
 */
package com.fennoza.server.webservices.commands;

import static com.fennoza.server.webservices.commands.CommandConstants.RESPONSE_TIMEOUT;
import static com.fennoza.server.webservices.commands.CommandConstants.V_201;
import static com.fennoza.server.webservices.commands.CommandConstants.V_300;

import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.webservices.rest.TVICommandException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import org.glassfish.jersey.internal.util.Producer;

public abstract class CommandExecutor {

    /**
     * Handle encoder response and extract returned encoder command based on the response.
     *
     * @param response encoder response
     * @return command that came in the response
     * @throws TVICommandException if <code>response</code> contains error or request timed out
     */
    protected Command handleResponse(Response response) {
        if (response != null && response.getError() == null) {
            try {
                return response.createCommand();
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Error creating command from response: " + response, e);
                // A reply that cannot be parsed is logged in full and reported with the generic
                // "unknown_error" code.
                throw new TVICommandException("unknown_error");
            }
        } else if (response != null) {
            Slf4jLoggerManager.getSystemLogger().warn("Error creating command from response: " + response.getError());
            throw new TVICommandException(response.getError());
        } else {
            // A null response means no reply arrived, and it gets its own exception from the
            // factory method.
            throw TVICommandException.noResponseFromTvi();
        }
    }

    public int getCommandVersion(final InternalControlSession session, final String encoderName) {
        // Each call costs a full ComponentInfo round trip before the caller's real command is
        // sent.
        final ComponentInfo encoderInfo = getEncoderComponentInfo(session, encoderName);
        final int version = getVersionFromString(encoderInfo.getFirmwareVersion());

        // Example: firmware "2.1.3" packs to 20103, which is below 30000 but at least 20005, so
        // the result is V_201; "1.9" packs to 10900, so the result is -200.
        int commandVersion = V_300;

        if (softwareVersionAtLeast(version, 3, 0, 0)) {
            commandVersion = V_300;
        } else if (softwareVersionAtLeast(version, 2, 0, 5)) {
            commandVersion = V_201;
        } else {
            // -200 marks firmware older than 2.0.5, and softwareVersionAtLeast treats an input of
            // -200 as never reaching any threshold.
            commandVersion = -200;
        }

        return commandVersion;
    }

    public boolean softwareVersionAtLeast(final int encoderSoftwareVersion,
                                          final int major,
                                          final int minor,
                                          final int build) {
        boolean ret = false;
        // The packing matches getVersionFromString, so each part must stay below 100; a minor of
        // 100 would spill into the major digit.
        final int softwareVersion = major * 10000 + minor * 100 + build;
        if (encoderSoftwareVersion != -200 && encoderSoftwareVersion >= softwareVersion) {
            ret = true;
        }

        return ret;
    }

    /**
     * Parts beyond the third are ignored and missing parts count as 0, so "3" gives 30000. A
     * non-numeric part, as in "3.0.0-rc", throws NumberFormatException, and a null version throws
     * NullPointerException.
     */
    private int getVersionFromString(final String version) {
        final String[] split = version.split("\\.");
        int[] intVersion = {0, 0, 0};
        for (int i = 0; i < split.length && i < 3; ++i) {
            intVersion[i] = Integer.parseInt(split[i]);
        }

        return intVersion[0] * 10000 + intVersion[1] * 100 + intVersion[2];
    }

    public ComponentInfo getEncoderComponentInfo(final InternalControlSession session, final String encoderName) {
        final ComponentInfo componentInfo = new ComponentInfo();
        // The component info request is always sent as version 201, because the encoder's version
        // is not yet known.
        componentInfo.setVersion(V_201);

        return (ComponentInfo) handleResponse(session.queueAndWaitOnResponse(componentInfo, encoderName,
                                                                             RESPONSE_TIMEOUT));
    }

    /**
     * Calls the producer at most retries times and returns the first result. The last failure is
     * rethrown to the caller. Between attempts it waits 100 ms, then 200 ms, then 300 ms, and so
     * on. If retries is 0 or less, the producer is never called and null is returned.
     */
    public static <T> T withRetries(final Producer<T> runnable, int retries) {
        T result = null;
        int retryDelay = 1;

        for (; retries > 0; retries--) {
            try {
                result = runnable.call();
                // On success, retries is set to 0 so that the loop ends after its decrement.
                retries = 0;
            } catch (Exception e) {
                if (retries == 1) {
                    throw e;
                }

                try {
                    Thread.sleep(retryDelay * 100);
                } catch (InterruptedException ignored) {
                }

                retryDelay++;
            }
        }

        return result;
    }
}
