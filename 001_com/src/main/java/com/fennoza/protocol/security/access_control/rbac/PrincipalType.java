/*
 * Lists the principal kinds, each with a fixed numeric id and an upper-case text form. Lookups in
 * either direction scan the constants in order, and an unknown id or string throws
 * IllegalArgumentException instead of returning null.
 */
package com.fennoza.protocol.security.access_control.rbac;

public enum PrincipalType {
    System(0, "SYSTEM"),
    Domain(1, "DOMAIN"),
    Group(2, "GROUP"),
    User(3, "USER"),
    Encoder(4, "ENCODER"),
    ExternalApplication(5, "EXTERNAL_APPLICATION"),
    ;
    private final int typeId;
    private final String typeString;

    PrincipalType(int typeId, String typeString) {
        this.typeId = typeId;
        this.typeString = typeString;
    }

    /**
     * Matching ignores case, so "user" and "USER" both give User; a null argument matches no
     * constant and therefore throws.
     */
    public static PrincipalType fromString(String typeString) {
        for (PrincipalType principalType : PrincipalType.values()) {
            if(principalType.typeString.equalsIgnoreCase(typeString)) {
                return principalType;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown PrincipalType %s", typeString));
    }

    /**
     * Returns false for a null subject instead of throwing.
     */
    public boolean matchesType(RBACPrincipal subject) {
        return subject != null && subject.getType() == this;
    }

    /**
     * RBACPrincipal's integer-typed constructors use this to turn a stored id into a constant; for
     * example, 4 gives Encoder.
     */
    public static PrincipalType fromId(int typeId) {
        for (PrincipalType principalType : PrincipalType.values()) {
            if(principalType.typeId == typeId) {
                return principalType;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown PrincipalType %d", typeId));
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeString() {
        return typeString;
    }
}
