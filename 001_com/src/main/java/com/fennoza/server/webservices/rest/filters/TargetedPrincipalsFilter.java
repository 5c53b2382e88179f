/*
 * Runs as a JAX-RS request filter at authorization priority, turning path parameters such as
 * domainName or encoderUUID into RBACPrincipal objects stored on the injected TargetedPrincipals.
 * It also records which target types the matched URL addresses. filter first resolves every known
 * name and UUID parameter through the PrincipalManagementProvider, failing the request with a
 * NOT_FOUND or BAD_REQUEST RestErrorException when a lookup fails. It then reads the matched URI
 * templates to set the primary, context and collection types. Both steps are driven by the two
 * mapping lists built in initMappings, so those lists must exist before filter runs.
 */
package com.fennoza.server.webservices.rest.filters;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Priority;
import javax.inject.Provider;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.server.ExtendedUriInfo;
import org.glassfish.jersey.uri.UriTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads any principal parameters that are included in the url.
 */
@Priority(Priorities.AUTHORIZATION)
public class TargetedPrincipalsFilter implements ContainerRequestFilter {

    public static final int PRIORITY = Priorities.AUTHORIZATION;

    private static final Logger LOGGER = LoggerFactory.getLogger(TargetedPrincipalsFilter.class);
    /**
     * Each entry turns a prefix such as "encoder" into the path parameters encoderName and
     * encoderUUID, and names the principal type a lookup must match.
     */
    private List<TargetParamMappings> principalMappings;
    /**
     * Plural path segments, such as "encoders", mapped to the TargetType they list; tms has no
     * entry here.
     */
    private List<CollectionParamMappings> collectionMappings;

    @Context
    private TargetedPrincipals targetedPrincipals;

    /**
     * Resolved through get() at each lookup rather than at injection time.
     */
    @Context
    private Provider<PrincipalManagementProvider> pmp;

    @Context
    private ExtendedUriInfo extendedUrlInfo;

    /**
     * Runs after injection; the consumer lambdas read the targetedPrincipals field when they are
     * invoked, not when they are built.
     */
    @PostConstruct
    private void initMappings() {
        principalMappings = Arrays.asList(
                new TargetParamMappings(p -> targetedPrincipals.set(TargetType.DOMAIN, p), "domain", PrincipalType.Domain),
                new TargetParamMappings(p -> targetedPrincipals.set(TargetType.GROUP, p), "group", PrincipalType.Group),
                new TargetParamMappings(p -> targetedPrincipals.set(TargetType.ENCODER, p), "encoder", PrincipalType.Encoder),
                new TargetParamMappings(p -> targetedPrincipals.set(TargetType.USER, p), "user", PrincipalType.User),
                new TargetParamMappings(p -> targetedPrincipals.set(TargetType.TMS, p), "tms", PrincipalType.ExternalApplication));
        collectionMappings = Arrays.asList(
                new CollectionParamMappings("domains", TargetType.DOMAIN),
                new CollectionParamMappings("groups", TargetType.GROUP),
                new CollectionParamMappings("encoders", TargetType.ENCODER),
                new CollectionParamMappings("users", TargetType.USER));
    }

    /** {@inheritDoc} */
    @Override
    public void filter(ContainerRequestContext containerRequestContext) {
        // Loading comes first, so a request with an unknown or mistyped principal fails before any
        // target types are inferred.
        loadParams();
        inferContexts();
    }

    private void loadParams() {
        final MultivaluedMap<String, String> map = extendedUrlInfo.getPathParameters();
        // Every mapping is checked on every request; absent parameters are skipped inside
        // loadByName and loadByUUID.
        principalMappings.stream().forEach(mappings -> load(mappings, map));
    }

    private void load(TargetParamMappings mappings, MultivaluedMap<String, String> map) {
        // When both a name and a UUID parameter of one kind are present, both are looked up and
        // handed to the same consumer, name first and UUID second.
        loadByName(mappings.consumer, map.getFirst(mappings.getNameParam()), mappings.expectedType, mappings.paramPrefix);
        loadByUUID(mappings.consumer, map.getFirst(mappings.getUUIDParam()), mappings.expectedType, mappings.paramPrefix);
    }

