/*
 * Jetty error handler whose page body holds the status message, shown with the request URI, and
 * the stack traces only when showStacks is set.
 */
package com.fennoza.server.web;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.handler.ErrorHandler;
import java.io.IOException;

public class TviWebErrorHandler extends ErrorHandler
{

    @Override
    protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message, boolean showStacks) throws IOException
    {
        writeErrorPageMessage(request, writer, code, message, request.getRequestURI());
        if(showStacks)
        {
            writeErrorPageStacks(request, writer);
        }
    }
}
