/*
 * Stores policies as "policy_config" documents in a config database and records, through
 * ActivePolicyDAO, which policy is active for each type and scope. The effective policy for a
 * principal is built by merging active policies over the type's defaults, honouring element locks
 * set at earlier layers. Writes are validated before storage, and every config database call uses
 * the same system JWT, with saves and deletes attributed to the system principal's name.
 * Activation, deactivation and updates of in-use policies call each registered listener with a
 * type and scope UUID. Lombok's @SneakyThrows lets checked exceptions escape methods that do not
 * declare them.
 */
package com.fennoza.server.configuration.policy;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentException;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.defaults.DefaultPolicies;
import com.fennoza.server.configuration.policy.exception.PolicyManagerDocumentInUseException;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;
import com.fennoza.server.data.model.dao.ActivePolicyDAO;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.querydsl.core.QueryException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class PolicyManagerImpl implements PolicyManager {
    private final Logger logger = Slf4jLoggerManager.getSystemLogger();
    private final ConfigDbClient<Policy> configDbClient;
    private final ActivePolicyDAO activatePolicyDAO;
    private final DefaultPolicies defaultPolicies;
    private final RBACPrincipal systemPrincipal;
    private final String systemJwt;
    private final ObjectMapper objectMapper;
    /**
     * Duplicates are allowed, so a listener registered twice is called twice by notify.
     */
    private final List<BiConsumer<PolicyType, UUID>> listeners = new LinkedList<>();

    public PolicyManagerImpl(DefaultPolicies defaultPolicies, ConfigDbClient<Policy> configDbClient, String jwt,
                             ActivePolicyDAO activatePolicyDAO, RBACPrincipal systemPrincipal) {
        this.configDbClient = configDbClient;
        this.activatePolicyDAO = activatePolicyDAO;
        this.defaultPolicies = defaultPolicies;
        this.systemPrincipal = systemPrincipal;
        this.systemJwt = jwt;
        // Used only by getValueAsType to convert element values.
        objectMapper = new ObjectMapper();
    }

    private String getJwt() {
        return systemJwt;
    }

    @Override
    @SneakyThrows
    public List<Policy> getPolicies(PolicyType type, UUID appliedScope) throws PolicyManagerStorageException {
        JSONObject object = new JSONObject();
        try {
            // The query keys match the metadata that buildDocument writes; with no scope only
            // policyType is put into the query.
            if (appliedScope != null) {
                object.put("policyScope", appliedScope);
            }
            
            object.put("policyType", type);
            List<Document<Policy>> list = configDbClient.listConfigUsingMetadata("policy_config", object, getJwt());
    
            return list.stream().map(doc -> {
                Policy policy = doc.getDocumentContent();
                // The store's version string is parsed as a UUID, so a non-UUID version fails with
                // IllegalArgumentException.
                policy.setVersion(UUID.fromString(doc.getVersion()));
                return policy;
            }).collect(Collectors.toList());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        } catch (DocumentException e) {
            throw new PolicyManagerStorageException(e);
        }
    }

    @Override
    public List<Policy> getPolicies(PolicyType type) throws PolicyManagerStorageException {
        return getPolicies(type, null);
    }

    @Override
    @SneakyThrows
    public Policy addPolicy(final Policy policy) throws PolicyManagerStorageException {
        validate(policy);
        final Policy p;
        try {
            UUID uuid = UUID.randomUUID();
            // The new id is written onto the caller's object as well as into the saved document.
            policy.setId(uuid);
            
            ConfigDbClient.SaveResult result = configDbClient.save(
                    buildDocument(policy, uuid.toString()),
                    systemPrincipal.getName(), getJwt());
            
            // The returned copy takes its version and id from the save result rather than from the
            // input.
            p = new Policy(policy);
            p.setVersion(UUID.fromString(result.newVersion));
            p.setId(UUID.fromString(result.info.getDocumentId()));
            return p;
        } catch (DocumentException e) {
            throw new PolicyManagerStorageException(e);
        }
    }

    @Override
    @SneakyThrows
    public void removePolicy(Policy get) throws PolicyManagerDocumentInUseException, PolicyManagerStorageException {
        // Element checks against the type definition are skipped here; only the basic fields and
        // the name characters are checked.
        validate(get, false);
        // A policy active for any scope is refused before the config database is touched, so
        // nothing is deleted.
        if (activatePolicyDAO.policyInUse(get.getId())) {
            throw new PolicyManagerDocumentInUseException("The policy with id " + get.getId() + " can not be deleted as it is in use.");
        }
        
        try {
            // The document is built only for its DocumentInfo, the id plus the "policy_config"
            // type, which delete needs.
            Document<Policy> document = buildDocument(get, get.getId().toString());
            configDbClient.delete(document.getDocumentInfo(), systemPrincipal.getName(), getJwt());
        } catch (DocumentException e) {
            throw new PolicyManagerStorageException(e);
        }
    }

    @Override
    @SneakyThrows
    public void updatePolicy(final Policy update) throws PolicyManagerStorageException {
        validate(update);
        try {
            Document newDoc = buildDocument(update, update.getId().toString());
            // The stored document is fetched by id, then its version is replaced with the caller's
            // version and its content with the update before saving.
            final Document<Policy> doc = configDbClient.findDocument(newDoc.getDocumentInfo(), getJwt());
            doc.setVersion(newDoc.getVersion());
            doc.setDocumentContent(update);
            configDbClient.save(doc, systemPrincipal.getName(), getJwt());
            // Listeners are told once, with the policy's own type and scope id, and only when the
            // DAO reports the policy as in use.
            if(activatePolicyDAO.policyInUse(update.Id)) {
                notify(update.getType(), update.getScope().getId());
            }
        } catch (Exception e) {
            throw new PolicyManagerStorageException(e);
        }
    }

    @Override
    public Policy getDefaultPolicy(PolicyType type) {
        return defaultPolicies.getDefaultPolicy(type);
    }

    @Override
    @SneakyThrows
    public Policy getEffectivePolicy(PolicyType type, RBACPrincipal appliedScope) throws PolicyManagerStorageException {
        // Principal types other than User, Encoder, System and Domain are rejected with
        // IllegalArgumentException.
        validateScope(appliedScope);
        final Policy defaults = getDefaultPolicy(type);
        try {
            // Layer the system, then the domain, then the principal's own active policy over the defaults
            Policy effective = defaults;
            // A System principal skips both blocks and gets only its own layer; a Domain gets
            // System then itself; User and Encoder get System, their domain, then themselves. For
            // a user in domain D, the active policies of SYSTEM, D and the user are merged in that
            // order; a layer with no active policy, or one that fails to load, leaves the result
            // unchanged.
            if(appliedScope.getType().equals(PrincipalType.Domain) || appliedScope.getType().equals(PrincipalType.User) || appliedScope.getType().equals(PrincipalType.Encoder)) {
                effective = apply(effective, getActivePolicyOrNull(type, RBACPrincipal.SYSTEM.getUuid()), PrincipalType.System);
            }
            if(appliedScope.getType().equals(PrincipalType.User) || appliedScope.getType().equals(PrincipalType.Encoder)) {
                effective = apply(effective, getActivePolicyOrNull(type, appliedScope.getDomain()), PrincipalType.Domain);
            }
            effective = apply(effective, getActivePolicyOrNull(type, appliedScope.getUuid()), appliedScope.getType());
            return effective;
        } catch (DocumentException | QueryException e) {
            throw new PolicyManagerStorageException(e);
        }
    }
    
    @Override
    public <T> T getEffectivePolicyElement(PolicyType type, RBACPrincipal appliedScope, String elementName, Class<T> valueType, T defaultValue) {
        try {
            // Only PolicyManagerException is caught, so an invalid scope type or an unknown
            // element name still throws IllegalArgumentException.
            return getEffectivePolicyElement(type, appliedScope, elementName, valueType);
        } catch (PolicyManagerException e) {
            logger.info("Failed to retrieve requested element {} for type {} on appliedScope {} returning provided default", elementName, type, appliedScope, e);
        }
        return defaultValue;
    }
    
    @Override
    @SneakyThrows
    public <T> T getEffectivePolicyElement(PolicyType type, RBACPrincipal appliedScope, String elementName, Class<T> valueType) throws PolicyManagerException {
        try {
            final Policy effectivePolicy = getEffectivePolicy(type, appliedScope);
            // Only top-level keys of the effective policy are accepted; children of a composite
            // element cannot be named here.
            validateElementName(elementName, effectivePolicy.getElements());
            
            // A conversion failure arrives as NumberFormatException and is wrapped with storage
            // failures into PolicyManagerException.
            return getValueAsType(valueType, effectivePolicy.getElements().get(elementName).getValue());
        } catch (PolicyManagerException | NumberFormatException e) {
            throw new PolicyManagerException(e);
        }
    }

    private <T> T getValueAsType(Class<T> valueType, Object value) {
        // A null value or one already of the requested type is returned as it is; otherwise
        // Jackson converts it. A value that cannot be converted, for example "abc" requested as
        // Integer, becomes a NumberFormatException carrying the original cause.
        if (value == null || valueType.isInstance(value)) {
            return (T) value;
        }
        try {
            return objectMapper.convertValue(value, valueType);
        } catch (IllegalArgumentException e) {
            final NumberFormatException conversionFailure = new NumberFormatException(
                    "value cannot be converted to " + valueType.getName());
            conversionFailure.initCause(e);
            throw conversionFailure;
        }
    }

    @Override
    @SneakyThrows
    public void activatePolicy(PolicyType type, final UUID policyId, final UUID appliedScope) throws PolicyManagerStorageException {
        try {
            // Loading the document first means a DocumentException stops activation before the DAO
            // is called.
            final Document<Policy> policyDoc = getPolicyDoc(policyId);
            // The DAO receives the stored policy's type, while listeners receive the type
            // argument.
            activatePolicyDAO.activate(policyDoc.getDocumentContent().getType(), appliedScope, policyId);
            notify(type, appliedScope);
        } catch (QueryException e) {
            throw new PolicyManagerStorageException(e);
        }
    }
    
    @Override
    public Optional<Policy> getPolicy(UUID policyId) {
        try {
            // Any storage failure, including a failed lookup, is reported as an empty Optional.
            return extractAndSetVersion(getPolicyDoc(policyId));
        } catch (PolicyManagerStorageException e) {
            return Optional.empty();
        }
    }

    private Optional<Policy> extractAndSetVersion(Document<Policy> document) {
        Policy cfg = document.getDocumentContent();
        // A document with null content yields an empty Optional.
        if(cfg != null) {
            cfg.setVersion(UUID.fromString(document.getVersion()));
        }
        return Optional.ofNullable(cfg);
    }

    @Override
    @SneakyThrows
    public void deactivatePolicy(PolicyType type, UUID appliedScope) throws PolicyManagerStorageException {
        try {
            // Listeners run only after the DAO call succeeds, and an exception from a listener is
            // wrapped like a storage failure.
            activatePolicyDAO.deactivate(type, appliedScope);
            notify(type, appliedScope);
        } catch (Exception e) {
            throw new PolicyManagerStorageException(e);
        }
    }
    
    private Policy apply(Policy defaultPolicy, Policy activePolicy, PrincipalType scopeType) {
        // The result is always a new Policy built from the accumulated one. With no active policy
        // it is a plain copy that keeps the identity fields; after a merge, id, description, name
        // and scope are cleared so that the result names no single stored policy.
        final Policy result = new Policy(defaultPolicy);
        if (activePolicy != null) {
            mergePolicyElements(result.getElements(), activePolicy.getElements(), scopeType);
    
            result.setId(null);
            result.setDescription(null);
            result.setName(null);
            result.setScope(null);
        }
        return result;
    }

    private void mergePolicyElements(Map<String, PolicyElement> finalPolicyValues, Map<String, PolicyElement> customElements,
            PrincipalType scopeType) {
        // Only keys already present in the accumulated map are merged, and a locked existing
        // element is never replaced. A locked applied element replaces the entry whole and records
        // scopeType on that element. Example: defaults {timeout: 30}, a System policy with
        // {timeout: 60, locked} and a user policy with {timeout: 10} give 60 locked by System, and
        // the user's value is ignored.
        for (Map.Entry<String, PolicyElement> entry : customElements.entrySet()) {
            final PolicyElement existingChild = finalPolicyValues.get(entry.getKey());
            final PolicyElement appliedValue = entry.getValue();
            if (existingChild == null || existingChild.isLocked()) { continue; } // If the existing item has been locked we will skip

            if (appliedValue.isLocked()) {
                appliedValue.setLockedBy(scopeType);
                finalPolicyValues.put(entry.getKey(), appliedValue);
                continue;
            }
            
            // An unlocked composite is merged key by key into the existing child's map, so lock
            // rules apply at each level.
            if (appliedValue.getType() == ConfigurationDataType.COMPOSITE) {
                mergePolicyElements((Map<String, PolicyElement>) existingChild.getValue(), (Map<String, PolicyElement>) appliedValue.getValue(), scopeType);
            } else {
                finalPolicyValues.put(entry.getKey(), appliedValue);
            }
        }
    }

    @Override
    public Optional<Policy> getActivePolicy(PolicyType type, UUID appliedScope) {
        return Optional.ofNullable(getActivePolicyOrNull(type, appliedScope));
    }
    
    private Policy getActivePolicyOrNull(PolicyType type, UUID appliedScope) {
        Policy policy = null;
        try {
            // The DAO yields the active policy's id, which getPolicy loads; there is no result
            // when nothing is active or the load fails.
            policy = activatePolicyDAO
                    .getActivePolicy(type, appliedScope)
                    .flatMap(this::getPolicy)
                    .orElse(null);
        } catch (DocumentException | QueryException e) {
            // Storage errors are logged and treated as no active policy, so that layer is skipped
            // in the effective policy.
            logger.info("Exception while trying to retrieve policy document", e);
        }
        return policy;
    }

    @Override
    @SneakyThrows
    public List<PolicyUse> getPolicyUses(UUID policyId) throws PolicyManagerStorageException {
        try {
            return activatePolicyDAO.usesOfPolicy(policyId)
                    .stream()
                    .map(r -> new PolicyUse(r.get(0, UUID.class), r.get(1, UUID.class), PolicyType.valueOf(r.get(2, String.class))))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new PolicyManagerStorageException(e);
        }
    }

    @Override
    public void register(BiConsumer<PolicyType, UUID> listener) {
        listeners.add(listener);
    }

    @Override
    public void deregister(BiConsumer<PolicyType, UUID> listener) {
        // Removes the first equal entry; a listener that was never registered is ignored.
        listeners.remove(listener);
    }

    private void notify(PolicyType type, UUID appliedScope) {
        // Listeners run in registration order, and an exception from one stops the later ones and
        // reaches the caller.
        listeners.stream().forEach(l -> l.accept(type, appliedScope));
    }

    @SneakyThrows
    private Document<Policy> getPolicyDoc(UUID policyId) throws PolicyManagerStorageException {
        try {
            final DocumentInfo info = new DocumentInfo();
            // A document is identified by the policy id together with the fixed "policy_config"
            // type.
            info.setDocumentId(policyId.toString());
            info.setType("policy_config");
    
            final Document<Policy> doc;
            doc = configDbClient.findDocument(info, getJwt());
            final Policy policy = doc.getDocumentContent();
            // The version is set on the content so that callers reading the content see it without
            // the document.
            policy.setVersion(UUID.fromString(doc.getVersion()));
            return doc;
        } catch (DocumentException e) {
            throw new PolicyManagerStorageException(e);
        }
    }
    
    private Document<Policy> buildDocument(Policy policy, String uuid) {
        final Document<Policy> document = new Document<>();
        final DocumentInfo docInfo = new DocumentInfo();
        docInfo.setDocumentId(uuid);
        docInfo.setType("policy_config");
        document.setDocumentInfo(docInfo);
        document.setDocumentContent(policy);
        // A policy that has not been saved yet has no version, so none is set on the document.
        if(policy.getVersion() != null) {
            document.setVersion(policy.getVersion().toString());
        }
    
        // These metadata keys are the ones getPolicies queries by; the scope's id is dereferenced,
        // so validate must run first.
        final JSONObject metadata = new JSONObject();
        try {
            metadata.put("policyName", policy.getName());
            metadata.put("policyType", policy.getType());
            metadata.put("policyScope", policy.getScope().getId().toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        document.setMetadata(metadata);
        
        return document;
    }
    
    private void validate(Policy policy) {
        validate(policy, true);
    }

    private void validate(Policy policy, boolean checkType) {
        if(policy.getDescription() == null ||
           policy.getElements() == null ||
           StringUtils.isEmpty(policy.getName()) ||
           policy.getScope() == null ||
           policy.getType() == null) {
            throw new IllegalArgumentException("policy was invalid");
        }
        
        // Each of these characters is rejected anywhere in the name; the loop checks them one at a
        // time.
        final String invalidChars = "\"\u00a3$%^&*()[]{}:;'#~|/\\";
  
        for(int i = 0; i < invalidChars.length(); i ++) {
            if(policy.getName().contains(invalidChars.charAt(i) + "")) {
                throw new IllegalArgumentException("policy name contains invalid characters: " + policy.getName());
            }
        }


        // When checkType is false only the basic fields and the name are checked, not the elements
        // against the type definition.
        if (checkType) {
            PolicyValidator.validateForType(policy);
        }

    }
    
    private void validateScope(RBACPrincipal appliedScope) {
        // Only these four principal types can carry policies.
        if (!(appliedScope.getType().equals(PrincipalType.User) || appliedScope.getType().equals(PrincipalType.Encoder) || appliedScope.getType().equals(
                PrincipalType.System) || appliedScope.getType().equals(PrincipalType.Domain))) {
            throw new IllegalArgumentException("scope type is invalid");
        }
    }
    
    private void validateElementName(String elementName, Map<String, PolicyElement> defaultElements) {
        // The map passed in is the effective policy's elements, so only its top-level keys count.
        if (!defaultElements.containsKey(elementName)) {
            throw new IllegalArgumentException(elementName + "is not a valid key");
        }
    }
}