    private void loadByName(Consumer<RBACPrincipal> consumer, String name, PrincipalType expectedType, String prefix) {
        // Null or empty values are skipped, leaving that target unset.
        if (!StringUtils.isEmpty(name)) {
            // A principal that is missing and one that fails expectedType::matchesType are treated
            // alike: NOT_FOUND with key prefix + "_not_found", e.g. "encoder_not_found".
            consumer.accept(pmp.get().getPrincipal(name)
                    .filter(expectedType::matchesType)
                    .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, prefix + "_not_found")));
        }
    }

    private void loadByUUID(Consumer<RBACPrincipal> consumer, String uuid, PrincipalType expectedType, String prefix) {
        if (!StringUtils.isEmpty(uuid)) {
            // UUID.fromString throws IllegalArgumentException for malformed text, which is turned
            // into a BAD_REQUEST rather than escaping as a server error.
            try {
                consumer.accept(pmp.get().getPrincipal(UUID.fromString(uuid))
                        .filter(expectedType::matchesType)
                        .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, prefix + "_not_found")));
            } catch (IllegalArgumentException e) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, prefix + "invalid_uuid");
            }
        }
    }

    private void inferContexts() {
        // All recognised parameter names, ten in total: a Name and a UUID variant for each of the
        // five prefixes.
        Set<String> destinationPathParams = principalMappings.stream()
                .map(TargetParamMappings::getParamNames)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Flattens the variables of every matched template in the order getMatchedTemplates
        // returns them and keeps only recognised ones, so positions 0 and 1 decide the primary and
        // context types.
        List<String> unwrappedDestinations = extendedUrlInfo.getMatchedTemplates().stream()
                .filter(template -> !template.getTemplateVariables().isEmpty())
                .map(UriTemplate::getTemplateVariables)
                .flatMap(Collection::stream)
                .filter(destinationPathParams::contains) // Cull any unknown params
                .collect(Collectors.toList());

        final Set<String> collectionParams = collectionMappings.stream().map(CollectionParamMappings::getName).collect(Collectors.toSet());
        // A template counts as a collection only when its whole text after the first character
        // equals a plural name: "/encoders" gives "encoders" and is kept, while
        // "/encoders/{encoderUUID}" is dropped.
        final List<String> unwrappedCollections = extendedUrlInfo.getMatchedTemplates().stream()
                .map(UriTemplate::toString)
                .filter(t -> !t.isEmpty())
                .map(t -> t.substring(1))  // Strip leading '/'
                .filter(collectionParams::contains) // Cull any unknown params
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());

        // Example: if the kept variables are [encoderUUID, domainName], the primary type is parsed
        // from "encoder" and the context type from "domain"; with fewer than two variables the
        // missing one becomes SYSTEM.
        targetedPrincipals.setPrimaryType(parseTypeFromTemplate(unwrappedDestinations, 0));
        targetedPrincipals.setContextType(parseTypeFromTemplate(unwrappedDestinations, 1));

        if (!unwrappedCollections.isEmpty()) {
            // Only the first matching collection template is used; when none matched, the
            // collection type is left untouched.
            collectionMappings.stream().filter(c -> c.getName().equals(unwrappedCollections.get(0)))
                    .findFirst()
                    .ifPresent(c -> targetedPrincipals.setCollectionType(c.type));
        }
    }

    private TargetType parseTypeFromTemplate(List<String> templates, int index) {
        if (templates.size() > index) {
            // Strips a trailing Name or UUID suffix before passing the prefix to
            // TargetType.fromString, e.g. "domainName" becomes "domain".
            return TargetType.fromString(templates.get(index)
                    .replaceAll("([A-z]+)(Name)", "$1")
                    .replaceAll("([A-z]+)(UUID)", "$1"));
        } else {
            // An index past the end of the list means the URL has no such target, reported as
            // SYSTEM.
            return TargetType.SYSTEM;
        }
    }

    /**
     * Helper to map uri parameters to loading data from {@link PrincipalManagementProvider}
     */
    static class TargetParamMappings {
        public final String paramPrefix;
        /**
         * Receives each resolved principal; initMappings sets it to store the principal on
         * TargetedPrincipals under the matching TargetType.
         */
        public final Consumer<RBACPrincipal> consumer;
        public final PrincipalType expectedType;

        public TargetParamMappings(Consumer<RBACPrincipal> consumer, String paramPrefix, PrincipalType expectedType) {
            this.consumer = consumer;
            this.paramPrefix = paramPrefix;
            this.expectedType = expectedType;
        }

        /**
         * For prefix "user" this gives "userName" and getUUIDParam gives "userUUID";
         * parseTypeFromTemplate depends on these exact suffixes when it strips them again.
         */
        public String getNameParam() {
            return String.format("%sName", paramPrefix);
        }

        public String getUUIDParam() {
            return String.format("%sUUID", paramPrefix);
        }

        public List<String> getParamNames() {
            return Arrays.asList(getNameParam(), getUUIDParam());
        }
    }

    /**
     * Helper to map plural target uri parameters and their corresponding type.
     */
    static class CollectionParamMappings {
        /**
         * Compared for exact equality with a matched template minus its first character.
         */
        public final String name;
        public final TargetType type;

        public CollectionParamMappings(String name, TargetType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public TargetType getType() {
            return type;
        }
    }

}
