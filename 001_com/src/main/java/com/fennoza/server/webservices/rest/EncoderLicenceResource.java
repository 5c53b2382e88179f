/*
 * Serves an encoder's licence over REST. A PUT parses a JSON licence request, checks each
 * extension count, asks LicenceManager to assign the licence, ends the encoder's control session
 * and writes an audit record. A GET reports the stored assignment, adding conflict and safe-zone
 * data derived from cached encoder capabilities. The /available GET lists licence editions and
 * extensions with their pool totals, narrowed to the target encoder when one is given. All three
 * read the target encoder from TargetedPrincipals, and JSON parse failures become 400 responses.
 */
package com.fennoza.server.webservices.rest;

import static com.fennoza.protocol.security.access_control.Permission.PermissionType.ASSIGN_ENCODER_LICENCE;
import static com.fennoza.protocol.security.access_control.Permission.PermissionType.MONITOR_ENCODERS;
import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.DOMAIN;
import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.ENCODER;
import static java.util.Optional.ofNullable;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.server.licensing.LicenceEdition;
import com.fennoza.server.licensing.LicenceExtensionEntry;
import com.fennoza.server.licensing.LicenceExtension;
import com.fennoza.server.licensing.LicenceLevel;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.licensing.LicencePool;
import com.fennoza.server.logging.model.beans.EncoderLicenceChangeMetaData;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.licence.LicenceExtensionInfo;
import com.fennoza.server.webservices.rest.model.licence.LicenceInfo;
import com.fennoza.server.webservices.rest.model.licence.LicenceState;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.AuditLog;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rest resource for encoder licence information.
 */
@RequestScoped
public class EncoderLicenceResource {

  /**
   * Used for assignment, pool lookups and class/extension checks; stored assignments are loaded
   * through static LicenceManager methods instead.
   */
  @Context
  private LicenceManager licenceManager;

  @Context
  private EncoderResource encoderResource;

  /**
   * Resolves the encoder the request is aimed at; each endpoint reads it with TargetType.ENCODER.
   */
  @Context
  private TargetedPrincipals targetedPrincipals;

  /**
   * Supplies the acting user's name for the audit record.
   */
  @Context
  private SecurityContext securityContext;

  /**
   * Wrapped with ofNullable for the audit metadata, so a null request becomes an empty Optional
   * rather than a null argument.
   */
  @Context
  private HttpServletRequest request;

