/*
 * Serves REST endpoints for firmware files kept in a firmware repository: uploading, deleting,
 * listing available firmwares, and fetching the files inside a firmware, as a whole, in chunks, as
 * an MD5 value or as a file-name list. Each handler forwards its path or form values to the
 * repository and maps the result onto a status. A null result becomes 500, and an exception is
 * logged and also becomes 500. Jersey creates one instance per request through the injecting
 * constructor, and returned byte arrays are streamed back by one shared helper. Uploads also send
 * a maintenance event naming the stored file.
 */
package com.fennoza.server.webservices.rest;

import static com.fennoza.protocol.security.access_control.Permission.PermissionType.APPLY_FIRMWARE;
import static com.fennoza.protocol.security.access_control.Permission.PermissionType.DELETE_FIRMWARE;
import static com.fennoza.protocol.security.access_control.Permission.PermissionType.UPLOAD_FIRMWARE;
import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.SYSTEM;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.firmware.FirmwareRepo;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.FirmwareDescription;
import com.fennoza.server.webservices.rest.service.FirmwareService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.jose4j.jwt.JwtClaims;

/**
 * REST API Resource Firmware
 */
@RequestScoped
public class ServerFirmwareResource {

    /**
     * The firmware store that every endpoint here reads from or writes to.
     */
    private FirmwareRepo firmwareRepo;
    /**
     * Injected through the constructor but not read by any endpoint in this class.
     */
    private ClusterServer cluster;

    @Inject
    public ServerFirmwareResource(FirmwareRepo firmwareRepo,
                                  ClusterServer cluster) {
        this.firmwareRepo = firmwareRepo;
        this.cluster = cluster;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @RequiresPermission(value = UPLOAD_FIRMWARE, targetType = SYSTEM)
    public Response uploadFirmware(@Context InternalControlSession session, @Context JwtClaims claims, @FormDataParam("file") final InputStream fileInputStream, @FormDataParam("file") final FormDataContentDisposition contentDispositionHeader) {
        // The file name comes from the multipart Content-Disposition header and is used both as
        // the repository key and in the upload event.
        try {
            final String fileName = contentDispositionHeader.getFileName();

            // Store file
            boolean fileExist = firmwareRepo.exists(fileName);
            // A missing free-space check decides the error: if a file with that name already
            // exists the answer is 409 "firmware_file_exist", otherwise 500.
            if (!firmwareRepo.spaceAvailable()) {
                if (fileExist) {
                    throw RestErrorException.build(Response.Status.CONFLICT, "firmware_file_exist");
                } else {
                    throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "unable_to_persist_firmware_file");
                }
            }

            // The repository reports a rejected upload as an error string, which is sent back as
            // the 400 error code.
            final Optional<String> error = firmwareRepo.writeFirmware(fileInputStream, fileName);
            if (error.isPresent()) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, error.get());
            }

