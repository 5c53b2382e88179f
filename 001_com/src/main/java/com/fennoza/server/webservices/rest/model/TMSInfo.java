/*
 * Carries a principal's UUID, domain, name, URLs and last status string. The static mapper fills
 * every field from a principal and two DAOs.
 */
package com.fennoza.server.webservices.rest.model;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.dao.TmsStatusDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.webservices.rest.TmsResourceHelper;

import java.util.Collection;
import java.util.UUID;

import org.json.JSONObject;

public class TMSInfo {

	/**
	 * These fields have package-private access, so classes in this package can read or write them
	 * without the setters.
	 */
	UUID mUUID = null;
	UUID mDomain = null;
	String mName = null;
	Collection<String> mURLs = null;
	String mStatus = null;

	public UUID getUUID() {
		return mUUID;
	}

	public void setUUID(UUID mUUID) {
		this.mUUID = mUUID;
	}

	public UUID getDomain() {
		return mDomain;
	}

	public void setDomain(UUID mDomain) {
		this.mDomain = mDomain;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public Collection<String> getURLs() {
		return mURLs;
	}

	public void setURLs(Collection<String> mURLs) {
		this.mURLs = mURLs;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String mStatus) {
		this.mStatus = mStatus;
	}

	/**
	 * Copies name, UUID and domain from the principal. It builds the URL list through
	 * TmsResourceHelper.buildHrefs with the settings DAO and looks up the last status by the
	 * principal's UUID.
	 */
	public static TMSInfo mapFromRBACPrincipal(RBACPrincipal principal,
			UserSettingsDAO sessionMgr, TmsStatusDAO tmsSaver) {

		TMSInfo outTMS = new TMSInfo();
		outTMS.setName(principal.getName());
		outTMS.setUUID(principal.getUuid());
		outTMS.setDomain(principal.getDomain());
		outTMS.setURLs(TmsResourceHelper.buildHrefs(principal, sessionMgr));
		// If no status is recorded, an empty JSONObject is used, so the status becomes "{}" rather
		// than null.
		outTMS.setStatus(tmsSaver.getLastStatus(principal.getUuid()).orElse(new JSONObject()).toString());

		return outTMS;
	}

}
