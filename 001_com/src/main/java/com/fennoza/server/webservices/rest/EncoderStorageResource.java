/*
 * Serves a REST resource for one encoder's recording storage: it reads the storage layout, saves
 * which disks or pools are enabled, and runs per-device archive actions. A GET builds an
 * EncoderStorage from three sources: the storage settings in the encoder's capabilities, a live
 * ArchiveInfo query, and the stored "storage_config" JSON array. It then picks one of three
 * layouts: disks grouped by pool type, disks matched to pools by device index or mount point, or a
 * flat disk list. A PUT turns the posted enablement into entries keyed by device index, mount
 * point or pool type, merges them into the stored array, and sends only that setting back as a
 * config diff. A POST checks MANAGE_RECORDING_STORAGE for the caller against the targeted encoder,
 * maps the action name to an archive command and waits for the encoder's reply.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.ArchiveInfo;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.EjectArchive;
import com.fennoza.protocol.xml.commands.EraseArchive;
import com.fennoza.protocol.xml.commands.InitArchive;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.commands.ArchiveInfoCommandExecutor;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.EncoderDiskInfo;
import com.fennoza.server.webservices.rest.model.EncoderStorage;
import com.fennoza.server.webservices.rest.model.EncoderStoragePool;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request scoped, so the injected security context, targeted principals and servlet request held
 * in the fields below all belong to the single request being served.
 */
@RequestScoped
public class EncoderStorageResource {
    /**
     * Supplies the encoder principal that perform checks the caller's permission against.
     */
    private final TargetedPrincipals targetedPrincipals;
    /**
     * Source of the calling user's principal, which perform casts to RBACPrincipal.
     */
    private final SecurityContext sc;
    /**
     * Queries the encoder for its current ArchiveInfo (disk count, types and devices) in
     * listStorage.
     */
    private final ArchiveInfoCommandExecutor aice;
    /**
     * Sends the merged storage_config diff to the encoder in setConfig.
     */
    private final EncoderConfigCommandExecutor encoderConfig;
    /**
     * Used only to attach request details to the audit record when perform denies an action.
     */
    private final HttpServletRequest request;
    /**
     * Resolved lazily in perform through get(); the "SYSTEM" qualifier selects which provider
     * binding is injected.
     */
    private final Provider<AccessControlProvider> acpProvider;

    public EncoderStorageResource(@Context TargetedPrincipals targetedPrincipals,
                                  @Context SecurityContext securityContext,
                                  @Context ArchiveInfoCommandExecutor archiveInfoCommandExecutor,
                                  @Context EncoderConfigCommandExecutor io,
                                  @Context HttpServletRequest request,
                                  @Context @Named("SYSTEM") Provider<AccessControlProvider> acpProvider) {
        this.targetedPrincipals = targetedPrincipals;
        this.sc = securityContext;
        this.aice = archiveInfoCommandExecutor;
        this.encoderConfig = io;
        this.request = request;
        this.acpProvider = acpProvider;
    }

    /**
     * Returns the storage view for the encoder named in the path; the three capability flags read
     * below decide which layout fills the response.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    public EncoderStorage listStorage(@PathParam("encoderName") String encoderId,
                                      @Context InternalControlSession cws,
                                      @Context EncoderSettings encoderSettings,
                                      @Context EncoderCapabilities encoderCapabilities) {
        try {
            final EncoderStorage resp = new EncoderStorage();

            // An empty Optional means the capabilities carry no storage settings; the response
            // then only reports that storage is not supported.
            final Optional<JSONObject> storageSettingsOptional = encoderCapabilities.getStorageSettings();

            // check if encoder supports storage configuration
            if (!storageSettingsOptional.isPresent()) {
                resp.setSupported(false);

                return resp;
            }

            final JSONObject storageSettings = storageSettingsOptional.get();
            
            // query encoder for storage capabilities
            final ArchiveInfo archiveInfo = aice.getArchiveInfo(cws, encoderId);

            // check if encoder responded
            if (archiveInfo == null) {
                // A null ArchiveInfo is taken as no answer from the encoder and reported as
                // NOT_FOUND with "no_response".
                throw RestErrorException.build(Response.Status.NOT_FOUND, "no_response");
            }

            // read current storage config from encoder for storage to take initial enablement states
            final String storageConfigFromEncoder = encoderSettings.getString("storage_config");

            // build storage config from string or instantiate an empty array
            final JSONArray storageConfig = new JSONArray(StringUtils.isBlank(
                    storageConfigFromEncoder) ? "[]" : storageConfigFromEncoder);

            // map_storage and supports_pools default to false, so capabilities that omit them fall
            // through to the flat disk list.
            final boolean doMountPoint = storageSettings.optBoolean("map_storage", false);
            final boolean doPooling = storageSettings.optBoolean("supports_pools", false);

            // storage settings can however change individual disk enablement
            // can be disabled via caps to use a different indicative config method on the frontend
            // or this value comes from user configurable settings
            resp.setEnableByPool(storageSettings.optBoolean("enable_by_pool", true) && doPooling);
            resp.setMappedStorage(doMountPoint);

            // check if encoder lists pools or if it lists every pool as 1 disk
            if (doPooling && !doMountPoint) {
                /*
                 * store as disk and also as pool
                 * add them to the pool
                 * enable base on storage disk enablement
                 * keep as disk array and additional pool map
                 */

