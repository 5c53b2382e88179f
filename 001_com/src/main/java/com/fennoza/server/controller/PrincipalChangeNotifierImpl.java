/*
 * Turns policy, encoder-configuration, encoder-principal and stream changes into SystemEvents and
 * delivers them to the client sessions of the principals they concern. Each on* method hands its
 * work to the injected executor, so callers return at once and the lookup and sending run on the
 * executor's threads. The matching do* method builds the event parameters and resolves target
 * principals through getPrincipalsForScope. Some do* methods keep only users holding
 * MONITOR_ENCODERS on the encoder. Each remaining principal is expanded into session names by
 * sessionNameProvider, and one EventWrapper per session goes to eventSender.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationType;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.streams.EVStream;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;

public class PrincipalChangeNotifierImpl implements PrincipalChangeNotifier
{
    private final PrincipalManagementProvider pmp;
    private final AccessControlProvider acp;
    /**
     * Receives one EventWrapper per target session.
     */
    private final Consumer<EventWrapper> eventSender;
    /**
     * Maps a principal to the names of its sessions; a principal with several sessions gets the
     * event on each.
     */
    private final Function<RBACPrincipal, Collection<String>> sessionNameProvider;
    /**
     * Runs every do* call, so the order of notifications from separate calls depends on how this
     * executor schedules tasks.
     */
    private final ExecutorService notificationExecutor;

    public PrincipalChangeNotifierImpl(PrincipalManagementProvider pmp, AccessControlProvider acp, Function<RBACPrincipal, Collection<String>> sessionNameProvider, Consumer<EventWrapper> eventSender, ExecutorService notificationExecutor)
    {
        this.pmp = pmp;
        this.acp = acp;
        this.eventSender = eventSender;
        this.sessionNameProvider = sessionNameProvider;
        this.notificationExecutor = notificationExecutor;
    }

    @Override
    public void onPolicyUpdate(PolicyType type, UUID affectedPrincipalUUID)
    {
        // Queued rather than run inline, so the policy update path is not blocked by principal
        // lookups or sending.
        notificationExecutor.execute(() -> doPolicyUpdate(type, affectedPrincipalUUID));
    }

    private void doPolicyUpdate(PolicyType type, UUID affectedPrincipalUUID)
    {
        // One SystemEvent instance is shared by every EventWrapper this call creates.
        SystemEvent event = new SystemEvent();
        event.setType(com.fennoza.protocol.xml.commands.SystemEvent.SystemEventType.SE_POLICY_CHANGE);

        Map<String, String> params = new HashMap<>();
        params.put("policy_type", type.name());
        event.setParams(params);

        // The policy type decides which principal kinds are notified. For ENCODER_PASSWORD_POLICY
        // under a domain UUID, both users and encoders in that domain receive the event. A type
        // with no mapping yields no recipients.
        getPrincipalsForScope(affectedPrincipalUUID, getPrincipalTypesForPolicy(type)).stream()
                .map(sessionNameProvider::apply)
                .flatMap(Collection::stream)
                .forEach(sessionName -> eventSender.accept(new EventWrapper(event, sessionName, "")));
    }

    @Override
    public void onEncoderConfigUpdate(EncoderConfigurationType encoderConfigurationType, UUID configId, UUID affectedPrincipal)
    {
        notificationExecutor.execute(() -> doEncoderConfigUpdate(encoderConfigurationType, configId, affectedPrincipal));
    }

    private void doEncoderConfigUpdate(EncoderConfigurationType encoderConfigurationType, UUID configId, UUID affectedPrincipal)
    {
        SystemEvent event = new SystemEvent();
        event.setType(com.fennoza.protocol.xml.commands.SystemEvent.SystemEventType.SE_CONFIG_CHANGE);

        Map<String, String> params = new HashMap<>();
        params.put("config_type", encoderConfigurationType.name());
        params.put("config_id", configId.toString());
        event.setParams(params);

        // Only encoder principals reached from affectedPrincipal are notified. If
        // affectedPrincipal names a user, that user is still returned, because User resolves to
        // itself.
        getPrincipalsForScope(affectedPrincipal, Collections.singletonList(PrincipalType.Encoder)).stream()
                .map(sessionNameProvider::apply)
                .flatMap(Collection::stream)
                .forEach(sessionName -> eventSender.accept(new EventWrapper(event, sessionName, "")));
    }


    @Override
    public void onEncoderPrincipalChange(UUID encoderUUID, UUID affectedPrincipalUUID, ChangeType changeType)
    {
        notificationExecutor.execute(() -> doEncoderPrincipalChange(encoderUUID, affectedPrincipalUUID, changeType));
    }

    public void doEncoderPrincipalChange(UUID encoderUUID, UUID affectedPrincipalUUID, ChangeType changeType)
    {
        // With a domain UUID this yields every encoder in the domain; with an encoder UUID it
        // yields just that encoder.
        getPrincipalsForScope(encoderUUID, Collections.singletonList(PrincipalType.Encoder))
                .forEach(encoderPrincipal -> {
                    // The event is built inside the loop because its params name the current
                    // encoder.
                    SystemEvent event = new SystemEvent();
                    event.setType(com.fennoza.protocol.xml.commands.SystemEvent.SystemEventType.SE_PRINCIPAL_CHANGE);

                    Map<String, String> params = new HashMap<>();
                    params.put("principal_name", encoderPrincipal.getName());
                    params.put("principal_id", encoderPrincipal.getUuid().toString());
                    params.put("change_type", changeType.name());
                    event.setParams(params);

                    // The user set is resolved again for each encoder. A user is notified about an
                    // encoder only when it holds MONITOR_ENCODERS on that specific encoder.
                    getPrincipalsForScope(affectedPrincipalUUID, Collections.singletonList(PrincipalType.User)).stream()
                            .filter(affectedPrincipal -> acp.hasAllPermissions(affectedPrincipal, encoderPrincipal, PermissionType.MONITOR_ENCODERS))
                            .map(sessionNameProvider::apply)
                            .flatMap(Collection::stream)
                            .forEach(sessionName -> eventSender.accept(new EventWrapper(event, sessionName, "")));

                });
    }

    @Override
    public void onEncoderPrincipalChange(RBACPrincipal principal, ChangeType changeType)
    {
        notificationExecutor.execute(() -> doEncoderPrincipalChange(principal, changeType));
    }

    public void doEncoderPrincipalChange(RBACPrincipal principal, ChangeType changeType)
    {
        SystemEvent event = new SystemEvent();
        event.setType(com.fennoza.protocol.xml.commands.SystemEvent.SystemEventType.SE_PRINCIPAL_CHANGE);

        Map<String, String> params = new HashMap<>();
        params.put("principal_name", principal.getName());
        params.put("principal_id", principal.getUuid().toString());
        params.put("change_type", changeType.name());
        event.setParams(params);

        // Candidates are every user resolved from SYSTEM_UUID; the filter keeps those allowed to
        // monitor the changed principal.
        getPrincipalsForScope(RBACPrincipal.SYSTEM_UUID, Collections.singletonList(PrincipalType.User)).stream()
                .filter(affectedPrincipal -> acp.hasAllPermissions(affectedPrincipal, principal, PermissionType.MONITOR_ENCODERS))
                .map(sessionNameProvider::apply)
                .flatMap(Collection::stream)
                .forEach(sessionName -> eventSender.accept(new EventWrapper(event, sessionName, "")));

    }


    @Override
    public void onStreamChange(RBACPrincipal encoderPrincipal, EVStream stream,ChangeType changeType)
    {
        notificationExecutor.execute(() -> doStreamChange(encoderPrincipal, stream, changeType));
    }

    /**
     * Same audience rule as the principal-change path, with stream name and id added to the
     * params.
     */
    public void doStreamChange(RBACPrincipal encoderPrincipal, EVStream stream, ChangeType changeType)
    {
        SystemEvent event = new SystemEvent();
        event.setType(com.fennoza.protocol.xml.commands.SystemEvent.SystemEventType.SE_STREAM_CHANGE);

        Map<String, String> params = new HashMap<>();
        params.put("principal_name", encoderPrincipal.getName());
        params.put("principal_id", encoderPrincipal.getUuid().toString());
        params.put("stream_name", stream.getName());
        params.put("stream_id", stream.getStreamId().toString());
        params.put("change_type", changeType.name());
        event.setParams(params);

        // Users lacking MONITOR_ENCODERS on the stream's encoder never see the event.
        getPrincipalsForScope(RBACPrincipal.SYSTEM_UUID, Collections.singletonList(PrincipalType.User)).stream()
                .filter(affectedPrincipal -> acp.hasAllPermissions(affectedPrincipal, encoderPrincipal, PermissionType.MONITOR_ENCODERS))
                .map(sessionNameProvider::apply)
                .flatMap(Collection::stream)
                .forEach(sessionName -> eventSender.accept(new EventWrapper(event, sessionName, "")));
    }

    // Resolves a principal UUID to the principals it covers: itself for users/encoders,
    // or all principals of the given types within a domain or the whole system.
    private Collection<RBACPrincipal> getPrincipalsForScope(UUID principalUUID, Collection<PrincipalType> scope)
    {
        // An empty scope means no principal kind is wanted, so the lookup is skipped.
        if(scope.isEmpty()) return Collections.emptyList();

        // An unknown UUID gives an empty Optional, and orElse turns that into an empty list, so no
        // events are sent.
        return pmp.getPrincipal(principalUUID)
                .map(principal -> {
                    switch (principal.getType())
                    {
                        case User:
                        case Encoder:
                            // User and encoder principals return themselves whatever the scope
                            // holds. A user UUID with scope [Encoder] still yields that user.
                            return Collections.singletonList(principal);
                        case Domain:
                            return pmp.getAllPrincipalsInDomain(principal, scope);
                        case System:
                            return pmp.getAllPrincipals(scope);
                        default:
                            return null;
                    }
                }).orElse(Collections.emptyList());
    }

    /**
     * Maps each policy type to the principal kinds whose sessions must hear about a change to it.
     */
    private Collection<PrincipalType> getPrincipalTypesForPolicy(PolicyType policyType)
    {
        switch (policyType)
        {
            case CLIENT_SECURITY_POLICY:
                return Collections.singletonList(PrincipalType.User);
            case CLIENT_PASSWORD_POLICY:
                return Collections.singletonList(PrincipalType.User);
            case ENCODER_PASSWORD_POLICY:
                // Encoder password policy concerns both encoders and the users who manage them, so
                // both kinds are notified.
                return Arrays.asList(PrincipalType.User, PrincipalType.Encoder);
            case ENCODER_FIRMWARE_APPLICATION_POLICY:
                return Collections.singletonList(PrincipalType.User);
            case ENCODER_RECORDING_PROFILE_POLICY_HIGH:
                return Collections.singletonList(PrincipalType.Encoder);
            case ENCODER_RECORDING_PROFILE_POLICY_LOW:
                return Collections.singletonList(PrincipalType.Encoder);
            case ENCODER_ALARM_ARMING_POLICY:
                return Collections.singletonList(PrincipalType.Encoder);
        }

        // Any policy type not listed falls through to here. The empty result makes
        // getPrincipalsForScope return nothing, so no event is sent.
        return Collections.emptyList();
    }
}
