/*
 * Builds the Jetty handler tree for the standalone database web server. The inherited static
 * handlers go in first, then one root context whose files come from the "database" classpath
 * folder. Inside that context, paths under /rest/ go to a Jersey container built from
 * StandaloneDatabaseApplicationConfig, and every other path goes to Jetty's DefaultServlet.
 */
package com.fennoza.server.web;

import com.fennoza.server.webservices.rest.standalone.database.StandaloneDatabaseApplicationConfig;

import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.glassfish.jersey.servlet.ServletContainer;

public class StandaloneDatabaseWebServer extends AbstractWebServer
{
    @Override
    public ContextHandlerCollection buildHandlers()
    {
        ContextHandlerCollection contextHandlerCollection = new ContextHandlerCollection();
        addStaticHandlers(contextHandlerCollection);

        ServletContextHandler servletContextHandler = new ServletContextHandler();
        servletContextHandler.setBaseResource(Resource.newClassPathResource("database"));
        servletContextHandler.setContextPath("/");

        StandaloneDatabaseApplicationConfig standaloneDatabaseApplicationConfig = new StandaloneDatabaseApplicationConfig();
        servletContextHandler.addServlet(new ServletHolder(new ServletContainer(standaloneDatabaseApplicationConfig)), "/rest/*");

        /* Default Servlet (always last), serves the static "database" resources */
        ServletHolder holderWebui = new ServletHolder("default", DefaultServlet.class);
        // With dirAllowed true, DefaultServlet returns a listing for a directory that has no
        // welcome file instead of refusing it.
        holderWebui.setInitParameter("dirAllowed","true");
        servletContextHandler.addServlet(holderWebui, "/");

        contextHandlerCollection.addHandler(servletContextHandler);

        return(contextHandlerCollection);
    }
}
