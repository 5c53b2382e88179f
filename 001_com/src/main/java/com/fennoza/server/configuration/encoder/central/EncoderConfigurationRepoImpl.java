/*
 * Stores encoder configurations as "encoder_config" documents in a config database, using a client
 * per class from the supplier and acting with the system principal's name and JWT. Add, update and
 * remove all validate the configuration first, then build a document whose metadata holds name,
 * type and scope. Reads find documents by id and state, or by filtering on that metadata, and the
 * metadata-filtered reads copy the stored version onto each configuration as a UUID. Add and
 * update keep names unique per type under the scope rules in checkNameFree. After each successful
 * write, every registered notifier is told the type, id and scope.
 */
package com.fennoza.server.configuration.encoder.central;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.client.ConfigDbClientSupplier;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentException;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.ValidationHelper;
import com.fennoza.server.configuration.encoder.central.beans.EncoderConfiguration;
import com.fennoza.server.controller.PrincipalChangeNotifier;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CRUD operations for encoder configurations.
 */
public class EncoderConfigurationRepoImpl implements EncoderConfigurationRepo {

    /**
     * Gives a typed client per configuration class. nameInUse asks for an Object client because it
     * only checks whether any document matches.
     */
    private final ConfigDbClientSupplier configDbClientSupplier;
    /**
     * Every save and delete is recorded under this principal's name and every store call sends
     * systemJwt, whoever the caller is.
     */
    private final RBACPrincipal systemPrincipal;
    private final String systemJwt;

    /**
     * A notifier equal to one already registered is not added twice.
     */
    private final Set<PrincipalChangeNotifier> listeners = new HashSet<>();

    public EncoderConfigurationRepoImpl(ConfigDbClientSupplier configDbClientSupplier,
                                        String systemJwt,
                                        RBACPrincipal systemPrincipal){
        this.configDbClientSupplier = configDbClientSupplier;
        this.systemPrincipal = systemPrincipal;
        this.systemJwt = systemJwt;
    }

    @Override
    @SneakyThrows
    public <T extends EncoderConfiguration> T addConfiguration(EncoderConfiguration<T> configuration) throws EncoderConfigurationRepoException {
        // Validation runs outside the try, so its IllegalArgumentException reaches the caller
        // unwrapped.
        validateForType(configuration);
        try {

            // Must run before the save; once saved, the lookup would match the new document's own
            // name.
            checkNameFree(configuration);

            final UUID id = UUID.randomUUID();

            // The id and version are set on the result of copy(), and that object is what gets
            // returned.
            EncoderConfiguration e = configuration.copy();
            e.setId(id);

            EncoderConfiguration updatedConfig;

            // The store answers the save with the new version string, which must parse as a UUID
            // at the next step.
            final String newVersion = configDbClientSupplier.get(configuration.getClass())
                    .save(buildDocument(e, id.toString()), systemPrincipal.getName(), systemJwt)
                    .newVersion;

            updatedConfig = e;
            updatedConfig.setVersion(UUID.fromString(newVersion));

            // Listeners hear only of saves that succeeded.
            notify(updatedConfig.getType(), updatedConfig.getId(), updatedConfig.getScope());

            return (T) updatedConfig;
        } catch (DocumentException e) {
            throw encoderConfigurationException(e);
        }
    }

    private void checkNameFree(EncoderConfiguration configuration) throws EncoderConfigurationRepoException {
        // If we're adding a system config, check its name isn't used by any existing config of that type
        // If we're adding a client config, check it doesn't use the same name as an existing config for that client
        // or as a system level config
        if (configuration.getScope().equals(RBACPrincipal.SYSTEM_UUID)){

            // Example: adding a system config named "A" of type X loads every type-X config in any
            // scope, say scopes S1 and S2. If either scope already has an "A" of type X, the add
            // is rejected. A scope is queried once per config it holds.
            List<? extends EncoderConfiguration> policyConfigs = getConfigurations(configuration.getClass(), configuration.getType());
            for(EncoderConfiguration policyConfig : policyConfigs){
                if(nameInUse(configuration.getName(), configuration.getType(), policyConfig.getScope())){
                    throw new EncoderConfigurationRepoException("name_in_use", Response.Status.BAD_REQUEST);
                }
            }
        } else {
            // A client config clashes with a system name of the same type, or with a name already
            // in its own scope. Other clients' names do not count.
            if (nameInUse(configuration.getName(), configuration.getType(), RBACPrincipal.SYSTEM_UUID) ||
                nameInUse(configuration.getName(), configuration.getType(), configuration.getScope())){
                throw new EncoderConfigurationRepoException("name_in_use", Response.Status.BAD_REQUEST);
            }
        }
    }

