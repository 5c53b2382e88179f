/*
 * Stores and updates per-device push settings as documents of one type in a config database,
 * reached through a single ConfigDbClient built from the constructor's URL. Each document's
 * content holds the device token and endpoint. Its metadata records the token, OS, last-seen time
 * in milliseconds and the last user's UUID. newDevice creates a document, updateDevice refreshes
 * the metadata and replaces the endpoint only when the token changes, and the edit and delete
 * methods address a document by id. Every call passes the caller's authentication token on to the
 * client.
 */
package com.fennoza.server.configuration;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.digitalbarriers.configdb.model.DocumentNotFoundException;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Optional;
import java.util.function.Supplier;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class MobileDeviceConfigurationManager
{
  /**
   * Every DocumentInfo built here uses this type, so lookups, saves and deletes all address the
   * same set of documents; the other constants are metadata keys.
   */
  public static final String CONFIG_DB_DOCUMENT_TYPE_MOBILE_DEVICE_CONFIGURATION = "mobile_device_config";
  public static final String METADATA_DEVICE_TOKEN = "device_token";
  public static final String METADATA_OS = "os";
  public static final String METADATA_LAST_SEEN = "last_seen";
  public static final String METADATA_LAST_USER = "last_user";

  private final ConfigDbClient<MobileDeviceConfiguration> configDbClient;
  
	/**
	 * Create a new manager backed by the config database at the given URL
	 */
	public MobileDeviceConfigurationManager(String configDbUrl) {
    configDbClient = new ConfigDbClient<>(configDbUrl, MobileDeviceConfiguration.class);
	}

  /**
   * A missing document becomes an empty Optional instead of an exception.
   */
  public Optional<Document<MobileDeviceConfiguration>> getDevice(String id, String imsAuthenticationToken) {
    try {
      return getDocumentById(id, imsAuthenticationToken);
    } catch (DocumentNotFoundException e) {
      return Optional.empty();
    }
  }
	
	/**
	 * Edit the configuration associated with imsId
	 *
     * @param config the device configuration
	 * @param imsAuthenticationToken the main api imsAuthenticationToken
	 * @param imsId the configuration ID
	 * @param version the version of the edit
	 * @return the save result, or empty if the document was not found or could not be saved
	 */
	public Optional<ConfigDbClient.SaveResult> doRestEditConfiguration(MobileDeviceConfiguration config, String imsAuthenticationToken, String imsId, String version) {
		// A null id, a null version or a version mismatch all end in 400 BAD_REQUEST; the save
		// happens only when the client's version equals the stored one, so if the client sent "3"
		// while "4" is stored, nothing is written.
		if (imsId != null && version != null)
		{
		  Optional<Document<MobileDeviceConfiguration>> optionalDocument = getDocumentById(imsId, imsAuthenticationToken);
      if(!optionalDocument.isPresent()) return Optional.empty();
      Document<MobileDeviceConfiguration> document = optionalDocument.get();
			// The new content is set on the fetched copy before the version test, but it is
			// persisted only by the save in the matching branch.
			document.setDocumentContent(config);
			if (version.equals(document.getVersion()))
			{
				return saveDocument(document, imsAuthenticationToken);
			}
		}

		throw new ClientErrorException(Response.Status.BAD_REQUEST);
	}

	/**
	 * Any exception from save is logged and swallowed, and like a null result it yields an empty
	 * Optional.
	 */
	private Optional<ConfigDbClient.SaveResult> saveDocument(Document<MobileDeviceConfiguration> doc, String imsAuthenticationToken) {
		try {
			return Optional.ofNullable(configDbClient.save(doc, imsAuthenticationToken));
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error in saveDocument", e);
		}
    return Optional.empty();
	}

	private Optional<Document<MobileDeviceConfiguration>> getDocumentById(String imsId, String authenticationToken) {
    DocumentInfo documentInfo = new DocumentInfo();
    documentInfo.setDocumentId(imsId);
		documentInfo.setType(CONFIG_DB_DOCUMENT_TYPE_MOBILE_DEVICE_CONFIGURATION);
		return Optional.of(configDbClient.findDocument(documentInfo, authenticationToken));
	}

	/**
	 * A missing document is reported as a JAX-RS NotFoundException, which maps to 404.
	 */
	public DocumentInfo doRestDeleteConfiguration(String imsId, String imsAuthenticationToken) {
    try {
      return deleteDocument(imsId, imsAuthenticationToken);
    } catch (DocumentNotFoundException e) {
      throw new NotFoundException(e);
		}
	}

	/**
	 * Returns the DocumentInfo it built for the request, not anything read back from the database.
	 */
	private DocumentInfo deleteDocument(String imsId, String imsAuthenticationToken) {
    DocumentInfo documentInfo = new DocumentInfo();
    documentInfo.setDocumentId(imsId);
		documentInfo.setType(CONFIG_DB_DOCUMENT_TYPE_MOBILE_DEVICE_CONFIGURATION);
		configDbClient.delete(documentInfo, imsAuthenticationToken);
		return documentInfo;
	}

  /**
   * The given uuid becomes the document id; org.json's putOpt skips a null value, so a null token
   * or OS is simply absent from the metadata.
   */
  public ConfigDbClient.SaveResult newDevice(String uuid, RBACPrincipal user, String deviceToken, String os, String endpoint, String imsAuthenticationToken){
    try{
      DocumentInfo info = new DocumentInfo();
      info.setDocumentId(uuid);
      info.setType(CONFIG_DB_DOCUMENT_TYPE_MOBILE_DEVICE_CONFIGURATION);
      Document<MobileDeviceConfiguration> doc = new Document<>();
      doc.setDocumentInfo(info);
      JSONObject meta = new JSONObject();
      meta.putOpt(METADATA_DEVICE_TOKEN, deviceToken);
      meta.putOpt(METADATA_OS, os);
      meta.putOpt(METADATA_LAST_SEEN, System.currentTimeMillis());
      meta.putOpt(METADATA_LAST_USER, user.getUuid());
      doc.setMetadata(meta);
      MobileDeviceConfiguration content = new MobileDeviceConfiguration();
      content.endpoint = endpoint;
      content.deviceToken = deviceToken;
      doc.setDocumentContent(content);

      return configDbClient.save(doc, imsAuthenticationToken);
    } catch(JSONException e){
      throw new RuntimeException(e);
    }
  }

  /**
   * The last-seen time and last user are set in place on the passed document before either branch
   * runs, so both paths persist them.
   */
  public Optional<ConfigDbClient.SaveResult> updateDevice(RBACPrincipal user, String deviceToken, Document<MobileDeviceConfiguration> device, String imsAuthenticationToken, Supplier<Optional<String>> endpointCreator){
    try{
      MobileDeviceConfiguration config = device.getDocumentContent();
      device.getMetadata().putOpt(METADATA_LAST_SEEN, System.currentTimeMillis());
      device.getMetadata().putOpt(METADATA_LAST_USER, user.getUuid());
      // endpointCreator is called only when the token differs; if it yields nothing, the method
      // returns empty and nothing is saved, although the document's metadata has already been
      // changed in memory.
      if(!config.deviceToken.equals(deviceToken)) {
        //token has changed: create a new endpoint and save it with the new token
        Optional<String> endpointArn = endpointCreator.get();
        if(!endpointArn.isPresent()){
          return Optional.empty();
        }
        config.deviceToken = deviceToken;
        config.endpoint = endpointArn.get();
        // A full save writes both the new content and the updated metadata.
        return Optional.of(configDbClient.save(device, imsAuthenticationToken));
      } else {
        //just update the metadata, token is unchanged.
        return configDbClient.updateMetaData(device.getDocumentInfo(), device.getMetadata(), null,imsAuthenticationToken);
      }
      
    } catch(JSONException e){
      throw new RuntimeException(e);
    }

  }

  /**
   * Unknown stored fields are ignored during deserialization, so extra properties in a document do
   * not cause a failure.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
	public static class MobileDeviceConfiguration {
		public String endpoint;
    public String deviceToken;
	}
}
