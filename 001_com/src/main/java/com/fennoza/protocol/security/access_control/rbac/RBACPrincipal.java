/*
 * Models an immutable principal identified by UUID, carrying its name, kind, owning domain, audit
 * fields, a deletion marker and an email. Equality and hashing rest only on the UUID, while
 * natural ordering uses only the name, so the two can disagree. Every constructor chains down to
 * the eleven-argument one, and the with-methods return copies that differ in one field. Static
 * helpers map a principal kind to its monitor permission, and an instance method decides whether
 * two principals share a domain.
 */
package com.fennoza.protocol.security.access_control.rbac;

import com.fennoza.protocol.security.access_control.Permission;

import java.io.Serializable;
import java.security.Principal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class RBACPrincipal implements Comparable<RBACPrincipal>, Principal, Serializable {
    /*
        Characters that are not allowed or are deemed problematic within principal names
        These mainly include:
        - quotation marks
        - special brackets/delimiters
     */
    public final static String INVALID_NAME_CHARS = "\"\u00a3$%^&*()[]{}:;'#~|/\\";

    /**
     * Fixed UUIDs give the built-in SYSTEM principal and the Administrators domain the same
     * identity on every run.
     */
    public final static UUID SYSTEM_UUID = UUID.fromString("fa177138-f94a-3ea0-9f54-9b1aa7893d03");
    public final static UUID ADMINISTRATORS_UUID = UUID.fromString("767ffe0a-a1a8-33d6-9eaa-942489e9150c");

    /**
     * Both built-ins are created without a domain; isAdministrator compares other principals'
     * domain field with ADMINISTRATORS_UUID.
     */
    public final static RBACPrincipal SYSTEM = new RBACPrincipal(SYSTEM_UUID, "SYSTEM", PrincipalType.System);
    public final static RBACPrincipal ADMINISTRATORS = new RBACPrincipal(ADMINISTRATORS_UUID, "Administrators", PrincipalType.Domain);

    /**
     * The uuid is the only input to equals and hashCode, so it must be non-null for either to
     * work.
     */
    public final UUID uuid;
    private final String name;
    private final PrincipalType type;
    private final UUID domain;
    private final String comment;
    private final UUID createdBy;
    private final Instant createdOn;
    private final UUID modifiedBy;
    private final Instant modifiedOn;
    /**
     * Only the two full constructors and the with-methods set this; every shorter constructor
     * leaves it null.
     */
    private final UUID deleted;
    private final String email;

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public PrincipalType getType() {
        return type;
    }

    public UUID getDomain() {
        return domain;
    }

    public String getComment() {
        return comment;
    }

    public UUID getCreatedBy() {
        return createdBy;
    }

    public Instant getCreatedOn() {
        return createdOn;
    }

    public UUID getModifiedBy() {
        return modifiedBy;
    }

    public Instant getModifiedOn() {
        return modifiedOn;
    }

    public UUID getDeleted() {
        return deleted;
    }

    public String getEmail() {
        return email;
    }

    public RBACPrincipal(UUID uuid, String name, PrincipalType type, UUID domain, String comment, UUID modifiedBy, UUID createdBy, Instant createdOn, Instant modifiedOn, UUID deleted, String email) {
        this.uuid = uuid;
        this.name = name;
        this.type = type;
        this.domain = domain;
        this.comment = comment;
        this.modifiedBy = modifiedBy;
        this.createdBy = createdBy;
        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;
        this.deleted = deleted;
        this.email = email;
    }

    /**
     * Converts the numeric type with PrincipalType.fromId and each Timestamp to an Instant by
     * epoch milliseconds. Both timestamps must be non-null because getTime is called on them, a
     * null type fails on unboxing, and an unknown id throws IllegalArgumentException.
     */
    public RBACPrincipal(UUID uuid, String name, Integer type, UUID domain, String comment, UUID modifiedBy, UUID createdBy, Timestamp createdOn, Timestamp modifiedOn, UUID deleted, String email) {
        this(uuid, name, PrincipalType.fromId(type), domain, comment, modifiedBy, createdBy, Instant.ofEpochMilli(createdOn.getTime()), Instant.ofEpochMilli(modifiedOn.getTime()), deleted, email);
    }

    /**
     * The shorter constructors leave the audit fields, the deletion marker and the email null.
     */
    public RBACPrincipal(UUID uuid, String name, PrincipalType type) {
        this(uuid, name, type, null);
    }

    /**
     * Here the comment comes before the type, which is the reverse of the five-argument form.
     */
    public RBACPrincipal(UUID uuid, String name, String comment, PrincipalType type) {
        this(uuid, name, type, null, comment, null, null, null, null);
    }

    public RBACPrincipal(UUID uuid, String name, PrincipalType type, UUID domain) {
        this(uuid, name, type, domain, null, null, null, null, null);
    }

    public RBACPrincipal(UUID uuid, String name, int type, UUID domain) {
        this(uuid, name, PrincipalType.fromId(type), domain);
    }

    public RBACPrincipal(UUID uuid, String name, PrincipalType type, UUID domain, String comment) {
        this(uuid, name, type, domain, comment, null, null, null, null);
    }

    public RBACPrincipal(UUID uuid, String name, PrincipalType type, UUID domain, String comment, UUID modifiedBy, UUID createdBy, Instant createdOn, Instant modifiedOn) {
        this(uuid, name, type, domain, comment, modifiedBy, createdBy, createdOn, modifiedOn, null, null);
    }

    /**
     * Copies every other field unchanged, so the original instance is not modified.
     */
    public RBACPrincipal withEmail(String email) {
        return new RBACPrincipal(uuid, name, type, domain, comment, modifiedBy, createdBy, createdOn, modifiedOn, deleted, email);
    }

    public RBACPrincipal withComment(String comment) {
        return new RBACPrincipal(uuid, name, type, domain, comment, modifiedBy, createdBy, createdOn, modifiedOn, deleted, email);
    }

    /**
     * Name, type and the other fields have no effect on hashing or equality; only the UUID counts.
     */
    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        // The classes must match exactly, so a subclass instance never equals a plain
        // RBACPrincipal that has the same UUID.
        return o.getClass().equals(this.getClass()) && ((RBACPrincipal) o).uuid.equals(this.uuid);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Compares by name only, so two principals with different UUIDs but the same name compare as 0
     * even though equals returns false, which matters in sorted sets.
     */
    @Override
    public int compareTo(RBACPrincipal toCompare) {
        return CASE_AWARE_CASE_INSENSITIVE_ORDER.compare(this.getName(), toCompare.getName());
    }

    public static final CaseAwareCaseInsensitiveComparator CASE_AWARE_CASE_INSENSITIVE_ORDER = new CaseAwareCaseInsensitiveComparator();

    /**
     * Names that differ only in case fall back to exact String.compareTo, so "Admin" sorts before
     * "admin" because 'A' is 65 and 'a' is 97. Other names use case-insensitive order, so "bob"
     * sorts before "Carol". A null name throws on toLowerCase.
     */
    public static class CaseAwareCaseInsensitiveComparator implements Comparator<String> {
        @Override
        public int compare(String left, String right) {
            if(Objects.equals(left.toLowerCase(Locale.ROOT), right.toLowerCase(Locale.ROOT))) {
                return left.compareTo(right);
            }
            return String.CASE_INSENSITIVE_ORDER.compare(left, right);
        }
    }

    /**
     * The ADMINISTRATORS constant itself has a null domain, so this returns false for it.
     */
    public boolean isAdministrator() {
        return ADMINISTRATORS_UUID.equals(domain);
    }

    public static Optional<Permission.PermissionType> monitorFor(RBACPrincipal principal) {
        return monitorFor(principal.getType());
    }

    /**
     * Only Domain, User and Encoder have a monitor permission, and every other kind gives empty.
     * Switching on a null kind throws NullPointerException.
     */
    public static Optional<Permission.PermissionType> monitorFor(PrincipalType principal) {
        switch(principal) {
            case Domain:
                return Optional.of(Permission.PermissionType.MONITOR_DOMAIN);
            case User:
                return Optional.of(Permission.PermissionType.MONITOR_USERS);
            case Encoder:
                return Optional.of(Permission.PermissionType.MONITOR_ENCODERS);
            case System:
            case Group:
            case ExternalApplication:
            default:
                return Optional.empty();
        }
    }

    /**
     * A Domain principal's key is its own UUID, and any other principal's key is its domain field;
     * for example, a user whose domain is D matches domain principal D. If either side is a System
     * principal, the result is false. Two non-System principals whose keys are both null count as
     * matching, because Objects.equals(null, null) is true.
     */
    public boolean inSameDomain(RBACPrincipal other) {
        if(!this.getType().equals(PrincipalType.System) && !other.getType().equals(PrincipalType.System)) {
            return Objects.equals(
                    !this.getType().equals(PrincipalType.Domain) ? this.getDomain() : this.getUuid(),
                    !other.getType().equals(PrincipalType.Domain) ? other.getDomain() : other.getUuid()
            );
        }
        return false;
    }
}
