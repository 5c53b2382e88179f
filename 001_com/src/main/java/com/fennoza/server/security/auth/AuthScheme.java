/*
 * Maps each authentication scheme tag to a factory for its login module, together with a shared
 * module type and a FIPS flag. Callers resolve tags with forTag or fromList, then call loginModule
 * with the services a module needs to build a new module. The three SCRAM entries share the module
 * type "SCRAM-SHA256", and two of them build the same MFA module.
 */
package com.fennoza.server.security.auth;

import com.fennoza.server.security.EVLoginException;

import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.security.auth.basicauth.BasicLoginModule;
import com.fennoza.server.security.auth.scramauth.ScramLoginModule;
import com.fennoza.server.security.auth.scramauth.ScramMfaLoginModule;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public enum AuthScheme {
    SCRAM_SHA256_MFA("SCRAM-SHA256-MFA", "SCRAM-SHA256", ScramMfaLoginModule::new, true),
    SCRAM_SHA256("SCRAM-SHA256", "SCRAM-SHA256", ScramLoginModule::new, true),
    /**
     * Builds the same module as SCRAM_SHA256_MFA and has the same flags; only the tag differs.
     */
    SCRAM_SHA256_DEVICE("SCRAM-SHA256-DEVICE", "SCRAM-SHA256", ScramMfaLoginModule::new, true),
    BASIC("BASIC", "BASIC", BasicLoginModule::new, false);

    private final String tag; // String representation of the Auth scheme
    private final ModuleConstructor constructor;
    private final boolean fips; // true if this scheme is FIPS-compliant
    private final String authModuleType; // authentication scheme, not including MFA or device Ref.

    AuthScheme(String name, String authModuleType, ModuleConstructor constructor, boolean fips) {
        this.tag = name;
        this.authModuleType = authModuleType;
        this.constructor = constructor;
        this.fips = fips;
    }

    public final String getAuthModuleType() {
        return this.authModuleType;
    }

    /**
     * Scans every constant and compares tags exactly, so the match is case-sensitive:
     * "scram-sha256" finds nothing. A null or unknown tag gives empty.
     */
    public static Optional<AuthScheme> forTag(String str) {
        for (AuthScheme scheme : values()) {
            if (scheme.tag.equals(str)) {
                return Optional.of(scheme);
            }
        }
        return Optional.empty();
    }

    /**
     * Unknown tags are dropped silently, while order and duplicates are kept: ["BASIC", "X",
     * "BASIC"] gives [BASIC, BASIC] in a mutable LinkedList.
     */
    public static List<AuthScheme> fromList(List<String> authSchemes) {
        return authSchemes.stream().map(AuthScheme::forTag).filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toCollection(LinkedList::new));
    }

    /**
     * Returns the tag rather than the constant name, so forTag(scheme.toString()) gives back the
     * same scheme.
     */
    public final String toString() {
        return tag;
    }

    /**
     * Each call goes through a constructor reference, so it builds a new module instance, and any
     * EVLoginException from construction reaches the caller.
     */
    public final LoginModule loginModule(AppDataManager dm, PolicyManager pm, AppSpecificPasswordService appService,
            DevicePasswordService deviceService, TfaService tfaService, boolean ignorePasswordExpiry) throws EVLoginException {
        return constructor.build(dm, pm, appService, deviceService, tfaService, ignorePasswordExpiry);
    }

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing elements throws.
     */
    public static List<AuthScheme> all() {
        return Arrays.asList(AuthScheme.values());
    }

    public final boolean isFips() {
        return fips;
    }

    /** Creates the login module of a scheme. */
    @java.lang.FunctionalInterface
    interface ModuleConstructor<T extends LoginModule> {
        T build(AppDataManager dm, PolicyManager pm, AppSpecificPasswordService appService,
                DevicePasswordService deviceService, TfaService tfaService, boolean ignorePasswordExpiry) throws EVLoginException;
    }
}