            // Create event
            session.sendMaintenanceSystemEvent(SystemEvent.SystemEventType.SE_FIRMWARE_UPLOADED, Collections.singletonMap("file", fileName));

        } catch (IOException | IndexOutOfBoundsException e1) {
            // Only IOException and IndexOutOfBoundsException are caught here; both are logged and
            // reported as "unable_to_persist_firmware_file".
            Slf4jLoggerManager.getSystemLogger().warn("Problem uploading firmware file", e1);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "unable_to_persist_firmware_file");
        }

        return Response.ok().build();
    }

    @DELETE
    @Path("{firmwareName}")
    @RequiresPermission(value = DELETE_FIRMWARE, targetType = SYSTEM)
    public Response deleteFirmware(@Context JwtClaims claims, @PathParam("firmwareName") final String firmwareName) {
        try {
            // true means the file was removed (200); false gives 304 Not Modified, and a thrown
            // exception falls through to 500.
            if (firmwareRepo.removeFirmwareFile(firmwareName)) {
                return Response.ok().build();
            } else {
                return Response.notModified().build();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Problem deleting a firmware file", e);
        }
        return Response.serverError().build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, List<FirmwareDescription>> getAvailableFirmwares(@Context FirmwareService firmwareService,
                                                                        @QueryParam("model") @DefaultValue("") String model,
                                                                        @QueryParam("product") @DefaultValue("") String product,
                                                                        @QueryParam("version") @DefaultValue("") String version) {
        // Missing query parameters default to empty strings, and the list from the firmware
        // service is wrapped under the key "firmwares".
        return Collections.singletonMap("firmwares", firmwareService.buildAvailableFirmwaresList(model, product, version));
    }

    @GET
    @Path("{firmwareName}/file/{fileName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @RequiresPermission(value = APPLY_FIRMWARE, targetType = SYSTEM)
    public Response getFileFromFirmware(@PathParam("firmwareName") String firmwareName, @PathParam("fileName") String fileName) {
        try {
            // The whole file is loaded into a byte array before the response is built, so memory
            // use grows with the file size.
            final byte[] file = firmwareRepo.getFileFromFirmware(firmwareName, fileName);

            if (file != null) {
                // The content-disposition header repeats the requested file name exactly as it
                // arrived in the path.
                return Response.ok(getOut(file), MediaType.APPLICATION_OCTET_STREAM)
                        .header("content-disposition", "attachment; filename=" + fileName)
                        .build();
            } else {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Problem retrieving file from firmware", e);
        }
        return Response.serverError().build();
    }

    @GET
    @Path("{firmwareName}/file/{fileName}/chunk/{start}/{length}/{size}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @RequiresPermission(value = APPLY_FIRMWARE, targetType = SYSTEM)
    public Response getChunkFromFirmware(@PathParam("firmwareName") String firmwareName, @PathParam("fileName") String fileName, @PathParam("start") int start, @PathParam("length") int length, @PathParam("size") int size) {
        try {
            // start, length and size are passed to the repository unchanged, and non-numeric
            // segments fail in Jersey before this method runs.
            final byte[] chunk = firmwareRepo.getChunkFromFirmware(firmwareName, fileName, start, length, size);
            if (chunk != null) {
                return Response.ok(getOut(chunk), MediaType.APPLICATION_OCTET_STREAM)
                        .header("content-disposition", "attachment; filename=" + fileName)
                        .build();
            } else {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Problem retrieving chunk from firmware", e);
        }
        return Response.serverError().build();
    }

    @GET
    @Path("{firmwareName}/file/{fileName}/md5")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = APPLY_FIRMWARE, targetType = SYSTEM)
    public Response getFileMd5Firmware(@PathParam("firmwareName") String firmwareName, @PathParam("fileName") String fileName) {
        try {
            // Returns the repository's MD5 string as the body; a null value means the file could
            // not be read and becomes 500.
            final String md5 = firmwareRepo.getMd5FromFirmware(firmwareName, fileName);
            if (md5 != null) {
                return Response.ok().entity(md5).build();
            } else {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Problem retrieving file from firmware", e);
        }
        return Response.serverError().build();
    }

    /**
     * Shares the method name with the MD5 endpoint but is a separate overload; its own path
     * returns the set of file names in the firmware.
     */
    @GET
    @Path("{firmwareName}/list")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = APPLY_FIRMWARE, targetType = SYSTEM)
    public Response getFileMd5Firmware(@PathParam("firmwareName") String firmwareName) {
        try {
            final Set<String> fileList = firmwareRepo.getFileListFromFirmware(firmwareName);
            if (fileList != null) {
                return Response.ok().entity(fileList).build();
            } else {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Problem retrieving file from firmware", e);
        }
        return Response.serverError().build();
    }

    /**
     * Writes the whole byte array in a single write when Jersey streams the response body.
     */
    private StreamingOutput getOut(final byte[] file) {
        return output -> {
            output.write(file);
        };
    }

}
