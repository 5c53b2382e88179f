/*
 * Static helpers for REST handlers: one builds a CSV log file name, the other maps an RBAC
 * principal to its REST path segment.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RestUtils {
	/**
	 * Joins the configured server_name, the given server name and the two millisecond timestamps
	 * formatted in UTC. For example, server_name hq, serverName srv1 and from 0 give
	 * "hq_srv1(01/01/1970 00:00:00 UTC)-(" followed by the formatted to value and ").csv".
	 */
	static String buildCsvLogFileName(String serverName, long from, long to) {
        SimpleDateFormat _date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");
        _date.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuffer str = new StringBuffer();

        str.append(Configuration.getProperty("server_name"));
        str.append("_");
        str.append(serverName);
        str.append("(");
        str.append(_date.format(from));
        str.append(")-");

        str.append("(");
        str.append(_date.format(to));
        str.append(").csv");


        return str.toString();
    }
	
	public static String restPathElement(RBACPrincipal principal) {
        // An encoder named cam1 maps to /encoders/cam1. Types other than domain, group, user and
        // encoder are logged as a warning and map to an empty string.
        switch (principal.getType()) {
            case Domain:
                return "/domains/" + principal.getName();
            case Group:
                return "/groups/" + principal.getName();
            case User:
                return "/users/" + principal.getName();
            case Encoder:
                return "/encoders/" + principal.getName();
            default:
                Slf4jLoggerManager.getSystemLogger().warn("Unknown REST path for " + principal.getType());
                return "";
        }
    }
}
