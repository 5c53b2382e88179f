/*
 * A Jetty error handler that redirects 404 responses to a static manager page. For every other
 * status it does nothing, so no error body is written.
 */
package com.fennoza.server.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;

public class ManagerErrorHandler extends ErrorHandler {
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		switch (response.getStatus()) {
			case HttpStatus.NOT_FOUND_404:
				response.sendRedirect("/manager/404.html");
				break;
			default:
				break;
		}
	}
}