    private boolean nameInUse(String name, EncoderConfigurationType type, UUID scope) {
        ConfigDbClient<Object> client = configDbClientSupplier.get(Object.class);

        // Matches on all three metadata keys; the type is passed as its enum name.
        List<Document<Object>> configList = client.listConfigUsingMetadata(
                "encoder_config",
                new JSONObject().put("encoderConfigName", name)
                        .put("encoderConfigType", type.name())
                        .put("encoderConfigScope", scope),
                systemJwt);

        return configList.size() > 0;
    }

    /**
     * Returns list of configs by its type and scope.
     */
    @Override
    @SneakyThrows
    public <T extends EncoderConfiguration> List<T> getConfigurations(Class<T> c,
                                                               EncoderConfigurationType type,
                                                               UUID scope) throws EncoderConfigurationRepoException {
        try {
            JSONObject filter = new JSONObject();
            filter.put("encoderConfigScope", scope);
            filter.put("encoderConfigType", type);

            ConfigDbClient<T> client = configDbClientSupplier.get(c);
            List<Document<T>> configList = client.listConfigUsingMetadata(
                    "encoder_config",
                    filter,
                    systemJwt);

            // Each document's version string is parsed into a UUID on its configuration. No
            // matches give an empty list.
            return configList.stream().map(configDocument -> {
                T configuration = configDocument.getDocumentContent();
                configuration.setVersion(UUID.fromString(configDocument.getVersion()));
                return configuration;
            }).collect(Collectors.toList());
        } catch (JSONException e) {
            // Should not happen, but fail test as this would mean the syntax is wrong
            throw new IllegalArgumentException(e);
        } catch (DocumentException e) {
            throw encoderConfigurationException(e);
        }
    }

    /**
     * Returns list of configs by its type.
     */
    @Override
    @SneakyThrows
    public <T extends EncoderConfiguration> List<T> getConfigurations(Class<T> c, EncoderConfigurationType type) throws EncoderConfigurationRepoException {

        try{
            JSONObject filter = new JSONObject();

            // With no scope key, configs of this type from every scope are returned.
            filter.put("encoderConfigType", type);

            ConfigDbClient<T> client = configDbClientSupplier.get(c);
            List<Document<T>> configList = client.listConfigUsingMetadata(
                    "encoder_config",
                    filter,
                    systemJwt);

            return configList.stream().map(configDocument -> {
                T configuration = configDocument.getDocumentContent();
                configuration.setVersion(UUID.fromString(configDocument.getVersion()));
                return configuration;
            }).collect(Collectors.toList());
        }catch (JSONException e) {
            // Should not happen, but fail test as this would mean the syntax is wrong
            throw new IllegalArgumentException(e);
        } catch (DocumentException e) {
            throw encoderConfigurationException(e);
        }
    }

    @Override
    public <T extends EncoderConfiguration> T getConfiguration(UUID id, Class<T> c) throws EncoderConfigurationRepoException {
        // Defaults the lookup to documents in the "ACTIVE" state.
        return getConfiguration(id, c, "ACTIVE");
    }

    @Override
    @SneakyThrows
    public <T extends EncoderConfiguration> T getConfiguration(UUID id, Class<T> c, String state) throws EncoderConfigurationRepoException {
        try {
            DocumentInfo docInfo = new DocumentInfo();
            docInfo.setDocumentId(id.toString());
            docInfo.setType("encoder_config");
            docInfo.setState(state);

            // Throws document exception if not found.
            Document doc = configDbClientSupplier.get(c).findDocumentByState(docInfo, systemJwt);
            EncoderConfiguration temp = (EncoderConfiguration) doc.getDocumentContent();
            temp.setVersion(UUID.fromString(doc.getVersion()));
            return (T) doc.getDocumentContent();
        } catch (DocumentException e) {
            throw encoderConfigurationException(e);
        }
    }

    @Override
    @SneakyThrows
    public <T extends EncoderConfiguration> T getConfiguration(String name, String type, UUID scope, Class<T> c) throws EncoderConfigurationRepoException {
        // No try here, so store exceptions pass through untranslated. Only an empty result is
        // turned into NOT_FOUND.
        JSONObject filter = new JSONObject();

        filter.put("encoderConfigName", name);
        filter.put("encoderConfigType", type);
        filter.put("encoderConfigScope", scope);

        ConfigDbClient<T> client = configDbClientSupplier.get(c);
        List<Document<T>> configList = client.listConfigUsingMetadata(
                "encoder_config",
                filter,
                systemJwt);
        // If several documents match, the first one the store returned is used.
        Optional<Document<T>> optionalPolicy = configList.stream().findFirst();

        return optionalPolicy.map(policyDocument -> {
            T policy = policyDocument.getDocumentContent();
            policy.setVersion(UUID.fromString(policyDocument.getVersion()));
            return policy;
        }).orElseThrow(() -> new EncoderConfigurationRepoException("not_found", Response.Status.NOT_FOUND));
    }