  /**
   * Set new licence information for the encoder.
   *
   * @param body
   *     updated information in json form.
   * @return HTTP response status code.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @RequiresPermission(value = ASSIGN_ENCODER_LICENCE, targetType = DOMAIN)
  public Response updateLicenceSettings(JSONObject body,
      @Context ControlLookup lookup, @Context Controller controller) {
    try {
      // The permission check targets the domain, but the licence is assigned to the targeted
      // encoder principal.
      final RBACPrincipal principal = targetedPrincipals.get(ENCODER);
      // getString and getInt throw JSONException when a key is missing or has the wrong type, and
      // the catch below turns that into a 400.
      final LicenceClass clazz = LicenceClass.fromKey(
          body.getString("license_class"));
      final LicenceLevel level = LicenceLevel.fromKey(
          body.getString("license_level"));
      final int licenceCount = body.getInt("license_count");

      LicenceExtensionEntry[] extensions;

      // optJSONArray yields null for a missing or non-array key, which is replaced by an empty
      // array, so such a request assigns no extensions.
      JSONArray extArray = Optional.ofNullable(
          body.optJSONArray("extensions"))
          .orElse(new JSONArray());

      extensions = new LicenceExtensionEntry[extArray.length()];

      for (int i = 0; i < extArray.length(); i++) {
        JSONObject extJSon = extArray.getJSONObject(i);
        LicenceExtension ext = LicenceExtension.findByKey(
            extJSon.getString("extension"));
        // The count defaults to 1 when the entry omits it.
        int count = extJSon.optInt("license_count", 1);

        // A maximum of zero or less means no limit. Example: with a maximum of 4, a count of 5 is
        // rejected with 400 and a count of 4 passes.
        if (ext.getMaxLicences() > 0 && count > ext.getMaxLicences()) {
          throw new BadRequestException(
              String.format("Requested count %d is higher than the maximum "
                      + "that extension %s supports (%d)",
                  count, ext.getDisplayName(), ext.getMaxLicences()));
        }

        // Entries keep the order they have in the request array.
        extensions[i] = new LicenceExtensionEntry(count, ext);
      }

      final LicenceEdition licenceEdition =
          LicenceEdition.fromTypes(clazz, level);

      // When LicenceManager refuses the definition, the method stops here, so no session is closed
      // and no audit entry is written.
      if (!licenceManager.assignLicence(principal, licenceEdition,
          licenceCount,
          extensions)) {
        throw new BadRequestException(
            "Requested licence definition cannot be set.");
      }

      //Close the encoder's control session, locally or in the cluster.
      if (lookup.isConnectedLocally(principal.getName())) {
        controller.closeControlSession(lookup.getControlID(principal.getName()));
      } else if (lookup.isConnectedToCluster(principal.getName())) {

        // The cluster close takes only the numeric id, and neither branch runs if the encoder is
        // connected nowhere.
        controller.closeControlSessionInCluster(
            lookup.getControlID(principal.getName()).getIDNumber());
      }

      // Reloaded after the assignment so the audit record holds the stored licence rather than the
      // raw request values.
      final Licence licence = LicenceManager.loadAssignment(
          principal.getUuid());
      //Audit Trail
      final EncoderLicenceChangeMetaData metaData =
          new EncoderLicenceChangeMetaData(principal.getName(),
              securityContext.getUserPrincipal().getName(),
              licence,
              ofNullable(request)
          );

      AuditLog.log(AuditLog.AuditLogType.ENCODER_CHANGE, metaData);
      // Success returns 204 No Content with an empty body.
      return Response.noContent().build();

    } catch (JSONException e) {
      // Only malformed or incomplete JSON lands here; the BadRequestExceptions thrown above are
      // not JSONExceptions and pass through unchanged.
      throw new BadRequestException(e);
    }
  }

  /**
   * @param licence
   *     Encoders license
   * @param caps
   *     An encoders current capabilities
   * @return true if the licence has extensions and all of them are among
   *     the encoder's supported extensions.
   */
  public static boolean hasLicenseCapsMisMatch(Licence licence,
      EncoderCapabilities caps) {
    // A null licence counts as no mismatch. Example: licence extensions {A} with supported {A,B}
    // gives true, and a licence with no extensions gives false.
    if (licence != null) {
      boolean misMatch;
      final Set<LicenceExtension> extensions = caps.getSupportedExtensions();
      misMatch = !licence.getExtensions().isEmpty() &&
          extensions.containsAll(licence.getExtensions().stream().map(LicenceExtensionEntry::getExtension).collect(Collectors.toSet()));
      return misMatch;
    } else {
      return false;
    }
  }

  /**
   * Scans the analytics alarm list and returns max_instances of the first entry whose id is
   * safezone_2d (0 if that entry lacks the key). It returns 0 when there is no alarm list or no
   * such entry.
   */
  private int calculateMaxSafeZone2D(EncoderCapabilities caps) {
    final JSONArray analytics = caps.getAnalyticsAlarms().orElse(new JSONArray());

    for (int i = 0; i < analytics.length(); i++) {
      JSONObject alarm = analytics.optJSONObject(i);
      if (alarm.optString("id", "").equals("safezone_2d")) {
        return alarm.optInt("max_instances", 0);
      }
    }
    return 0;
  }

