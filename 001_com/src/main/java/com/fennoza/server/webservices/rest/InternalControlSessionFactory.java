/*
 * Builds one InternalControlSession per injection as an HK2 factory, so REST resources can act
 * through the controller as the authenticated caller. provide combines the request's security
 * principal, the injected login, access control, policy and key services and the client's remote
 * address into a new session and opens it. If opening fails, the session is closed, a warning is
 * logged and null is supplied instead. dispose closes whatever session provide handed out,
 * skipping null.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.net.InetSocketAddress;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.hk2.api.Factory;

/**
 * The constructor only stores its injected collaborators; all session work happens in provide and
 * dispose.
 */
class InternalControlSessionFactory implements Factory<InternalControlSession>
{

    private final SecurityContext             context;
    private final Controller                  controller;
    private final PrincipalManagementProvider pmp;
    private final AccessControlProvider       acp;
    private final LoginManager                loginManager;
    private final PolicyManager               policyManager;
    private final PublicKeysDelegate          publicKeysDelegate;
    private final HttpServletRequest          request;

    public InternalControlSessionFactory(@Context SecurityContext securityContext,
                                         @Context Controller controller,
                                         @Context PrincipalManagementProvider pmp,
                                         @Context AccessControlProvider acp,
                                         @Context LoginManager loginManager,
                                         @Context PolicyManager policyManager,
                                         @Context PublicKeysDelegate publicKeysDelegate,
                                         @Context HttpServletRequest request)
    {
        context = securityContext;
        this.controller = controller;
        this.pmp = pmp;
        this.acp = acp;
        this.loginManager = loginManager;
        this.policyManager = policyManager;
        this.publicKeysDelegate = publicKeysDelegate;
        this.request = request;
    }

    @Override
    public InternalControlSession provide()
    {
        // When no servlet request is available, the session is created with a null address rather
        // than failing. Otherwise host and port come from the request's remote end.
        InetSocketAddress address = request != null ? new InetSocketAddress(request.getRemoteAddr(), request.getRemotePort()) : null;
        InternalControlSession controlSession = new InternalControlSession(loginManager,
                                                                           pmp,
                                                                           acp,
                                                                           controller,
                                                                           (RBACPrincipal)context.getUserPrincipal(),
                                                                           policyManager,
                                                                           publicKeysDelegate,
                                                                           address);
        try
        {
            // open must succeed before the session is handed out. Its failure is contained here
            // and turned into a null result rather than an exception.
            controlSession.open();
        }
        catch (Exception e)
        {
            // The session is closed before its reference is dropped, so a session whose open
            // failed partway is not left open.
            controlSession.close();
            controlSession = null;

            Slf4jLoggerManager.getSystemLogger().warn("Failed to create control session for web api.", e);
        }
        return controlSession;
    }

    @Override
    public void dispose(InternalControlSession controlSession)
    {
        // The null check matches provide, which supplies null when opening the session failed.
        if (controlSession != null)
        {
            controlSession.close();
        }
    }
}