    @Override
    @SneakyThrows
    public <T extends EncoderConfiguration> void update(T configuration) throws EncoderConfigurationRepoException {
        validateForType(configuration);
        try {
            ConfigDbClient client = configDbClientSupplier.get(configuration.getClass());

            // The built document carries the caller's version. It is null if the configuration has
            // none, because buildDocument then leaves the version unset.
            Document<T> updatedDoc = buildDocument(configuration, configuration.getId().toString());

            // The stored document is fetched to keep its metadata. Its version is replaced by the
            // caller's before saving.
            Document<T> doc = client.findDocument(updatedDoc.getDocumentInfo(), systemJwt);
            doc.setVersion(updatedDoc.getVersion());

            JSONObject metadata = doc.getMetadata();
            // A new name must be free under the same rules that add applies.
            if (!configuration.getName().equals(metadata.optString("encoderConfigName"))) {
                // Skipped when the name is unchanged, because the lookup would then find this very
                // document.
                checkNameFree(configuration);
            }
            // Only the name metadata is rewritten. Stored type and scope metadata stay as they
            // were, even if the configuration now holds other values.
            metadata.put("encoderConfigName", configuration.getName());
            doc.setDocumentContent(configuration);
            client.save(doc, systemPrincipal.getName(), systemJwt);

            notify(configuration.getType(), configuration.getId(), configuration.getScope());
        } catch (DocumentException e) {
            throw encoderConfigurationException(e);
        }
    }

    @Override
    @SneakyThrows
    public <T extends EncoderConfiguration> void RemoveConfiguration(T configuration) throws EncoderConfigurationRepoException {
        // Even a delete needs a valid type, scope and name.
        validateForType(configuration);
        try {
            // The document is built only for its id and type info.
            Document<T> doc = buildDocument(configuration, configuration.getId().toString());

            configDbClientSupplier.get(configuration.getClass())
                    .delete(doc.getDocumentInfo(), systemPrincipal.getName(), systemJwt);

            notify(configuration.getType(), configuration.getId(), configuration.getScope());
        } catch (DocumentException e) {
            throw encoderConfigurationException(e);
        }
    }

    @Override
    public void register(PrincipalChangeNotifier notifier) {
        this.listeners.add(notifier);
    }

    @Override
    public void deregister(PrincipalChangeNotifier notifier) {
        this.listeners.remove(notifier);
    }

    private void notify(EncoderConfigurationType type, UUID configurationId, UUID scope){
        // A listener that throws stops the rest and escapes the caller's method after the store
        // change is already made.
        listeners.forEach(s -> s.onEncoderConfigUpdate(type, configurationId, scope));
    }

    /**
     * Document type and metadata keys match the filters used by the lookups, so saved configs are
     * found by them.
     */
    private <T extends EncoderConfiguration> Document<T> buildDocument(T configuration, String id) {
        Document<T> doc = new Document<>();

        DocumentInfo docInfo = new DocumentInfo();
        docInfo.setDocumentId(id);
        docInfo.setType("encoder_config");
        doc.setDocumentInfo(docInfo);
        doc.setDocumentContent(configuration);

        // A new configuration has no version, so none is sent.
        if (configuration.getVersion() != null){
            doc.setVersion(configuration.getVersion().toString());
        }

        JSONObject metaData = new JSONObject();
        try {
            metaData.put("encoderConfigName", configuration.getName());
            metaData.put("encoderConfigType", configuration.getType());
            metaData.put("encoderConfigScope", configuration.getScope());
        } catch (JSONException e) {
            //Should  not happen, but fail test as this would mean the syntax is wrong
            throw  new IllegalArgumentException(e);
        }
        doc.setMetadata(metaData);

        return doc;
    }

    /**
     * Validates before the document is constructed.
     */
    private void validateForType(EncoderConfiguration configuration) {
        ValidationHelper.notNull(configuration.getType(), "type");
        ValidationHelper.notNull(configuration.getScope(), "scope");
        ValidationHelper.notEmpty(configuration.getName(), "name");

        // policy name cannot contain some characters
        String nameExcludeChar = "\"£$%^&*()[]{}:;'#~|/\\";
        // Example: a name such as "cam/1" is rejected at '/'. Letters, digits, spaces, '-' and '_'
        // pass this check.
        for(int i = 0; i< nameExcludeChar.length(); i++) {
            if(configuration.getName().contains(""+nameExcludeChar.charAt(i))){
                throw new IllegalArgumentException("policy name contains invalid characters: " + configuration.getName());
            }
        }

        // Type-specific checks run only after the shared ones pass.
        EncoderConfigurationValidator.validateForType(configuration);
     }

    /**
     * Helper to transform Document exception to service exception.
     */
    private EncoderConfigurationRepoException encoderConfigurationException(DocumentException e) {
        if (e.getResponse() != null) {
            // Keeps the store's HTTP status so callers can read it through getStatus. Without a
            // response the status is empty.
            return new EncoderConfigurationRepoException(e, e.getResponse().getStatusInfo());
        } else {
            return new EncoderConfigurationRepoException(e);
        }
    }
}