                final JSONArray pools = storageSettings.optJSONArray("pools");

                // Pooled mode cannot work without pool definitions, so an absent or empty "pools"
                // array is a broken-capabilities 500 rather than an empty list.
                if (pools == null || pools.length() <= 0) {
                    throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "encoder_caps_broken",
                            Collections.singletonList("pools_missing"));
                }

                // The pool map must be built first because mapStorageByType drops each disk whose
                // type has no pool in it.
                final Map<String, EncoderStoragePool> poolMap = buildPoolMap(pools);
                final List<EncoderDiskInfo> disks = mapStorageByType(archiveInfo, poolMap);

                // apply initial enablement states
                for (EncoderStoragePool pool : poolMap.values()) {
                    // Pools that do not support enabling are always reported enabled; the others
                    // take their state from storage_config.
                    if (pool.getSupportsEnabling()) {
                        // A pool that supports enabling is reported disabled unless a stored entry
                        // matches it. The entry's "disk" field is compared to the pool's type,
                        // and the first match wins.
                        pool.setEnabled(false);

                        for (int i = 0; i < storageConfig.length(); i++) {
                            final JSONObject disk = storageConfig.getJSONObject(i);

                            // getString throws JSONException when a stored entry lacks "disk"; the
                            // outer catch turns that into a 500 carrying the exception message.
                            if (!pool.getType().equals(disk.getString("disk"))) {
                                continue;
                            }

                            // optBoolean yields false when the matching entry has no "enabled"
                            // field.
                            pool.setEnabled(disk.optBoolean("enabled"));

                            break;
                        }
                    } else {
                        // always enabled, non-configurable
                        // still report pool back, as it has actions associated to them
                        pool.setEnabled(true);
                    }
                }

                resp.setStoragePools(poolMap);
                resp.setDisks(disks);
            } else {
                // Both remaining layouts fill this one flat list; the mapped branch adds disks
                // pool by pool, in the order of the "pools" array.
                final List<EncoderDiskInfo> enableDisksWithPools = new LinkedList<>();

                if (doMountPoint) {
                    final JSONArray pools = storageSettings.optJSONArray("pools");

                    // Without a "pools" array in mapped mode, no disks are returned at all.
                    if (pools != null) {
                        for (EncoderStoragePool pool : mapStorageByMountPoint(archiveInfo, pools)) {
                            for (EncoderDiskInfo disk : pool.getDisks()) {
                                // Disks whose pool does not allow enabling keep the state
                                // EncoderDiskInfo gave them; they are still listed.
                                if (disk.isSupportsEnabling()) {
                                    // lookup disk from disk config
                                    for (int i = 0; i < storageConfig.length(); i++) {
                                        final JSONObject storageConfigEntry = storageConfig.getJSONObject(i);

                                        // getInt throws JSONException when a stored entry has no
                                        // "disk_index"; here the match is by device index, not by
                                        // mount point.
                                        if (storageConfigEntry.getInt("disk_index") != disk.getDeviceIndex()) {
                                            continue;
                                        }

                                        disk.setEnabled(storageConfigEntry.optBoolean("enabled"));
                                        break;
                                    }
                                }

                                // Disks are collected per pool, so the list follows pool order and
                                // omits disks that mapStorageByMountPoint could not place in any
                                // pool.
                                enableDisksWithPools.add(disk);
                            }
                        }
                    }
                } else {
                    // Flat mode lists every disk from ArchiveInfo, each with the shared "actions"
                    // object from the storage settings (null if absent).
                    for (int i = 0; i < archiveInfo.getNumDisks(); i++) {
                        final EncoderDiskInfo disk = new EncoderDiskInfo(archiveInfo, i,
                                storageSettings.optJSONObject("actions"));

                        enableDisksWithPools.add(disk);
                    }
                }

                resp.setDisks(enableDisksWithPools);
            }

            return resp;
        } catch (WebApplicationException e) {
            Slf4jLoggerManager.getSystemLogger().error("Error when listing storage devices for encoder", e);
            throw e;
        } catch (Exception e) {
            // Any other failure, such as malformed storage_config JSON, becomes a 500 whose error
            // text is the exception message.
            Slf4jLoggerManager.getSystemLogger().error("Error when listing storage devices for encoder", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Pairs each disk reported by ArchiveInfo with the pool whose type equals the disk's type; the
     * returned list keeps disk index order.
     */
    private List<EncoderDiskInfo> mapStorageByType(final ArchiveInfo info,
                                                   final Map<String, EncoderStoragePool> poolMap) {
        final List<EncoderDiskInfo> disks = new LinkedList<>();

        for (int i = 0; i < info.getNumDisks(); i++) {
            final String disk = info.getDiskType(i);
            final EncoderStoragePool pool = poolMap.get(disk);

            // A disk type missing from the capabilities is logged and skipped instead of failing
            // the request, so the list can hold fewer disks than getNumDisks.
            if (pool == null) {
                Slf4jLoggerManager.getSystemLogger().warn("No pool defined for disk type: {}", disk);

                continue;
            }

            // The disk takes its available actions from its pool rather than from the global
            // "actions" object used in flat mode.
            final EncoderDiskInfo encoderDiskInfo = new EncoderDiskInfo(info, i, pool.getActionList());

            disks.add(encoderDiskInfo);
        }

        return disks;
    }

    /**
     * Keys each pool by its type. Entries that are not JSON objects are skipped, and a later pool
     * with the same type replaces an earlier one in the HashMap.
     */
    private @NotNull Map<String, EncoderStoragePool> buildPoolMap(final JSONArray pools) {
        final Map<String, EncoderStoragePool> poolMap = new HashMap<>();

        for (int i = 0; i < pools.length(); i++) {
            final JSONObject poolProps = pools.optJSONObject(i);

            if (poolProps == null) {
                continue;
            }

            final EncoderStoragePool pool = new EncoderStoragePool(poolProps);

            poolMap.put(pool.getType(), pool);
        }

        return poolMap;
    }

    /**
     * Builds one EncoderStoragePool per capability entry and attaches each ArchiveInfo disk to one
     * of them. The returned list keeps capability order and includes pools that received no disks.
     */
    private List<EncoderStoragePool> mapStorageByMountPoint(final ArchiveInfo info, final JSONArray pools) {
        final List<EncoderStoragePool> availablePools = new LinkedList<>();

        // Two lookup maps point at the same pool objects as availablePools, so disks added through
        // either map show up in the returned list.
        final Map<String, EncoderStoragePool> poolsGroupedByMountPoint = new HashMap<>();

        final Map<Integer, EncoderStoragePool> poolsGroupedByDeviceIndex = new HashMap<>();

        for (int i = 0; i < pools.length(); i++) {
            final JSONObject poolProps = pools.optJSONObject(i);

            if (poolProps == null) {
                continue;
            }

            final EncoderStoragePool pool = new EncoderStoragePool(poolProps);

            availablePools.add(pool);

            // Pools with an empty mount point cannot be found by mount point; a repeated mount
            // point keeps the last pool.
            if (StringUtils.isNotEmpty(pool.getMountPoint())) {
                poolsGroupedByMountPoint.put(pool.getMountPoint(), pool);
            }

            // -1 is the absent marker, so a pool declaring device_index -1 is treated as having
            // none.
            final int deviceIndex = poolProps.optInt("device_index", -1);

            if (deviceIndex != -1) {
                poolsGroupedByDeviceIndex.put(deviceIndex, pool);
            }
        }

        // Device index wins over mount point: for disk 2, a pool with device_index 2 is used even
        // if another pool's mount point equals that disk's device.
        for (int i = 0; i < info.getNumDisks(); i++) {
            // first try finding pool associated with this disk by device index
            EncoderStoragePool pool = poolsGroupedByDeviceIndex.get(i);
            EncoderDiskInfo disk;

            if (pool == null) {
                // then try associating by mount point
                final String diskMountPoint = info.getDiskDevice(i);

                // The disk's device string from ArchiveInfo is compared directly with the pool's
                // mount_point text.
                pool = poolsGroupedByMountPoint.get(diskMountPoint);

                // Unmatched disks are logged at info level and left out of every pool, so they
                // never appear in the response.
                if (pool == null) {
                    Slf4jLoggerManager.getSystemLogger().info("No pool defined for disk device: {}",
                            diskMountPoint);

                    continue;
                }
            }

            // Besides the actions, the disk copies its pool's friendly name, enabling support and
            // type, so the GET response can show them per disk.
            disk = new EncoderDiskInfo(info, i, pool.getActionList(),
                    pool.getFriendlyName(), pool.getSupportsEnabling(), pool.getType());

            pool.getDisks().add(disk);
        }

        return availablePools;
    }

    /**
     * Saves disk or pool enablement for the encoder; the annotation ties the
     * MANAGE_RECORDING_STORAGE permission to the targeted encoder.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = Permission.PermissionType.MANAGE_RECORDING_STORAGE,
        targetType = TargetedPrincipals.TargetType.ENCODER)
    @Path("/")
    public Response setConfig(@PathParam("encoderName") String encoderName,
                              @Context InternalControlSession cws,
                              @Context EncoderCapabilities caps,
                              @Context EncoderSettings encoderSettings,
                              EncoderStorage toWrite) {
        try {
            // Each entry is keyed by device index text, mount point or pool type. In mapped mode
            // one JSONObject can sit under two keys, e.g. "2" and "/mnt/a".
            final Map<String, JSONObject> disksToUpdate = new HashMap<>();
            final JSONObject encoderStorageSettings;
            final JSONArray pools;

            // check if encoder is capable of storage management
            if (caps.getStorageSettings().isPresent() &&
                    (
                            (
                                    encoderStorageSettings = caps.getStorageSettings().get()
                            ).optBoolean("supports_pools", false) ||
                                    !encoderStorageSettings.optBoolean("enable_by_pool", true)
                    ) &&
                    (pools = caps.getStorageSettings().get().optJSONArray("pools")) != null) {
                // check disks or pools?
                if (encoderStorageSettings.optBoolean("map_storage", false)) {
                    // build temporary map based on disk indexes
                    final Map<Integer, Boolean> diskEnablementMap =
                            toWrite.getDisks()
                                   .stream()
                                   .collect(Collectors.toMap(EncoderDiskInfo::getDeviceIndex,
                                     EncoderDiskInfo::getEnabled));

                    // The capability pools, not the posted data, decide which entries are written;
                    // a pool the request omits is written as disabled through getOrDefault.
                    for (int i = 0; i < pools.length(); i++) {
                        final JSONObject pool = pools.getJSONObject(i);

                        // find disks that are supported for enabling
                        if (!pool.optBoolean("supports_enabling", false)) {
                            continue;
                        }

                        final JSONObject disk = new JSONObject();
                        // getInt throws JSONException for an enable-capable pool without
                        // device_index; that ends up as "invalid_parameter".
                        final int deviceIndex = pool.getInt("device_index");
                        final String mountPoint = pool.optString("mount_point");

                        disk.put("disk_index", deviceIndex);
                        disk.put("disk", mountPoint);
                        disk.put("enabled", diskEnablementMap.getOrDefault(deviceIndex, false));

                        disksToUpdate.put(Integer.toString(deviceIndex), disk);

                        // also key the entry by mount point
                        if (StringUtils.isNotEmpty(mountPoint)) {
                            disksToUpdate.put(mountPoint, disk);
                        }
                    }
                } else if (encoderStorageSettings.optBoolean("enable_by_pool", false)) {
                    // Posted pools are keyed by type; a repeated type makes toMap throw
                    // IllegalStateException.
                    final Map<String, Boolean> poolEnablementMap =
                            toWrite.getStoragePools()
                                   .values().stream()
                                   .collect(Collectors.toMap(EncoderStoragePool::getType, EncoderStoragePool::getEnabled));

                    for (int i = 0; i < pools.length(); i++) {
                        final JSONObject pool = pools.getJSONObject(i);

                        // find pools that are supported for enabling
                        if (!pool.optBoolean("supports_enabling", false)) {
                            continue;
                        }

                        final JSONObject disk = new JSONObject();
                        // Pool mode entries carry no disk_index, so they can only be matched to
                        // stored entries by type name.
                        final String poolType = pool.getString("type");

                        disk.put("disk", poolType);
                        disk.put("enabled", poolEnablementMap.getOrDefault(poolType, false));

                        // key the entry by pool type
                        disksToUpdate.put(poolType, disk);
                    }
                }
            }

            // check if we actually have values we want to update
            if (disksToUpdate.size() > 0) {
                // track which disks were already merged into the existing config
                final Set<String> processedDisks = new HashSet<>();

                // read the currently stored disk configuration
                final JSONArray storageConfig;
                // The stored array is read so the write keeps the entries this request does not
                // touch.
                final String existingStorageConfig = encoderSettings.get("storage_config");

                if (StringUtils.isNotEmpty(existingStorageConfig)) {
                    // initialize from existing configuration, as a mapping reference for update
                    storageConfig = new JSONArray(existingStorageConfig);
                } else {
                    // initialize empty configuration to be populated from updating ops
                    storageConfig = new JSONArray();
                }

                // The length is captured before the loop; entries appended later are not
                // revisited.
                final int storageConfigLength = storageConfig.length();

                // update existing
                for (int i = 0; i < storageConfigLength; i++) {
                    // fetch and lookup disk to update
                    final JSONObject diskToConfigure = storageConfig.getJSONObject(i);
                    // optString gives "" when "disk" is missing, which the empty checks below
                    // treat as no mount point.
                    final String diskMountPoint = diskToConfigure.optString("disk");
                    final int diskIndex = diskToConfigure.optInt("disk_index", -1);
                    JSONObject updatedDiskConfig;

                    // initial look up
                    updatedDiskConfig = disksToUpdate.get(diskToConfigure.getString("disk"));

                    // another effort to find this entry if initial lookup failed.
                    if (updatedDiskConfig == null && diskIndex != -1) {
                        // Fallback by index covers stored entries whose "disk" value no longer
                        // matches, e.g. a changed mount point with the same disk_index 2.
                        updatedDiskConfig = disksToUpdate.get(Integer.toString(diskIndex));
                    }

                    // check if we found an updated config for this disk
                    if (updatedDiskConfig != null) {
                        // set updated enablement for storage config entry
                        diskToConfigure.put("enabled", updatedDiskConfig.getBoolean("enabled"));

                        // keep track that we processed this disk
                        if (StringUtils.isNotEmpty(diskMountPoint)) {
                            // Both identifiers are recorded so the insert pass below recognises
                            // the entry whichever key it was listed under.
                            processedDisks.add(diskMountPoint);
                        }

                        // keep track that we processed this disk by index, too
                        if (diskIndex != -1) {
                            processedDisks.add(Integer.toString(diskIndex));
                        }
                    }
                }

                // insert disks to update that are not part of the existing config array
                final Iterator<JSONObject> disksToUpdateIterator = disksToUpdate.values().stream().distinct().iterator();

                while (disksToUpdateIterator.hasNext()) {
                    final JSONObject diskToUpdate = disksToUpdateIterator.next();
                    final String mountPoint = diskToUpdate.optString("disk");
                    final int deviceIndex = diskToUpdate.optInt("disk_index", -1);

                    // check if we already updated this disk
                    if (!processedDisks.contains(mountPoint) &&
                            !processedDisks.contains(Integer.toString(deviceIndex))) {
                        // insert into existing disk config
                        storageConfig.put(diskToUpdate);
                    }
                }

                // set storage config on settings object
                final EncoderSettings diffSettings = new EncoderSettings();
                diffSettings.put("storage_config", storageConfig.toString());

                // send off diff
                encoderConfig.updateConfig(cws, encoderName, diffSettings);
            }

            // Returns 200 even when the capabilities gave nothing to update.
            return Response.ok().build();
        } catch (JSONException e) {
            // JSON problems in capabilities or stored config are reported to the client as
            // "invalid_parameter".
            throw new TVICommandException("invalid_parameter");
        }
    }

    /**
     * Runs one storage action on a device. The body needs "action_name", and "device" is optional
     * and defaults to "" through optString.
     */
    @POST
    @Path("/action")
    public Response perform(@PathParam("encoderName") String encoderName,
                            @Context InternalControlSession cws,
                            @Context EncoderCapabilities capabilities,
                            JSONObject parameters) {
        // A missing body is rejected as BAD_REQUEST before any permission check runs.
        if (parameters == null) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_action");
        }

        try {
            final String disk = parameters.optString("device");
            // A missing action_name throws JSONException, which the catch below turns into a 500
            // "json_error".
            final String storageAction = parameters.getString("action_name");
            final RBACPrincipal initiator = (RBACPrincipal) sc.getUserPrincipal();
            final RBACPrincipal target = targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER);

            // Permission requirements
            final Permission.PermissionType requiredPermissions[] = {
                    Permission.PermissionType.MANAGE_RECORDING_STORAGE
            };

            // The permission check happens here, not through an annotation, so a denial is written
            // to the audit log with the caller, the target and the request details before
            // FORBIDDEN is returned.
            if (!acpProvider.get().hasAllPermissions(initiator, target, Arrays.asList(requiredPermissions))) {
                AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED,
                        new PermissionDeniedMetaData(
                                initiator,
                                new RBACPrincipal[] {target},
                                requiredPermissions,
                                new RestAPIRequestMetaData(Optional.ofNullable(request))));

                throw RestErrorException.build(Response.Status.FORBIDDEN,
                        "missing_permission");
            }

            // translate storage action to internal command
            final Command aie = getCommand(storageAction, disk);

            // check if we found an actionable command
            if (aie == null) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "unknown_action",
                        Collections.singletonList(storageAction));
            } else {
                // execute
                final String actionError = execute(aie, encoderName, cws);

                // if action was executed successfully return 200
                if (actionError == null) {
                    return Response.ok()
                            .build();
                }
            }

            // Reached when the encoder returns an error or no response. The error text is not
            // passed to the client.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "unknown");
        } catch (JSONException e) {
            Slf4jLoggerManager.getSystemLogger()
                .warn("Exception thrown while performing storage action.", e);

            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "json_error");
        }
    }

    /**
     * Maps an action name to a new archive command aimed at the given device. It returns null for
     * "use" and for any other name it does not know; switch on a null name throws
     * NullPointerException.
     */
    private Command getCommand(final String actionName, final String disk) {
        final Command aie;

        switch (actionName) {
            case "use":
                // no command for this action
                aie = null;
                break;
            case "eject":
                EjectArchive ejectArchive = new EjectArchive();
                ejectArchive.setDevice(disk);

                aie = ejectArchive;
                break;
            case "init":
                InitArchive initArchive = new InitArchive();
                initArchive.setDevice(disk);

                aie = initArchive;
                break;
            case "erase":
                EraseArchive eraseArchive = new EraseArchive();
                eraseArchive.setDevice(disk);

                aie = eraseArchive;
                break;
            default:
                aie = null;
                break;
        }
        return aie;
    }

    /**
     * Returns the encoder's error string, a non-null marker when there is no response, or null when
     * the response carries no error.
     */
    private static String execute(final Command aie, final String encoderName,
                                  InternalControlSession cws) {

        final com.fennoza.protocol.xml.Response resp = cws.queueAndWaitOnResponse(aie, encoderName, 5000L);
        // The default marks a missing reply, so a null response still counts as an error for
        // perform.
        String actionError = "no_response";

        if (resp != null) {
            actionError = resp.getError();
        }

        return actionError;
    }
}