  /**
   * @return Information about the assigned licence of the encoder in json
   * form.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresPermission(value = MONITOR_ENCODERS, targetType = ENCODER)
  public Response getLicenceSettings(@Context Controller controller,
      @Context ControlLookup lookup) {

    try {
      final RBACPrincipal principal;

      // A missing encoder target ends the request with 400 before any lookup.
      if ((principal = targetedPrincipals.get(ENCODER)) == null) {
        throw new BadRequestException("Missing encoder.");
      }

      final Licence licence = LicenceManager.loadAssignment(
          principal.getUuid());

      final JSONObject response = new JSONObject();

      response.put("license_displayname",
          licence.getEdition().getDisplayName());
      response.put("license_class", licence.getEdition().getLicenceClass()
          .getKey());
      response.put("license_level", licence.getEdition().getLevel()
          .getKey());
      response.put("license_count", licence.getCount());
      // Each extension entry is rendered as an object by forExtension.
      response.put("extensions",
          licence.getExtensions().stream()
              .map(EncoderLicenceResource::forExtension)
              .collect(Collectors.toList()));

      // Capabilities come only from cached component info; if nothing is cached or the factory
      // yields empty, the checks below that need them are skipped.
      final Optional<EncoderCapabilities> caps = controller
          .getCachedComponentInfo(principal.getUuid())
          .flatMap(EncoderCapabilitiesFactory::build);

      final Optional<EncoderSettings> encSettings = controller
          .getCachedEncoderSettings(principal.getUuid());

      // The settings are only checked for presence, so license_max_safezone2d is left out unless
      // both capabilities and settings are cached.
      if (caps.isPresent() && encSettings.isPresent()) {
        response.put("license_max_safezone2d",
            calculateMaxSafeZone2D(caps.get()));
      }

      boolean hasLicenseConflict;

      // A class mismatch reported by LicenceManager decides the conflict on its own. Only
      // otherwise are the licence's extensions compared with the capabilities, and uncached
      // capabilities mean no conflict.
      if (!(hasLicenseConflict = this.licenceManager.hasClassMismatch
          (principal.getUuid()))) {
        hasLicenseConflict = caps.map(encoderCapabilities -> hasLicenseCapsMisMatch(licence, encoderCapabilities))
            .orElse(Boolean.FALSE);
      }
      response.put("licenceConflict", hasLicenseConflict);
      return Response.ok(response.toString()).build();

    } catch (JSONException e) {
      throw new BadRequestException(e);
    }
  }

  /**
   * @return Available license classes.
   */
  @GET
  @Path("/available")
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresPermission(value = MONITOR_ENCODERS, targetType = ENCODER)
  public LicenceState available() {
    final RBACPrincipal principal;
    // These stay null and empty when no encoder is targeted, which turns off both filters below so
    // every edition and extension is listed.
    List<String> encoderSupportedLicences = null;
    Optional<LicenceClass> expectedClass = Optional.empty();

    if ((principal = targetedPrincipals.get(ENCODER)) != null) {
      expectedClass = LicenceManager.loadExpectedClass(principal.getUuid());
      encoderSupportedLicences = licenceManager
          .getSupportedExtensions(principal.getUuid())
          .stream().map(LicenceExtension::getKey).collect(
              Collectors.toList());
    }

    final LicenceState state;
    final List<LicenceInfo> licenceInfoList = new LinkedList<>();
    final List<LicenceExtensionInfo> licenceExtensionInfoList = new LinkedList<>();

    //Add licence classes
    for (LicenceEdition licence : LicenceEdition.copyValues()) {
      final LicenceInfo info;

      // The unlicensed edition is never offered.
      if (licence == LicenceEdition.UNLICENSED) {
        continue;
      }

      //Skip editions of a class other than the encoder's expected one.
      if (expectedClass.isPresent() &&
          expectedClass.get() != LicenceClass.UNLICENSED) {
        // The filter applies only when an expected class is present and is not UNLICENSED;
        // otherwise every class passes.
        if (expectedClass.get() != licence.getLicenceClass()) {
          continue;
        }
      }

      info = new LicenceInfo(licence);

      LicencePool pTemp;

      // The pool is found through the product of the edition rebuilt from its class and level; a
      // missing pool aborts the whole listing with 500.
      if ((pTemp = licenceManager.getPoolFor(
          LicenceEdition.fromTypes(
              licence.getLicenceClass(),
              licence.getLevel()).getProduct())) == null) {
        throw new ServerErrorException("Missing licence pool: "
            + licence.getIdentifier(), Response.Status.fromStatusCode(500));
      }

      info.setTotal(pTemp.getTotal());
      info.setAllocated(pTemp.getAllocated());

      Set<String> allowedExtensions = new HashSet<>();

      // Extensions the encoder does not report as supported are dropped by key; with no encoder
      // target, every extension of the edition is allowed.
      for (String extension : LicenceExtension.extensionNamesFor(licence)) {
        if (encoderSupportedLicences != null &&
            !encoderSupportedLicences.contains(extension)) {
          continue;
        }
        allowedExtensions.add(extension);
      }

      info.setAllowedExtenstions(allowedExtensions);
      licenceInfoList.add(info);
    }

    //Add licence extensions
    for (LicenceExtension ext : LicenceExtension.getAll()) {
      // Extensions are listed without the encoder filter used for editions above.
      LicencePool licencePool;
      LicenceExtensionInfo info = new LicenceExtensionInfo(ext);
      licencePool = licenceManager.getPoolFor(ext.getProduct());
      info.setAllocated(licencePool.getAllocated());
      info.setTotal(licencePool.getTotal());
      licenceExtensionInfoList.add(info);
    }

    state = new LicenceState(licenceInfoList, licenceExtensionInfoList);

    return state;
  }

  /**
   * Builds the object for one extension entry with its key, display name and count. A
   * JSONException here becomes a WebApplicationException, which is a 500 by default.
   */
  public static JSONObject forExtension(final LicenceExtensionEntry ext) {
    final JSONObject entry = new JSONObject();

    try {
      entry.put("extension", ext.getExtension().getKey());
      entry.put("extension_displayname", ext.getExtension().getDisplayName());
      entry.put("license_count", ext.getCount());
      return entry;
    } catch (JSONException e) {
      throw new WebApplicationException(e);
    }
  }
}
