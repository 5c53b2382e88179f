/*
 * Enforces role-based permissions on control-session messages and events. Each handleFilter turns
 * the wire command name into a class name in the commands or events package and looks up the
 * PermissionRequired entries registered for that class. It builds the required permission types
 * with the matching PermissionBuilder and passes them to check, along with the target principal
 * name that getTarget resolves. check allows the request only when the target principal is found
 * and the caller holds every permission on it; otherwise it writes an audit record and throws.
 * Parse, class-lookup, target and builder failures are all rethrown as PermissionException, so any
 * failure denies the request.
 */
package com.fennoza.server.controller.filter;

import com.fennoza.protocol.domain.ArchiveBookmarkInfo;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionBuilder;
import com.fennoza.protocol.security.access_control.PermissionBuilderException;
import com.fennoza.protocol.security.access_control.PermissionException;
import com.fennoza.protocol.security.access_control.PermissionLookup;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.commands.AddArchiveBookmark;
import com.fennoza.protocol.xml.commands.AddCameraPresetInfo;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.DeleteArchiveBookmark;
import com.fennoza.protocol.xml.commands.GetArchiveBookmarks;
import com.fennoza.protocol.xml.commands.GetStream;
import com.fennoza.protocol.xml.data.CameraPresetData;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.controller.NoTargetException;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.TviRequestMetaData;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;

import lombok.SneakyThrows;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import com.fennoza.server.webservices.rest.service.StreamException;

public class PermissionFilter extends ControlSessionGenericMessageFilter {
    private final AccessControlProvider acp;
    private final PrincipalManagementProvider pmp;
    private final ControlLookup controlLookup;
    private final StreamLookup streamLookup;
    private final StreamService streamService;

    public PermissionFilter(AccessControlProvider acp, PrincipalManagementProvider pmp, ControlLookup controlLookup, StreamLookup streamLookup, StreamService streamService) {
        this.acp = acp;
        this.pmp = pmp;
        this.controlLookup = controlLookup;
        this.streamLookup = streamLookup;
        this.streamService = streamService;
    }

    @Override
    public void handleFilter(Message msg, ControlSession session) throws PermissionException {
        try {

            String commandName = msg.getCommandName();
            // A command name with no matching class in the commands package raises
            // ClassNotFoundException, which is rethrown below as a denial.
            Class clazz = Class.forName("com.fennoza.protocol.xml.commands." + XMLProcessor.convert2ClassName(commandName));
            // Classes with no registered permission entries pass with no check at all.
            if (clazz != null && PermissionLookup.PERMISSIONS_INFO.containsKey(clazz)) {
                List<PermissionRequired> permissions = PermissionLookup.PERMISSIONS_INFO.get(clazz);
                for (PermissionRequired pr : permissions) {
                    Class clazz2 = pr.builder();
                    PermissionBuilder pb = PermissionLookup.BUILDERS.get(clazz2);
                    // The command is created again for each PermissionRequired entry, and every
                    // entry must pass; the first failing check throws and ends the loop.
                    Command command = msg.createCommand();
                    // msg::getTo is used for the target only when getTarget has no special case
                    // for the command.
                    check(command, getTarget(command, msg::getTo), session, pb.build(command));
                }
            }
        } catch (ParseException e) {
            throw new PermissionException("Parse Exception", e);
        } catch (ClassNotFoundException e) {
            throw new PermissionException("Class Not Found", e);
        } catch (NoTargetException e) {
            throw new PermissionException("Target not found", e);
        } catch (PermissionBuilderException e) {
            throw new PermissionException("Parse Exception", e);
        }

    }

    @Override
    public void handleFilter(EventWrapper ew, ControlSession session) throws PermissionException {

        try {

            String commandName = ew.getCommandName();
            // Events are looked up in the events package, so an event name with no class there is
            // denied.
            Class clazz = Class.forName("com.fennoza.protocol.xml.events." + XMLProcessor.convert2ClassName(commandName));
            if (clazz != null && PermissionLookup.PERMISSIONS_INFO.containsKey(clazz)) {
                // The event is created once before the loop, and the builder derives the
                // permission types from the event. Target resolution and the audit record use
                // ew.getCommand() instead.
                ProtocolUnit event = ew.createEvent();
                List<PermissionRequired> permissions = PermissionLookup.PERMISSIONS_INFO.get(clazz);
                for (PermissionRequired permissionRequired : permissions) {

                    Class builderClass = permissionRequired.builder();

                    PermissionBuilder permissionBuilder = PermissionLookup.BUILDERS.get(builderClass);
                    Set<Permission.PermissionType> permissionType = permissionBuilder.build(event);
                    Command command = ew.getCommand();
                    check(command, getTarget(command, ew::getTo), session, permissionType);
                }
            }
        } catch (ParseException e) {
            throw new PermissionException("Parse Exception", e);
        } catch (ClassNotFoundException e) {
            throw new PermissionException("Class Not Found", e);
        } catch (NoTargetException e) {
            throw new PermissionException("Target not found", e);
        } catch (PermissionBuilderException e) {
            throw new PermissionException("Parse Exception", e);
        }

    }

