package com.fennoza.server.web;

import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.webservices.rest.unlicensed.RestAPIConfig;

import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.glassfish.jersey.servlet.ServletContainer;

public class UnlicensedWebServer extends AbstractWebServer
{
    private final LicenceManager mLicenceManager;
    private final ClusterServer mClusterServer;
    private final ClusterNodeDAO mClusterNodeDAO;


    /**
     * The three collaborators are only stored here; they reach the REST layer when buildHandlers
     * runs.
     */
    public UnlicensedWebServer(LicenceManager licenceManager, ClusterServer licensedServer, ClusterNodeDAO clusterNodeDAO)
    {
        mLicenceManager = licenceManager;
        mClusterServer = licensedServer;
        mClusterNodeDAO = clusterNodeDAO;
    }

    @Override
    public ContextHandlerCollection buildHandlers()
    {
        ContextHandlerCollection contextHandlerCollection = new ContextHandlerCollection();
        addStaticHandlers(contextHandlerCollection);

        ServletContextHandler servletContextHandler = new ServletContextHandler();
        servletContextHandler.setBaseResource(Resource.newClassPathResource("unlicensed"));
        servletContextHandler.setContextPath("/");

        // Each buildHandlers call builds a fresh RestAPIConfig, and every one of them shares the
        // same three collaborators.
        RestAPIConfig restAPIConfig = new RestAPIConfig(mLicenceManager, mClusterServer, mClusterNodeDAO);
        servletContextHandler.addServlet(new ServletHolder(new ServletContainer(restAPIConfig)), "/rest/*");

        /* Default Servlet (always last), serves the static "unlicensed" resources */
        ServletHolder holderWebui = new ServletHolder("default", DefaultServlet.class);
        // Allows directory listings for folders without a welcome file.
        holderWebui.setInitParameter("dirAllowed","true");
        servletContextHandler.addServlet(holderWebui, "/");

        contextHandlerCollection.addHandler(servletContextHandler);

        return(contextHandlerCollection);
    }
}
