/*
 * Exposes JSON endpoints under messaging for reading and replacing four groups of messaging
 * settings: SMS, push, webhook and mail. Each group is a GET/PUT pair on its own sub-path. Every
 * endpoint requires EDIT_SERVER_SETTINGS against the system target, and every call is handed
 * straight to the injected MessagingConfigService, which holds the stored settings. The resource
 * keeps no state beyond that service reference and is created per request.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.data.model.beans.BasicMessagingConfig;
import com.fennoza.server.data.model.beans.MailConfig;
import com.fennoza.server.data.model.beans.SmsConfig;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.MessagingConfigService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
@Path("messaging")
public class MessagingResource {
    
    /**
     * Service that owns the stored settings; it is set once by the constructor and shared by every
     * endpoint of this request-scoped instance.
     */
    private MessagingConfigService messagingConfigService;
    
    @Inject
    public MessagingResource(@Context MessagingConfigService messagingConfigService) {
        this.messagingConfigService = messagingConfigService;
    }
    
    /**
     * Returns the SMS settings exactly as the service supplies them.
     */
    @GET
    @Path("/sms")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value=PermissionType.EDIT_SERVER_SETTINGS, targetType=TargetType.SYSTEM)
    public SmsConfig getCardboardFishConfig() {
        return this.messagingConfigService.getSmsConfig();
    }
    
    /**
     * Replaces the SMS settings with the deserialised body. No checks happen here, and the void
     * return gives a success response with no body.
     */
    @PUT
    @Path("/sms")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value=PermissionType.EDIT_SERVER_SETTINGS, targetType=TargetType.SYSTEM)
    public void updateCardboardFishConfig(SmsConfig smsConfig) {
        this.messagingConfigService.setSmsConfig(smsConfig);
    }
    

    @GET
    @Path("/push")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value=PermissionType.EDIT_SERVER_SETTINGS, targetType=TargetType.SYSTEM)
    public BasicMessagingConfig getPushConfig() {
        return this.messagingConfigService.getPushConfig();
    }
    
    /**
     * Push and webhook settings share the BasicMessagingConfig type but go to separate service
     * setters.
     */
    @PUT
    @Path("/push")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value=PermissionType.EDIT_SERVER_SETTINGS, targetType=TargetType.SYSTEM)
    public void updatePushConfig(BasicMessagingConfig pushConfig) {
        this.messagingConfigService.setPushConfig(pushConfig);
    }
    
    @GET
    @Path("/webhook")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value=PermissionType.EDIT_SERVER_SETTINGS, targetType=TargetType.SYSTEM)
    public BasicMessagingConfig getWebhookConfig() {
        return this.messagingConfigService.getWebHookConfig();
    }
    
    @PUT
    @Path("/webhook")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value=PermissionType.EDIT_SERVER_SETTINGS, targetType=TargetType.SYSTEM)
    public void updateWebhook(BasicMessagingConfig pushConfig) {
        this.messagingConfigService.setWebHookConfig(pushConfig);
    }
    
    @GET
    @Path("/mail")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value=PermissionType.EDIT_SERVER_SETTINGS, targetType=TargetType.SYSTEM)
    public MailConfig getMailConfig() {
        return this.messagingConfigService.getMailConfig();
    }
    
    /**
     * Replaces the mail settings; like the other PUTs it returns no body.
     */
    @PUT
    @Path("/mail")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value=PermissionType.EDIT_SERVER_SETTINGS, targetType=TargetType.SYSTEM)
    public void updateMailConfig(MailConfig mailConfig) {
        this.messagingConfigService.setMailConfig(mailConfig);
    }

}