    /**
     * Returns normally only when a target principal is found and acp grants the caller every
     * permission in the set. A null target, an unresolved session name, an unknown principal or
     * any missing permission leads to the audit record and the exception.
     */
    public void check(Command command, String target, ControlSession session, Set<Permission.PermissionType> permissions) throws PermissionException {
        RBACPrincipal caller = session.getPrincipal();
        Optional<RBACPrincipal> optTargetPrincipal = Optional.empty();
        if (target != null) {
            // The session name is first mapped to a principal name anywhere in the cluster and
            // then to a principal; if either step yields nothing, optTargetPrincipal stays empty.
            optTargetPrincipal = controlLookup.principalNameForSessionNameInCluster(target).flatMap(pmp::getPrincipal);
        }
        if (optTargetPrincipal.isPresent()) {
            if (acp.hasAllPermissions(caller, optTargetPrincipal.get(), permissions)) {
                return;
            }
        }
        // The audit entry is written before throwing, so every denial reaching this point is
        // recorded.
        ControlID cid = session.getControlID();
        AuditLog.log(AuditLogType.PERMISSION_DENIED,
                new PermissionDeniedMetaData(
                        caller.getName(),
                        new String[]{optTargetPrincipal.map(RBACPrincipal::getName).orElseGet(() -> {
                            if (target != null) {
                                return "UNKNOWN('" + target + "')";
                            } else {
                                return "UNKNOWN";
                            }
                        })},
                        permissions.stream().map(Permission.PermissionType::getTag).toArray(String[]::new),
                        new TviRequestMetaData(
                                command != null ? command.getCommandName() : "UNKNOWN",
                                cid != null ? cid.getMetaDataClientString() : "UNKNOWN",
                                cid != null ? ((InetSocketAddress) cid.getRemoteAddress()).getHostString() : "UNKNOWN")));
        // Callers see only this generic message; the permission details go to the audit log.
        throw new PermissionException("Not permitted.");
    }

    // Resolves the name of the principal the command acts on; any failure becomes a NoTargetException
    @SneakyThrows
    private String getTarget(Command command, Supplier<String> supplier) throws NoTargetException {
        try {
            if (command != null) {
                // get_stream resolves the stream across the cluster and returns the owner's name
                // directly, without passing it through resolveEncoderName.
                if (command.getCommandName().equals("get_stream")) {
                    StreamID sid = streamLookup.getStreamIDInCluster(((GetStream) command).getStreamName());
                    if (sid != null) {
                        return sid.getOwner().getName();
                    } else {
                        throw new NoTargetException("No target found for getstream");
                    }
                } else if (command.getCommandName().equals("add_archive_bookmark")) {
                    // Any null along this chain raises a NullPointerException, which the catch
                    // below turns into NoTargetException.
                    return resolveEncoderName(((AddArchiveBookmark) command).getBookmarkInfo().getEncoderName());
                } else if (command.getCommandName().equals("get_archive_bookmarks")) {
                    return resolveEncoderName(((GetArchiveBookmarks) command).getEncoderName());
                } else if (command.getCommandName().equals("delete_archive_bookmark")) {
                    ArchiveBookmarkInfo bookmarkInfo = ((DeleteArchiveBookmark) command).getBookmarkInfo();
                    if (bookmarkInfo != null && bookmarkInfo.getEncoderName() != null) {
                        String resolvedEncoderName = resolveEncoderName(bookmarkInfo.getEncoderName());
                        // Only delete_archive_bookmark also requires the resolved name to exist as
                        // a principal, and it returns that principal's own name.
                        return pmp.getPrincipal(resolvedEncoderName).map(RBACPrincipal::getName).orElseThrow(() -> new NoTargetException("No target found for delete_archive_bookmark"));
                    } else {
                        throw new NoTargetException("for delete_archive_bookmark");
                    }
                } else if (command.getCommandName().equals("add_camera_preset_info")) {
                    // The presets must all name one encoder. Two presets for "cam1" collapse into
                    // one set entry and pass, "cam1" plus "cam2" gives a size of 2 and fails, and
                    // a null or empty list gives a size of 0 and fails.
                    List<CameraPresetData> presets = ((AddCameraPresetInfo) command).getPresets();
                    Set<String> encoders = new HashSet<>();
                    if (presets != null) {
                        for (int i = 0; i < presets.size(); i++) {
                            CameraPresetData cameraPresetData = presets.get(i);
                            encoders.add(cameraPresetData.getEncoderName());
                        }
                    }
                    if (encoders.size() == 1) {
                        return resolveEncoderName(encoders.iterator().next());
                    } else {
                        throw new Exception("Attempt to add PTZ presets to multiple encoders at once.");
                    }
                }
            }
            // A null command, or any command without a case above, falls back to the supplier's
            // address, such as the message's or event's getTo.
            return resolveEncoderName(supplier.get());
        } catch (Exception e) {
            throw new NoTargetException();
        }
    }

    private String resolveEncoderName(String streamName) throws StreamException {
        // The stream service's encoder name is used when it has one; otherwise the given name is
        // returned unchanged.
        return streamService.encoderNameForStream(streamName).orElse(streamName);
    }

}
