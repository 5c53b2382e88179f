package com.fennoza.server.web;

import com.fennoza.server.webservices.rest.rescueconsole.RescueConsoleApplicationConfig;

import java.util.concurrent.Semaphore;

import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class RescueConsoleWebServer extends AbstractWebServer {
	private final ServletContextHandler dbHandler;
	private final ResourceConfig config;

	public RescueConsoleWebServer(boolean localConsole, Semaphore serviceLock) {
		dbHandler = new ServletContextHandler();

		// Either the local_only or the public subfolder of rescue_console becomes the base for the
		// default servlet.
		dbHandler.setBaseResource(Resource.newClassPathResource("rescue_console/" + (localConsole ? "local_only" : "public")));
		dbHandler.setContextPath("/");

		config = new RescueConsoleApplicationConfig(localConsole, serviceLock);
	}

	@Override
	public ContextHandlerCollection buildHandlers() {
		ContextHandlerCollection contexts = new ContextHandlerCollection();

		addStaticHandlers(contexts);

		// Rest services context
		ServletHolder restContainer = new ServletHolder(new ServletContainer(config));

		dbHandler.addServlet(restContainer, "/rest/*");

		// Static html handler
		ServletHolder staticHolder = new ServletHolder("default", DefaultServlet.class);
		// dirAllowed lets the default servlet list a directory's contents when no welcome file
		// exists.
		staticHolder.setInitParameter("dirAllowed", "true");

		dbHandler.addServlet(staticHolder, "/");
		// The collection sends /images, /css, /fonts and /js to their own contexts, and this root
		// context takes the remaining paths.
		contexts.addHandler(dbHandler);

		return contexts;
	}
}
