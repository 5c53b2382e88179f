package com.fennoza.server.web;

import com.fennoza.server.RBACConverter;
import com.fennoza.server.webservices.rest.wizard.WizardApplicationConfig;

import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.glassfish.jersey.servlet.ServletContainer;

public class WizardWebServer extends AbstractWebServer
{
    /**
     * Name of the classpath folder that holds the wizard's static files.
     */
    private static final String WIZARD_LOC = "wizard";
    private RBACConverter rbacConverter;

    public WizardWebServer(RBACConverter rbacConverter)
    {
        this.rbacConverter = rbacConverter;
    }

    @Override
    public ContextHandlerCollection buildHandlers()
    {
        ContextHandlerCollection contextHandlerCollection = new ContextHandlerCollection();
        addStaticHandlers(contextHandlerCollection);

        ServletContextHandler servletContextHandler = new ServletContextHandler();
        servletContextHandler.setBaseResource(Resource.newClassPathResource(WIZARD_LOC));
        servletContextHandler.setContextPath("/");

        // REST services exposed by the wizard
        WizardApplicationConfig wizardApplicationConfig = new WizardApplicationConfig(getServer(), rbacConverter);
        // getServer() is read here, when the handlers are built, not in the constructor.
        servletContextHandler.addServlet(new ServletHolder(new ServletContainer(wizardApplicationConfig)), "/rest/*");

        // Default servlet (always last)
        ServletHolder holderWebui = new ServletHolder("default", DefaultServlet.class);
        // Directory listings are allowed for folders that lack a welcome file.
        holderWebui.setInitParameter("dirAllowed","true");
        servletContextHandler.addServlet(holderWebui, "/");

        contextHandlerCollection.addHandler(servletContextHandler);

        return(contextHandlerCollection);
    }
}
