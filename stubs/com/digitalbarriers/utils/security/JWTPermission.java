// Stand-in for the maker's shared security library enum com.digitalbarriers.utils.security.JWTPermission:
// the CAMS capabilities a token carries in its "jwt_permissions" claim (built by CamsPermissions).
package com.digitalbarriers.utils.security;

public enum JWTPermission {
    MODIFY_OWN_NOTIFICATIONS,
    READ_OWN_NOTIFICATIONS,
    MODIFY_OWN_RULES,
    READ_OWN_RULES,
    READ_SYSTEM_EVENT,
    MODIFY_DOMAIN_NOTIFICATIONS,
    READ_DOMAIN_NOTIFICATIONS,
    READ_DOMAIN_RULES,
    MODIFY_DOMAIN_RULES,
    READ_DOMAIN_CONFIGURATIONS,
    MODIFY_DOMAIN_CONFIGURATIONS,
    MODIFY_NOTIFICATIONS,
    READ_NOTIFICATIONS,
    MODIFY_RULES,
    READ_RULES,
    PUBLISH_SYSTEM_EVENT,
    REGISTER_BROADCASTS,
    ROUTE_MESSAGES,
    ACT_ON_BEHALF_OF_OTHER_PRINCIPAL,
    CLEAN_OLD_DB_RECORDS,
    UPDATE_SERVER_SETTING
}
