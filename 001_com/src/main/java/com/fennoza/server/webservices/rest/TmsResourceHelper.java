/*
 * Builds the REST base URLs for a TMS from its stored external and internal addresses and its
 * single port setting, skipping nothing but collapsing duplicates.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.dao.UserSettingsDAO;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class TmsResourceHelper {

    public static Collection<String> buildHrefs(RBACPrincipal tms, UserSettingsDAO userSettingsDAO) {
        // Because the result is a set, equal URLs collapse into one. If both addresses are
        // missing, the set holds only the empty string returned by buildHref.
        Collection<String> stringSet = new HashSet<>() {
            {
                add(
                        buildHref(userSettingsDAO.getSetting(tms.getUuid(), "externalAddress"),
                                userSettingsDAO.getSetting(tms.getUuid(), "port")));
                add(
                        buildHref(userSettingsDAO.getSetting(tms.getUuid(), "internalAddress"),
                                userSettingsDAO.getSetting(tms.getUuid(), "port")));
            }
        };
        return stringSet;
    }

    static String buildHref(String address, String port) {
        if (StringUtils.isEmpty(address) || StringUtils.isEmpty(port)) {
            return "";
        }
        return "https://" + address + ":" + port + "/rest/";
    }
}
